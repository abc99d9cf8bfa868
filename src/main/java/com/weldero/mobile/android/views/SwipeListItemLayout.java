/*
 * Row layout that slides itself horizontally by editing its own left and right margins while a
 * finger drags, and on release reports a swipe, a tap or a cancel to one optional callback. It
 * intercepts all touches, so children receive none. A swipe is judged by how far the left margin
 * moved since ACTION_DOWN, not by finger distance.
 */
package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SwipeListItemLayout extends LinearLayout {

    public enum Direction {LEFT, RIGHT}

    public interface SwipeCallback {
        public void onSwipe(MotionEvent e, Direction direction);
        public void onTap(MotionEvent e);
        public void onCancel();
    }

    private SwipeCallback mCallback = null;

    public SwipeListItemLayout(Context context) {
        super(context);
    }

    public SwipeListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Boxed start point of the gesture, set on each ACTION_DOWN and read by every later event.
     */
    private Float mDownX, mDownY;

    double deltaX;
    double deltaY;

    int mLeftMargin;

    public void setSwipeCallback(SwipeCallback callback) {
        mCallback = callback;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Get swipe delta value in x axis
        boolean result = false;

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = event.getX();
                mDownY = event.getY();
                // The cast needs the parent to supply MarginLayoutParams; the absolute margin here
                // is the baseline for the swipe test on release.
                mLeftMargin = Math.abs(((ViewGroup.MarginLayoutParams)this.getLayoutParams()).leftMargin);
                break;
            }

        }

        // Positive deltaX means the finger is left of the start point.
        deltaX = mDownX - event.getX();
        deltaY = mDownY - event.getY();

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // complete the swipe
                if (mCallback != null) {
                    // Example: margin 0 at down and -40 at release gives 40 - 0 = 40 > 25, a
                    // swipe; a finger that ended left of its start (deltaX > 0) reports LEFT.
                    if (Math.abs(((ViewGroup.MarginLayoutParams)this.getLayoutParams()).leftMargin) - mLeftMargin > 25) {
                        mCallback.onSwipe(event, deltaX < 0 ? Direction.RIGHT : Direction.LEFT);
                        result = true;
                    }
                    // a click
                    else if (Math.abs(deltaY) < 15) {
                        mCallback.onTap(event);
                        result = true;
                    }
                    else {
                        mCallback.onCancel();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only horizontally dominant moves shift the margins; the offset used is the whole
                // displacement since ACTION_DOWN.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    int left = layoutParams.leftMargin;
                    int right = layoutParams.width - layoutParams.leftMargin;

                    left -= (int) deltaX;
                    right += (int) deltaX;

                    layoutParams.setMargins(left, layoutParams.topMargin, right, layoutParams.bottomMargin);
                    requestLayout();
                    invalidate();

                    result = true;
                }
                break;
            }
        }

        // Returns true when no branch acted, which keeps the gesture stream coming after
        // ACTION_DOWN, and false once a callback fired or the margins moved.
        return !result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
