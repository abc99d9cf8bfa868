package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

/**
 * <p><b>Internal.</b></p>
 */
@SuppressLint("ViewConstructor")
class PictureCropView extends BaseGuideView
{
    private boolean _isPortrait;

    private static final String TAG = "PictureCropView";

    /**
     * The passed orientation can go stale, so onSizeChanged re-reads it before the guide is
     * recalculated. Color.parseColor throws IllegalArgumentException for a color string it cannot
     * parse. A null _pictureSize is tolerated here; onDraw then skips drawing.
     */
    PictureCropView(Context context, boolean isPortrait, int strokeWidth, TakePictureParameters parameters)
    {
        super(context, strokeWidth, parameters);

        _isPortrait = isPortrait;

        _validPaint.setColor(Color.parseColor(parameters.getPictureCropColor()));
        _invalidPaint.setColor(Color.parseColor(parameters.getPictureCropWarningColor()));
        _waitingPaint.setColor(Color.parseColor(parameters.getPictureCropProcessingColor()));

        _aspectWidth = parameters.getPictureCropAspectWidth();
        _aspectHeight = parameters.getPictureCropAspectHeight();

        _pictureSize = CoreHelper.getMaxPictureSizeByAspectRatio(parameters.getCaptureWindow().getCameraParameters(), 0, 0);
    }

    // The device orientation may have changed since _isPortrait was set in the constructor.  Obtain what orientation the device is currently in.
    private boolean isPortrait()
    {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Cached guide rectangle in view pixels. Null means it must be recomputed on the next draw.
     */
    private Rect _viewGuideRect = null;
    Camera.Size _pictureSize;

    float _aspectWidth;
    float _aspectHeight;

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        Log.d(TAG, String.format("onSizeChanged() old w/h: %d,%d  new w/h: %d,%d", oldWidth, oldHeight, width, height));
        // The orientation must be refreshed before the cache is cleared, because the recalculation
        // in onDraw swaps the picture dimensions based on it.
        _isPortrait = isPortrait();
        _viewGuideRect = null; // size of view changed, need to recalculate the crop rect.
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Log.d(TAG, String.format("onDraw() Canvas w/h: %d, %d", canvas.getWidth(), canvas.getHeight()));

        // The guide is computed once per view size and then reused on every redraw until
        // onSizeChanged clears it.
        if (_viewGuideRect == null)
        {
            if (_pictureSize == null)
            {
                Log.d(TAG, "The picture size obtained from the camera preferences should never be null.  Exiting onDraw() picture crop guide calculations.");
                return; // avoid possible NPE
            }

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            SizeFloat leftTopCompensation;

            // The capture button is included in the space where the canvas is drawn, so this compensation size
            // is passed to the DimensionMapper to account for the space taken by the button.
            if (_isPortrait)
            {
                leftTopCompensation = new SizeFloat(0, CameraLayout.CaptureButtonSizeWithPadding.y);
            }
            else
            {
                leftTopCompensation = new SizeFloat(CameraLayout.CaptureButtonSizeWithPadding.x, 0);
            }

            // The picture dimensions are swapped according to the current orientation of the device.
            int pictureWidth = _isPortrait ? _pictureSize.height : _pictureSize.width;
            int pictureHeight = _isPortrait ? _pictureSize.width : _pictureSize.height;

            float aspectCanvas = (float)canvasHeight / (float)canvasWidth;
            float aspectPreview = (float)pictureHeight / (float)pictureWidth;
            float aspectUser = _aspectHeight / _aspectWidth;

            // For example, a 1080x1920 canvas gives 1.78 and a 3000x4000 picture gives 1.33, so
            // the factor is 1.33. The user aspect height is stretched by this amount. A zero
            // picture or canvas width gives an infinite ratio rather than an exception.
            float compensationFactor = aspectCanvas / aspectPreview;

            Log.d(TAG, "DebugAspect: PictureCropView.onDraw:");
            Log.d(TAG, String.format("DebugAspect:    canvas size, width = %d, height = %d, ratio = %.2f",  canvasWidth, canvasHeight, aspectCanvas));
            Log.d(TAG, String.format("DebugAspect:    picture size, width = %d, height = %d, ratio = %.2f",  pictureWidth, pictureHeight, aspectPreview));
            Log.d(TAG, String.format("DebugAspect:    Aspect Ratios, preview = %.2f, user = %.2f, canvas = %.2f",  aspectPreview, aspectUser, aspectCanvas));
            Log.d(TAG, String.format("DebugAspect:    Compensation factor = %.2f", compensationFactor));

            // The guide height is compensated for the difference between the canvas and picture aspect ratios.
            CameraActivity._dimensionMapper =
                new DimensionMapper(new SizeFloat(canvasWidth, canvasHeight),
                new SizeFloat(pictureWidth, pictureHeight),
                new SizeFloat(_aspectWidth, _aspectHeight * compensationFactor),
                leftTopCompensation);

            _viewGuideRect = CameraActivity._dimensionMapper.getViewGuideRectangle();
        }

        // Until a paint has been chosen, nothing is drawn even though the rectangle is cached.
        if (_viewGuideRect != null && _currentPaint != null)
        {
            canvas.drawRect(_viewGuideRect, _currentPaint);
        }
    }
}
