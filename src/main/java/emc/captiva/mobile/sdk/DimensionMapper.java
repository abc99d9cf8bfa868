package emc.captiva.mobile.sdk;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

/**
 * A Super Shared class to provide simple mechanism to map from Image to View and vice-versa.
 */
 class DimensionMapper {
    private static final String TAG = "DimensionMapper";
    /**
     * The guide covers 96% of the view, leaving 2% on each side. A 1080-pixel width gives padding
     * 21.6, rounded to 22.
     */
    private static final float GuidePadding = 0.96f;

    // The size of the view in View units (pixels).
    private SizeFloat _viewSize;

    // The size of the image in Image units based on how the image was decoded.
    private SizeFloat _imageSize;

    // The crop rectangle matching the guide box, in Image units.
    private Rect _imageCropRectangle;

    // The guide box rectangle, in View units.
    private Rect _viewGuideRectangle;

    // True to map the full image to the full view, false to map the crop rectangle to the guide rectangle.
    private boolean _mapOffsetImage;

    /**
     * Initializes a new instance of the DimensionMapper class.
     *  @param viewSize the view size to use for mapping to and from image dimensions.
     * @param imageSize the image size to use for mapping to and from view dimensions.
     * @param aspectSize the aspect size to use in case we don't use the cropping zone dimensions
     * @param buttonBarSize the button bar size to use to offset and compute the mapping
     */
     DimensionMapper(SizeFloat viewSize, SizeFloat imageSize, SizeFloat aspectSize, SizeFloat buttonBarSize) {
        // aspectSize and buttonBarSize are tolerated as null only in this log, because setSize and
        // setCropZone dereference both. viewSize and imageSize must not be null.
        Log.i(TAG, String.format("Camera ViewSize (w=%.0f, h=%.0f, ratio: %.2f), ImageSize (w=%.0f, h=%.0f, ratio: %.2f), AspectSize (w=%.0f, h=%.0f), buttonBarSize (w=%.0f, h=%.0f)",
                viewSize.width,viewSize.height,viewSize.width/viewSize.height, imageSize.width,imageSize.height,imageSize.width/imageSize.height,
                aspectSize != null ? aspectSize.width : 0, aspectSize != null ? aspectSize.height : 0,
                buttonBarSize != null ? buttonBarSize.width : 0, buttonBarSize != null ? buttonBarSize.height : 0));

        _viewSize = viewSize;
        _imageSize = imageSize;
        _mapOffsetImage = false; // Default

        setSize(_viewSize, _imageSize, aspectSize, buttonBarSize);
    }

    /**
     * Gets the rectangle covering the image in Image dimensions.  Use this rectangle when cropping the captured image.
     * @return the crop rectangle in image dimensions to use when cropping the captured image.
     */
     Rect getImageCropRectangle() {
        return _imageCropRectangle;
    }

    /**
     * Gets the rectangle covering the image view in View dimensions.
     * @return the guide rectangle in view dimensions.
     */
     Rect getViewGuideRectangle() {
        return _viewGuideRectangle;
    }

    /**
     * Computes the camera view and image rectangles that would be cropped when the image is saved or loaded into display/canvas
     * The view dimensions will be later converted into image dimensions and vice-versa.
     *
     * @param cropZone the crop zone determined by the guidelines and centered in the view size.
     * @param viewSize the size of the view to use for dimension mapping.
     * @param imageSize the size of the image to use for dimension mapping.
     * @param aspectSize the aspect size to use in case we don't use the cropping zone dimensions
     */
     void setCropZone(Rect cropZone, SizeFloat viewSize, SizeFloat imageSize, SizeFloat aspectSize) {
        // A non-positive aspect size falls back to the crop zone's own shape, so the guide fills
        // the crop zone.
        if ((aspectSize.width <= 0) || (aspectSize.height <= 0)) {
            aspectSize = new SizeFloat(cropZone.width(), cropZone.height());
        }
        float aspectRatio = aspectSize.width / aspectSize.height;
        SizeFloat cropZoneSize = new SizeFloat(cropZone.width(), cropZone.height());
        SizeFloat guideSize;
        // the cropzone and the aspectsize (width and heiht) might be inverted
        // in that case we won't use the full crop zone size but adapt it to the aspect ratio
        float cropZoneRatio = cropZoneSize.width / cropZoneSize.height;
        // Fits the largest box of the aspect ratio inside the crop zone. A 1000x600 crop (1.67)
        // with aspect 4:3 keeps height 600 and narrows the width to 800.
        if (cropZoneRatio > aspectRatio){
            guideSize = new SizeFloat(convertFloat(cropZoneSize.height,aspectSize.height,aspectSize.width),cropZoneSize.height);
        } else {
            guideSize = new SizeFloat(cropZoneSize.width,convertFloat(cropZoneSize.width,aspectSize.width,aspectSize.height));
        }
        // Width and height scale independently, so the view and image ratios may differ.
        SizeFloat imageCropSize = convertSize(guideSize, viewSize, imageSize);

        // The crop zone is already retrieved with the top left starting from 0.
        // For the guide box, we need to center the new guide size vs the original cropzone
        PointF pPixelsUpdated = new PointF( cropZone.left + ((cropZoneSize.width-guideSize.width)/2),
                cropZone.top + ((cropZoneSize.height-guideSize.height)/2));
        PointF pViewCrop = pPixelsUpdated;
        PointF pImageCrop = convertPoint(pViewCrop, viewSize, imageSize);

        // Store the View Rectangle
        _viewGuideRectangle = new Rect(
                Math.round(pViewCrop.x),
                Math.round(pViewCrop.y),
                Math.round(pViewCrop.x + guideSize.width),
                Math.round(pViewCrop.y + guideSize.height));

        // Store the Image Rectangle
        _imageCropRectangle = new Rect(
                Math.round(pImageCrop.x),
                Math.round(pImageCrop.y),
                Math.round(pImageCrop.x + imageCropSize.width),
                Math.round(pImageCrop.y + imageCropSize.height));
    }

    /**
     * sourceRange width and height must be non-zero.
     */
    private static SizeFloat convertSize(SizeFloat source, SizeFloat sourceRange, SizeFloat targetRange) {
        return new SizeFloat(
                source.width * targetRange.width / sourceRange.width,
                source.height * targetRange.height / sourceRange.height);
    }

    private static PointF convertPoint(PointF source, SizeFloat sourceRange, SizeFloat targetRange) {
        return new PointF(
                source.x * targetRange.width / sourceRange.width,
                source.y * targetRange.height / sourceRange.height);
    }

    /**
     *  Sets the view and image dimensions to map.
     * @param viewSize The size of the view in View dimensions (width and height as doubles to support fractional pixels).
     */
    private void setSize(SizeFloat viewSize, SizeFloat imageSize, SizeFloat aspectSize, SizeFloat buttonBarSize) {
        // Make a minimal border around the edges
        float padding = viewSize.width * ((1.0f-GuidePadding) / 2);
        // Padding applies on all four sides. The button bar size is additionally taken off the
        // right and bottom edges only.
        float paddingHeight = viewSize.height * ((1.0f-GuidePadding) / 2);

        setCropZone(new Rect(Math.round(padding), Math.round(paddingHeight),
                Math.round(viewSize.width - padding - buttonBarSize.width),
                Math.round(viewSize.height - paddingHeight - buttonBarSize.height)), viewSize, imageSize, aspectSize);
    }


    /**
     * Converts the image point to the view coordinates based on the cached crop and guide rectangles.
     * @param imagePoint the image point to convert.
     * @return the converted view point.
     */
     PointF mapImageToView(PointF imagePoint) {
        // Full-screen mode scales across the whole image and view, ignoring the crop and guide
        // rectangles.
        if (_mapOffsetImage)
            return convertPoint(imagePoint, _imageSize, _viewSize);

        // The point is scaled from crop-rectangle size to guide size, then only the guide origin
        // is added. The crop rectangle's origin is not subtracted.
        PointF viewPoint = convertPoint(imagePoint, rect2SizeFloat(_imageCropRectangle), rect2SizeFloat(_viewGuideRectangle));
        return new PointF(viewPoint.x + _viewGuideRectangle.left, viewPoint.y + _viewGuideRectangle.top);
    }

     void setFullScreen(boolean fullScreen) {
        _mapOffsetImage = fullScreen;
    }

    private SizeFloat rect2SizeFloat(Rect rect) {
        return new SizeFloat(rect.width(), rect.height());
    }

    private static float convertFloat(float source, float sourceRange, float targetRange) {
        return source * targetRange / sourceRange;
    }
}
