package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * View to select a four point polygon within an Image.
 * Instead of a crop rectangle the code uses CropBounds which is a 4 point polygon.
 *
 */
public class QuadrilateralCropView
        extends View
{
    /**
     * Four shade regions that together cover the part of the bitmap rectangle outside the
     * quadrilateral, each bounded by one edge of it.
     */
    private Path    _leftMaskPath = new Path();
    private Path    _topMaskPath = new Path();
    private Path    _rightMaskPath = new Path();
    private Path    _bottomMaskPath = new Path();
    private Path    _cropPath = new Path();
    private Paint   _maskPaint;
    private Paint   _boundsPaint;
    /**
     * Corners in order 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; the clamping and
     * neighbour math in onTouchEvent depend on this order.
     */
    private Point[] _bounds;
    private Rect    _bitmapRect;
    // Creating the View
    private Context _context;
    static int      DEFAULT_TOUCH_RADIUS_SIZE = 24;
    /**
     * Hit radius for grabbing a corner, in pixels; setParameters raises it to at least
     * DEFAULT_TOUCH_RADIUS_SIZE dp.
     */
    private float   _touchRadius = DEFAULT_TOUCH_RADIUS_SIZE;
    private float   _circleRadius = DEFAULT_TOUCH_RADIUS_SIZE;
    private boolean _cropShadeBackground; // If the background outside the projection should be shaded
    // For dragging
    private Point _selected;
    private Point _touchOffset;
    // Support for order checking of quadrilateral
    private int _selectedBoundsIndex;
    /**
     * Scratch copy of the corners, so a candidate move can be tested without changing the live
     * points until it passes.
     */
    private Point[] _boundsToTestForConvex;

    /**
     * Initializes a new instance of the QuadrilateralCropView class.
     * 
     * @param context  The context within which QuadrilateralCropView is running.
     * @param attrs    The attributes to inflate with the view.
     */
    public QuadrilateralCropView(
            Context context,
            AttributeSet attrs
            )
    {
        super(context, attrs);

        _context = context;

        // Create the mask paint
        _maskPaint = new Paint();
        // Paint defaults to black, so this gives a half-transparent dark shade.
        _maskPaint.setAlpha(128);
        _maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Create the crop bounds paint (and set default values)
        _boundsPaint = new Paint();
        _boundsPaint.setStrokeWidth(4);
        _boundsPaint.setColor(Color.BLUE);
        _boundsPaint.setAntiAlias(true);
        _boundsPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Handles the touch event to handle for resizing the cropview of the quadrilateral.
     *
     * @param event The event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that misses every corner leaves nothing selected, so the following MOVE
                // events are ignored.
                _selected = null;

                // Check if finger is in any of the bounds circles
                for (int i = 0; i < _bounds.length; i++) {
                    // Square hit test, not circular: both axis distances must be within the touch
                    // radius.
                    if (Math.abs(_bounds[i].x - event.getX()) <= _touchRadius && Math.abs(_bounds[i].y - event.getY()) <= _touchRadius) {

                        _boundsToTestForConvex = new Point[_bounds.length];
                        for(int j = 0; j < _bounds.length; j++) {
                            // Copies the points, not the references, so writing a candidate into
                            // the scratch array never moves a live corner.
                            _boundsToTestForConvex[j] = new Point(_bounds[j]);
                        }
                        _selectedBoundsIndex = i;
                        // Holds a reference into _bounds, so assigning to it moves the live corner
                        // directly.
                        _selected = _bounds[i];
                        // Keeps the grab point relative to the corner so it does not jump under
                        // the finger. Corner (100,100) touched at (110,95) gives offset (-10,5); a
                        // later move to (210,195) puts the corner at (200,200).
                        _touchOffset = new Point(
                                (int)(_bounds[i].x - event.getX()),
                                (int)(_bounds[i].y - event.getY()));
                        invalidate();

                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (_selected != null)
                {
                    // Calculate the new position from the touch event's position
                    int newX = (int)event.getX() + _touchOffset.x;
                    int newY = (int)event.getY() + _touchOffset.y;

                    // Make sure the position is in the extent of the image
                    int minX = getBitmapRect().left;
                    int minY = getBitmapRect().top;
                    int maxX = getBitmapRect().right;
                    int maxY = getBitmapRect().bottom;
                    // Clamp into the bitmap rectangle first, then against the other corners.
                    if (newX < minX) newX = minX;
                    if (newY < minY) newY = minY;
                    if (newX > maxX) newX = maxX;
                    if (newY > maxY) newY = maxY;

                    // Stop point from going across the other points
                    int maxXTopLeft = Math.max(_boundsToTestForConvex[0].x, _boundsToTestForConvex[3].x);
                    int maxYTopLeft = Math.max(_boundsToTestForConvex[0].y, _boundsToTestForConvex[1].y);
                    int minXBottomRight = Math.min(_boundsToTestForConvex[1].x, _boundsToTestForConvex[2].x);
                    int minYBottomRight = Math.min(_boundsToTestForConvex[2].y, _boundsToTestForConvex[3].y);

                    switch (_selectedBoundsIndex) {
                        // Maximum top left
                        case 0:
                            if (newX > minXBottomRight) newX = minXBottomRight;
                            if (newY > minYBottomRight) newY = minYBottomRight;
                            break;

                        // Minimum top right
                        case 1:
                            if (newX < maxXTopLeft) newX = maxXTopLeft;
                            if (newY > minYBottomRight) newY = minYBottomRight;
                            break;

                        // Minimum bottom right
                        case 2:
                            if (newX < maxXTopLeft) newX = maxXTopLeft;
                            if (newY < maxYTopLeft) newY = maxYTopLeft;
                            break;

                        // Maximum bottom left
                        case 3:
                            if (newX > minXBottomRight) newX = minXBottomRight;
                            if (newY < maxYTopLeft) newY = maxYTopLeft;
                            break;
                    }

                    // Update the moving circle position
                    _boundsToTestForConvex[_selectedBoundsIndex].x = newX;
                    _boundsToTestForConvex[_selectedBoundsIndex].y = newY;

                    // Calculate distance between points
                    float selectedToNextDistance = (float)Math.sqrt(Math.pow(_boundsToTestForConvex[_selectedBoundsIndex].x - _boundsToTestForConvex[(_selectedBoundsIndex + 1) % 4].x, 2)
                            + Math.pow(_boundsToTestForConvex[_selectedBoundsIndex].y - _boundsToTestForConvex[(_selectedBoundsIndex + 1) % 4].y, 2));
                    float selectedToPrevDistance = (float)Math.sqrt(Math.pow(_boundsToTestForConvex[_selectedBoundsIndex].x - _boundsToTestForConvex[(_selectedBoundsIndex + 3) % 4].x, 2)
                            + Math.pow(_boundsToTestForConvex[_selectedBoundsIndex].y - _boundsToTestForConvex[(_selectedBoundsIndex + 3) % 4].y, 2));
                    // Two touch radii, so neighbouring hit areas cannot overlap. A radius of 24 px
                    // needs more than 48 px to each neighbour.
                    int minAcceptedDistance = Math.round(_touchRadius) * 2;

                    // A rejected move is dropped, not clamped, so the corner stays at its last
                    // accepted position.
                    if (isConvex(_boundsToTestForConvex)
                    && selectedToNextDistance > minAcceptedDistance
                    && selectedToPrevDistance > minAcceptedDistance) {
                        // Update the position and force a redraw
                        _selected.x = newX;
                        _selected.y = newY;
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                _selected = null;
                invalidate();
                break;
        }

        // Consuming every event keeps MOVE and UP coming to this view after DOWN, even when no
        // corner was hit.
        return true;
    }

    /**
     * Set the valid bitmap canvas rectangle.
     *
     * @param rect The rectangle delimiting the bitmap in canvas coordinates.
     */
    void setBitmapRect(
            Rect rect
            )
    {
        // If empty yet (auto-selection), use whole image
        if ((rect == null) || (rect.isEmpty()))
        {
            // The view size can still be zero before layout; getBitmapRect then rebuilds the
            // rectangle once the size is known.
            _bitmapRect = new Rect(
                    0,
                    0,
                    getWidth(),
                    getHeight()
            );
        }

        else
        {
            // Save the rect valid within the view
            _bitmapRect = getValidRectInView(rect);
        }
    }

    /**
     * Sets the parameters of the QuadrilateralCropView.
     * 
     * @param parameters  A Bundle object containing the parameter values for the QuadrilateralCropView.
     */
    void setParameters(
            Bundle parameters
            )
    {
        if (parameters != null)
        {
            // Get the parameters
            String cropColor =
                    parameters.getString("emc.captiva.mobile.sdk." + CaptureImage.CROP_COLOR);
            int cropLineWidth =
                    parameters.getInt("emc.captiva.mobile.sdk." + CaptureImage.CROP_LINE_WIDTH);
            int cropCircleRadius =
                    parameters.getInt("emc.captiva.mobile.sdk." + CaptureImage.CROP_CIRCLE_RADIUS);
            _cropShadeBackground =
                    parameters.getBoolean("emc.captiva.mobile.sdk." + CaptureImage.CROP_SHADE_BACKGROUND);

            int color;
            try {
                color = Color.parseColor(cropColor);
            } catch (Exception e) {
                // An unparsable color string falls back to blue instead of failing.
                color = Color.BLUE;
            }

            Display display =
                    ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Save the touch radius based on the circle radius set by developer
            _touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Math.max(cropCircleRadius, DEFAULT_TOUCH_RADIUS_SIZE), metrics);
            // Save the circle radius to be drawn
            _circleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    cropCircleRadius, metrics);

            // Set the paint values
            _boundsPaint.setStrokeWidth(cropLineWidth);
            _boundsPaint.setColor(color);
        }
    }

    /**
     * Get the valid bitmap canvas rectangle.
     *
     * @return The valid bitmap canvas rectangle (default to whole screen).
     */
    Rect getBitmapRect()
    {
        // Default to whole screen
        if ((_bitmapRect == null) || (_bitmapRect.isEmpty()))
        {
            // Recomputed on every call while empty, including when an earlier intersection left no
            // overlap.
            _bitmapRect = new Rect(
                    0,
                    0,
                    getWidth(),
                    getHeight()
            );
        }

        return _bitmapRect;
    }

    /**
     * Get the crop bounds in canvas coordinates.
     * 
     * @return The crop bounds in canvas coordinates (as array of 4 Point objects).
     */
    Point[] getCropBounds()
    {
        return _bounds;
    }

    /**
     * Initialize the bounds to select the whole image.
     *
     */
    void resetSelection()
    {
        if (_bounds == null)
        {
            // An existing array is reused, so callers holding it through getCropBounds see the
            // reset corners.
            _bounds = new Point[4];
        }

        _bounds[0] = new Point(
                getBitmapRect().left,
                getBitmapRect().top
        );
        _bounds[1] = new Point(
                getBitmapRect().right,
                getBitmapRect().top
        );
        _bounds[2] = new Point(
                getBitmapRect().right,
                getBitmapRect().bottom
        );
        _bounds[3] = new Point(
                getBitmapRect().left,
                getBitmapRect().bottom
        );

        invalidate();
    }

    /**
     * Set the crop bounds.
     * 
     * @param bounds  The crop bounds in canvas coordinates (as array of 4 Point objects).
     */
    void setCropBounds(
            Point[] bounds
            )
    {
        if (bounds == null)
        {
            resetSelection();
        }

        else
        {
            // The array is stored, not copied, so dragging changes the caller's Point objects, and
            // getCropBounds returns this same array. At least four points are expected.
            _bounds = bounds;
            invalidate();
        }
    }

    /**
     * The valid image coordinates within the view.
     *
     * @param fullSizeRect  Unadjusted rectangle.
     *
     * @return Adjusted rectangle.
     */
    Rect getValidRectInView(
            Rect fullSizeRect
    )
    {
        // The area of the view
        Rect viewRect = new Rect(
                0,
                0,
                getWidth(),
                getHeight()
        );

        // Intersects with the view; with no overlap left ends up at or past right, the rect is
        // empty, and getBitmapRect falls back to the whole view.
        int left = Math.max(
                fullSizeRect.left,
                viewRect.left
        );

        int right = Math.min(
                fullSizeRect.right,
                viewRect.right
        );

        int top = Math.max(
                fullSizeRect.top,
                viewRect.top
        );

        int bottom = Math.min(
                fullSizeRect.bottom,
                viewRect.bottom
        );

        return new Rect(
                left,
                top,
                right,
                bottom
        );
    }

    /**
     * Determines if the polygon is Convex.
     * (Compares the sign of the cross product at each corner)
     *
     * @param polygonPoints The array of polygon points
     *
     * @return True or false (if the points are convex or not)
     */
    public boolean isConvex(Point[] polygonPoints) {
        boolean isFirstNegative = false;

        // Only indices 0 to 3 are read. At each corner i + 1, the cross product of the vectors to
        // its two neighbours must have the same sign as at the first corner.
        for (int i = 0; i < 4; i++) {
            double lx = polygonPoints[(i + 2) % 4].x - polygonPoints[(i + 1) % 4].x;
            double ly = polygonPoints[(i + 2) % 4].y - polygonPoints[(i + 1) % 4].y;
            double xr = polygonPoints[i].x - polygonPoints[(i + 1) % 4].x;
            double yr = polygonPoints[i].y - polygonPoints[(i + 1) % 4].y;
            double cross = lx * yr - xr * ly;
            if (i == 0) {
                // A zero cross product, for collinear points, counts with the negative ones, so it
                // passes only if every other corner is also non-positive.
                isFirstNegative = cross > 0;
            } else if (isFirstNegative != (cross > 0)) {
                // Polygon is not convex
                return false;
            }
        }

        // Polygon is convex
        return true;
    }

    /**
     * Draws the crop bounds within the crop view.
     * 
     * @param gc  The Cavas to draw onto.
     */
    @SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(
			Canvas gc
			)
    {
        super.onDraw(gc);

        // Check if crop bounds have been created yet
        if (_bounds == null)
        {
            // Same default corners as resetSelection, built here without invalidate because this
            // runs during drawing.
            _bounds = new Point[4];
            _bounds[0] = new Point(
                    getBitmapRect().left,
                    getBitmapRect().top
            );
            _bounds[1] = new Point(
                    getBitmapRect().right,
                    getBitmapRect().top
            );
            _bounds[2] = new Point(
                    getBitmapRect().right,
                    getBitmapRect().bottom
            );
            _bounds[3] = new Point(
                    getBitmapRect().left,
                    getBitmapRect().bottom
            );
        }

        if (_cropShadeBackground) {

            // Left (Top Diagonal)
            _leftMaskPath.reset();
            _leftMaskPath.moveTo(getBitmapRect().left, getBitmapRect().top); // Top Left
            _leftMaskPath.lineTo(_bounds[0].x, getBitmapRect().top); // Top Left
            _leftMaskPath.lineTo(_bounds[0].x, _bounds[0].y); // Top Diagonal Point (Left)
            _leftMaskPath.lineTo(_bounds[3].x, _bounds[3].y); // Bottom Diagonal Point (Left)
            _leftMaskPath.lineTo(_bounds[3].x, getBitmapRect().bottom); // Bottom Left
            _leftMaskPath.lineTo(getBitmapRect().left, getBitmapRect().bottom); // Bottom Left
            _leftMaskPath.lineTo(getBitmapRect().left, getBitmapRect().top); // Top Left
            _leftMaskPath.close();
            gc.drawPath(_leftMaskPath, _maskPaint);

            // Top (Left Diagonal)
            _topMaskPath.reset();
            _topMaskPath.moveTo(_bounds[0].x, getBitmapRect().top); // Top Left
            _topMaskPath.lineTo(_bounds[1].x, getBitmapRect().top); // Top Right
            _topMaskPath.lineTo(_bounds[1].x, _bounds[1].y); // Top Diagonal Point (Right)
            _topMaskPath.lineTo(_bounds[0].x, _bounds[0].y); // Top Diagonal Point (Left)
            _topMaskPath.lineTo(_bounds[0].x, getBitmapRect().top); // Top Left
            _topMaskPath.close();
            gc.drawPath(_topMaskPath, _maskPaint);

            // Right (Bottom Diagonal)
            _rightMaskPath.reset();
            _rightMaskPath.moveTo(_bounds[1].x, getBitmapRect().top); // Top Right
            _rightMaskPath.lineTo(getBitmapRect().right, getBitmapRect().top); // Top Right
            _rightMaskPath.lineTo(getBitmapRect().right, getBitmapRect().bottom); // Bottom Right
            _rightMaskPath.lineTo(_bounds[2].x, getBitmapRect().bottom); // Bottom Right
            _rightMaskPath.lineTo(_bounds[2].x, _bounds[2].y); // Bottom Diagonal Point (Right)
            _rightMaskPath.lineTo(_bounds[1].x, _bounds[1].y); // Top Diagonal Point (Right)
            _rightMaskPath.lineTo(_bounds[1].x, getBitmapRect().top); // Top Right
            _rightMaskPath.close();
            gc.drawPath(_rightMaskPath, _maskPaint);

            // Bottom (Right Diagonal)
            _bottomMaskPath.reset();
            _bottomMaskPath.moveTo(_bounds[3].x, _bounds[3].y); // Bottom Diagonal Point (Left)
            _bottomMaskPath.lineTo(_bounds[2].x, _bounds[2].y); // Bottom Diagonal Point (Right)
            _bottomMaskPath.lineTo(_bounds[2].x, getBitmapRect().bottom); // Bottom Right
            _bottomMaskPath.lineTo(_bounds[3].x, getBitmapRect().bottom); // Bottom Left
            _bottomMaskPath.lineTo(_bounds[3].x, _bounds[3].y); // Bottom Diagonal Point (Left)
            _bottomMaskPath.close();
            gc.drawPath(_bottomMaskPath, _maskPaint);
        }

        // Draw the crop quadrilateral
        _cropPath.reset();
        _cropPath.moveTo(_bounds[0].x,_bounds[0].y);
        _cropPath.lineTo(_bounds[1].x,_bounds[1].y);
        _cropPath.lineTo(_bounds[2].x,_bounds[2].y);
        _cropPath.lineTo(_bounds[3].x,_bounds[3].y);
        // Returns to the first corner explicitly; close() then adds no further segment.
        _cropPath.lineTo(_bounds[0].x,_bounds[0].y);
        _cropPath.close();
        gc.drawPath(_cropPath, _boundsPaint);

        // Draw the crop quadrilateral circle points
        if (_circleRadius > 0f)
        {
            for(Point point : _bounds)
            {
                gc.drawCircle(point.x, point.y, _circleRadius, _boundsPaint);
            }
        }
    }
}
