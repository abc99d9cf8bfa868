package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the captured image under a four-corner crop view. On crop, it applies the perspective
 * filter with the corners in image space, then reports the outcome through
 * CaptureImage.quadrilateralCropCallback.
 */
public final class QuadrilateralCropActivity extends Activity
{
    private final String _savedImageSpaceCropBoundsKey = "SISCB";
    private Bundle _activityExtras;
    private ImageView _imageView = null;
    private QuadrilateralCropView _quadrilateralCropView = null;
    /**
     * View pixels per image pixel. They stay 1 until setImageAndCropView runs after the first
     * layout.
     */
    private float _widthScaleFactor = 1;
    private float _heightScaleFactor = 1;
    private Point[] _savedImageSpaceCropBounds = null;
    
    /**
     * Array clone() is shallow and Point is mutable, so each element is copied to detach the
     * result from the crop view's points.
     */
    private Point[] deepClonePointArray(Point[] pointArray) {
        Point[] clonedPointArray = pointArray.clone();
        for(int i = 0; i < pointArray.length; ++i) {
            clonedPointArray[i] = new Point(pointArray[i].x, pointArray[i].y);
        }

        return clonedPointArray;
    }    
    
    /**
     * The centering offset is removed before dividing by the scale. For example, with an offset of
     * 40 and a scale of 0.25, view x 140 becomes 100 and then image x 400. Exactly four points are
     * expected.
     */
    private Point[] translateCropBoundsFromViewToImageSpace(Point[] cropBounds) {
        cropBounds = adjustBoundsForCenter(cropBounds, false);
        return new Point[] {
            new Point(Math.round(cropBounds[0].x / _widthScaleFactor), Math.round(cropBounds[0].y / _heightScaleFactor)),
            new Point(Math.round(cropBounds[1].x / _widthScaleFactor), Math.round(cropBounds[1].y / _heightScaleFactor)),
            new Point(Math.round(cropBounds[2].x / _widthScaleFactor), Math.round(cropBounds[2].y / _heightScaleFactor)),
            new Point(Math.round(cropBounds[3].x / _widthScaleFactor), Math.round(cropBounds[3].y / _heightScaleFactor))
        }; 
    }    

    /**
     * The crop view only exists after the layout listener has run, so this handler relies on the
     * first layout having completed.
     */
    public void onClickCrop(View view)
    {
        // Translate the crop bounds in this view to image (i.e. bitmap) space.
        Point[] imageSpaceCropPoints = translateCropBoundsFromViewToImageSpace(_quadrilateralCropView.getCropBounds());
        
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put(CaptureImage.FILTER_PARAM_PERPSECTIVE_POINTS, imageSpaceCropPoints);
        
        // Apply perspective filter.
        CaptureImage.applyFilters(new String[] { CaptureImage.FILTER_PERSPECTIVE }, paramsMap);

        InvokeCropCallbackAndFinishActivity(true);
    }    
    
    // Invoke the QuadrilateralCropCallback and finish this activity.
    private void InvokeCropCallbackAndFinishActivity(Boolean cropApplied) {
        // The static callback is invoked without a null check, so it must be assigned before this
        // activity is started.
        CaptureImage.quadrilateralCropCallback.cropComplete(cropApplied);
        finish();
    } 
    
    public void onClickCancel(View view) {
        // Cancel goes through onBackPressed so both paths report false.
        onBackPressed();
    }
    
    // Adds the callback to do the activity setup when the layout is available.
    private void AddGlobalLayoutListenerToContentView() {
        final View view = findViewById(android.R.id.content);        
        // Views only have real sizes after layout, so setup waits for it. The listener removes
        // itself on its first call, so setup runs once even though layout passes repeat.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
           new ViewTreeObserver.OnGlobalLayoutListener() 
            {
                @Override
                public void onGlobalLayout() 
                {                    
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    
                    _imageView = (ImageView) findViewById(R.id.ImageView);
                    _quadrilateralCropView = (QuadrilateralCropView) findViewById(R.id.QuadrilateralCropView);
                    _activityExtras = getIntent().getExtras();
                    _quadrilateralCropView.setParameters(_activityExtras);
                    setImageAndCropView();
                }
            });
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The content frame exists before setContentView, so the listener can be attached before
        // the layout is inflated.
        AddGlobalLayoutListenerToContentView();

        setContentView(R.layout.activity_quadrilateral_crop);        
       
        if(savedInstanceState != null)
        {   
            // Convert the int array to a list of (x,y) pairs if one exists.  The list is stored as instance data in the activity by onSaveInstanceState 
            // and retrieved by onCreate of the new instance of the activity.
            int[] list = savedInstanceState.getIntArray(_savedImageSpaceCropBoundsKey);
            // Only a complete set of four x,y pairs is accepted; anything else falls back to the
            // default bounds.
            if(list != null && list.length == 8) {
                
                // Uncommitted crop locations in image space, restored after e.g. a device rotation.
               _savedImageSpaceCropBounds = new Point[]
               {
                   new Point(list[0], list[1]),  // top left
                   new Point(list[2], list[3]),  // top right
                   new Point(list[4], list[5]),  // bottom right
                   new Point(list[6], list[7])   // bottom left
               };
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // Save the crop bounds in progress, in image space, so that they can be restored in onCreate.
        bundle.putIntArray(_savedImageSpaceCropBoundsKey, getIntArrayFromPointArray(
            translateCropBoundsFromViewToImageSpace(
                this.deepClonePointArray(_quadrilateralCropView.getCropBounds()))));
    }     
    
    // The bundles and intents don't support Point objects, so we need to convert to native int arrays when dealing with such boundary data.
    private int[] getIntArrayFromPointArray(Point[] pointArray)
    {
        // Pairs are stored as x,y in corner order top-left, top-right, bottom-right, bottom-left,
        // which is the order onCreate reads them back in.
        return new int[] { pointArray[0].x, pointArray[0].y, pointArray[1].x, pointArray[1].y, pointArray[2].x, pointArray[2].y, pointArray[3].x, pointArray[3].y };
    } 
    
    @Override
    public void onBackPressed() {
        InvokeCropCallbackAndFinishActivity(false);
    }

    // Calculates the pixel dimensions of the image in the provided view given the image pixel dimensions and the view pixel dimensions.
    // Based on the lesser (or equal) of the width and height ratios, the other dimension's value is calculated.
    private static Rect calcImageSizePx(View view, int viewDimensionsReducedBy)
    {
        Map<String, Object> properties = CaptureImage.getImageProperties();
        // Both properties must be present as Integers; unboxing a missing entry throws.
        float imageWidthPx = ((Integer) properties.get(CaptureImage.IMAGE_PROPERTY_WIDTH)).floatValue();
        float imageHeightPx = ((Integer) properties.get(CaptureImage.IMAGE_PROPERTY_HEIGHT)).floatValue();

        float viewWidthPx = view.getWidth();
        float viewHeightPx = view.getHeight() - viewDimensionsReducedBy;

        float widthRatio = imageWidthPx / viewWidthPx;
        float heightRatio = imageHeightPx / viewHeightPx;
        
        // For example, a 4000x3000 image in a 1000x1500 view gives ratios 4 and 2, so the height
        // becomes 3000/4 = 750 and the result is 1000x750. A zero view width makes the ratio
        // infinite and the height 0.
        if (widthRatio > heightRatio)
            viewHeightPx = imageHeightPx / widthRatio;
        else
            viewWidthPx = imageWidthPx / heightRatio;     

        return new Rect(0,0,(int)viewWidthPx, (int)viewHeightPx);
    }

        
    // The ImageView is given the dimensions of its parent, not necessarily of the image it currently shows.
    // So this call determines the precise size and location of the image rendered in the ImageView, customized to the centered image case.
    private Rect adjustForCenter(Rect imageRectPx, boolean translateToViewSpace) {  
        Rect drawableBoundsRect = _imageView.getDrawable().getBounds();        
       
        // We also need to factor in translation for image center.
        int xAdj = (_imageView.getWidth() - drawableBoundsRect.right) / 2;
        int yAdj = (_imageView.getHeight() - drawableBoundsRect.bottom) / 2; 
        
        // Translate to the right and down and clip on the max.
        if(translateToViewSpace) {
            return new Rect(
                Math.min(_imageView.getWidth(), imageRectPx.left + xAdj),
                Math.min(_imageView.getHeight(), imageRectPx.top + yAdj),
                Math.min(_imageView.getWidth(), imageRectPx.right + xAdj),
                Math.min(_imageView.getHeight(), imageRectPx.bottom + yAdj));
        }
        else {
            // in this case we need to translate to image and left and up and also clip on the min.
            return new Rect(
                Math.max(0, imageRectPx.left - xAdj),
                Math.max(0, imageRectPx.top - yAdj),
                Math.max(0, imageRectPx.right - xAdj),
                Math.max(0, imageRectPx.bottom - yAdj));
        }        
    }    
    
    /**
     * Same offset as adjustForCenter, but without clamping, so points may fall outside the view or
     * go negative. Exactly four points are expected.
     */
    private Point[] adjustBoundsForCenter(Point[] pointsPx, boolean translateToViewSpace) {  
        Rect drawableBoundsRect = _imageView.getDrawable().getBounds();        
      
        // We also need to factor in translation for image center.
        int xAdj = (_imageView.getWidth() - drawableBoundsRect.right) / 2;
        int yAdj = (_imageView.getHeight() - drawableBoundsRect.bottom) / 2; 
        
        Point[] points = new Point[4];
      
        if(translateToViewSpace) {
            for(int i = 0; i < 4; i++) {
                points[i] = new Point(pointsPx[i].x + xAdj, pointsPx[i].y + yAdj);
            }
        }
        else {
            // In this case we need to translate left and up.
            for(int i = 0; i < 4; i++) {
                points[i] = new Point(pointsPx[i].x - xAdj, pointsPx[i].y - yAdj);
            }
        }
        
        return points;
    }
    
    private boolean setImageAndCropView()
    {        
        // Get the size of the container into which we will fit the image.
        // Resize the image to this size, scaled to fit the container, honoring the images aspect ratio.
        final int reduceImageSizeBy = 0;
        Rect imageSizePx = calcImageSizePx(_imageView, reduceImageSizeBy);

        // If the view is not laid out yet, or the image size is degenerate, nothing else is set up
        // and the scale factors stay unchanged.
        if (imageSizePx.width() <= 0 || imageSizePx.height() <= 0)
        {
            return false;
        }

        Map<String, Object> properties = CaptureImage.getImageProperties();
        float imageWidthPx = ((Integer) properties.get(CaptureImage.IMAGE_PROPERTY_WIDTH)).floatValue();
        float imageHeightPx = ((Integer) properties.get(CaptureImage.IMAGE_PROPERTY_HEIGHT)).floatValue();
        
        // Compute the (view) pixel to (bitmap) location ratio.
        _widthScaleFactor = imageSizePx.width() / imageWidthPx;
        _heightScaleFactor = imageSizePx.height() / imageHeightPx;

        // Get a version of the image scaled to the computed display size.
        Bitmap thumbBitmap = CaptureImage.getImageForDisplay(imageSizePx.width(), imageSizePx.height(), null);
        // The centering offsets are read from this drawable's bounds, so the bitmap must be set
        // before adjustForCenter is called.
        _imageView.setImageBitmap(thumbBitmap);
        
        // The crop view is positioned by the rectangle of the image as displayed in the image view.
        Rect centeredImageSizePx = adjustForCenter(imageSizePx, true);
        _quadrilateralCropView.setBitmapRect(centeredImageSizePx);

        Point[] imageSpaceRect = _savedImageSpaceCropBounds;

        // Saved bounds are used only once.
        _savedImageSpaceCropBounds = null;

        // Without saved bounds, get the crop points to be used for the image from CaptureImage.
        if(imageSpaceRect == null) {
            imageSpaceRect = CaptureImage.getQuadrilateralCropPoints();            
        }

        if(imageSpaceRect != null && CaptureImage.boundsContainsNoNegativeDimensionValues(imageSpaceRect)) {
            // Restore the crop bounds, translated into view space.
            Point[] secondPointSpaceCropBounds = this.translateCropBoundsFromImageToViewSpace(imageSpaceRect);

            // For example, a radius of 30 gives a minimum edge of 60 px. Bundle.getInt returns 0
            // for a missing key, so the default radius then applies.
            int minimumEdgeLengthInPx = Math.max(_activityExtras.getInt("emc.captiva.mobile.sdk." + CaptureImage.CROP_CIRCLE_RADIUS), QuadrilateralCropView.DEFAULT_TOUCH_RADIUS_SIZE) * 2;

            if(!this.quadEdgeTooShort(secondPointSpaceCropBounds, minimumEdgeLengthInPx)) {
                _quadrilateralCropView.setCropBounds(secondPointSpaceCropBounds);
            }
            else {
                // The restored bounds are too small to handle, so use the full image as bounds.
                SetBoundsToViewUsingEntireImage();
            }
        }
        else {
            // There are no crop bounds that can be used to restore the user's last crop operation, so use the full image as bounds.
            SetBoundsToViewUsingEntireImage();
        }

        // Makes sure that the cropview is on top of imageview.
        _quadrilateralCropView.bringToFront();

        return true;
    }
    
    // Use the full image as crop bounds.
    private void SetBoundsToViewUsingEntireImage()
    {
        // Uses the drawable bounds, so the displayed bitmap must already be set.
        Rect fullImageSizePx = adjustForCenter(this._imageView.getDrawable().getBounds(), true);                           
        Point[] points = new Point[4];     
        points[0] = new Point(fullImageSizePx.left, fullImageSizePx.top);
        points[1] = new Point(fullImageSizePx.right, fullImageSizePx.top);
        points[2] = new Point(fullImageSizePx.right, fullImageSizePx.bottom);
        points[3] = new Point(fullImageSizePx.left, fullImageSizePx.bottom);            
        _quadrilateralCropView.setCropBounds(points);        
    }

    /*
    It computes Pythagoras distance between each adjacent crop bound to detect if there is any edge (in view space) that is below the given length in pixel.
    If so, it returns true.
    */
    private boolean quadEdgeTooShort(Point[] pointsViewSpace, int inputQuadrilateralCropLineRadius)
    {
        // The next point index wraps around, so the last point is paired with the first one.
        for(int referencePoint = 0, nextPoint = 1; referencePoint < pointsViewSpace.length; referencePoint++, nextPoint = (nextPoint+1) % 4) {
            int referencePointX = pointsViewSpace[referencePoint].x;
            int referencePointY = pointsViewSpace[referencePoint].y;
            int nextPointX = pointsViewSpace[nextPoint].x;
            int nextPointY = pointsViewSpace[nextPoint].y;

            float totalSideDistanceXSquared = (float)Math.pow(referencePointX - nextPointX, 2.0);
            float totalSideDistanceYSquared = (float)Math.pow(referencePointY - nextPointY, 2.0);
            float totalSideLength = (float)Math.sqrt(totalSideDistanceXSquared + totalSideDistanceYSquared);

            if(totalSideLength < inputQuadrilateralCropLineRadius) {
                return true;
            }            
        }

        // Finally we also need to check the diagonals against the minimum length.
        // Get diagonal 1 going from top-left to bottom-right.

        float diagonalDistanceXSquared = (float)Math.pow(pointsViewSpace[0].x - pointsViewSpace[2].x, 2.0);
        float diagonalDistanceYSquared = (float)Math.pow(pointsViewSpace[0].y - pointsViewSpace[2].y, 2.0);
        float diagonalLength = (float)Math.sqrt(diagonalDistanceXSquared + diagonalDistanceYSquared);

        if(diagonalLength < inputQuadrilateralCropLineRadius) {
            return true;
        }

        // get diagonal 2 top-right and bottom-left.
        diagonalDistanceXSquared = (float)Math.pow(pointsViewSpace[1].x - pointsViewSpace[3].x, 2.0);
        diagonalDistanceYSquared = (float)Math.pow(pointsViewSpace[1].y - pointsViewSpace[3].y, 2.0);
        diagonalLength = (float)Math.sqrt(diagonalDistanceXSquared + diagonalDistanceYSquared);

        return diagonalLength < inputQuadrilateralCropLineRadius;

    }
    
    /**
     * This is the inverse of translateCropBoundsFromViewToImageSpace: scale first, then add the
     * offset. For example, 400 * 0.25 = 100, plus 40 gives 140.
     */
    private Point[] translateCropBoundsFromImageToViewSpace(Point[] cropBounds) {
        return adjustBoundsForCenter(
            new Point[] {
                new Point(Math.round(cropBounds[0].x * _widthScaleFactor), Math.round(cropBounds[0].y * _heightScaleFactor)),
                new Point(Math.round(cropBounds[1].x * _widthScaleFactor), Math.round(cropBounds[1].y * _heightScaleFactor)),
                new Point(Math.round(cropBounds[2].x * _widthScaleFactor), Math.round(cropBounds[2].y * _heightScaleFactor)),
                new Point(Math.round(cropBounds[3].x * _widthScaleFactor), Math.round(cropBounds[3].y * _heightScaleFactor))
            }, 
            true);        
    }
}
