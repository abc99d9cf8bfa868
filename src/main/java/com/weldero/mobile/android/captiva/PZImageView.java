package com.weldero.mobile.android.captiva;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that zooms with a pinch (1 to 4 times, about its centre) and, while zoomed, pans
 * with one finger within the zoomed image. A new bitmap resets the zoom. Gestures are ignored
 * while _preventGesture is set.
 */
public class PZImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    boolean _preventGesture = false;

    private final ScaleGestureDetector _scaleDetector;
    private float _scale = 1f;
    private float _lastX, _lastY;

    public PZImageView(Context context) {
        this(context, null);
    }

    public PZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                _scale = Math.max(1f, Math.min(MAX_SCALE, _scale * detector.getScaleFactor()));
                setScaleX(_scale);
                setScaleY(_scale);
                panBy(0, 0);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        _scale = 1f;
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        setTranslationY(0f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_preventGesture)
            return false;
        _scaleDetector.onTouchEvent(event);
        // Raw coordinates, because the view itself moves while panning.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !_scaleDetector.isInProgress() && _scale > 1f)
            panBy(event.getRawX() - _lastX, event.getRawY() - _lastY);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            _lastX = event.getRawX();
            _lastY = event.getRawY();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Wait for the next DOWN or MOVE of the remaining finger instead of jumping.
            _lastX = Float.NaN;
            _lastY = Float.NaN;
        }
        return true;
    }

    /**
     * Moves the view, keeping the zoomed image over the whole of its original place.
     */
    private void panBy(float dx, float dy) {
        if (Float.isNaN(dx) || Float.isNaN(dy))
            return;
        float maxX = (_scale - 1f) * getWidth() / 2f;
        float maxY = (_scale - 1f) * getHeight() / 2f;
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }
}
