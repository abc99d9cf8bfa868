/*
 * Layout that takes every touch away from its children and classifies each finished gesture as a
 * swipe or a tap for one optional callback, using displacement, direction and speed from
 * ACTION_DOWN to ACTION_UP. ACTION_CANCEL reports nothing.
 */
package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class TouchableLayout extends LinearLayout {

    private final static String TAG = "TouchableLayout";

    public interface SwipeCallback {
        public void onSwipe(MotionEvent e);
        public void onTap(MotionEvent e);
    }

    private SwipeCallback mCallback = null;

    public TouchableLayout(Context context) {
        super(context);
    }

    public TouchableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int mTouchSlop;
    private Float mDownX, mDownY;

    {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        mTouchSlop = viewConfiguration.getScaledTouchSlop();
    }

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
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
            {
                // complete the swipe
                double deltaX = Math.abs(event.getX() - mDownX);
                double deltaY = Math.abs(event.getY() - mDownY);

                long downTime = event.getDownTime();
                // Horizontal speed in pixels per second; the double arithmetic turns a zero
                // duration into Infinity, or NaN with no movement, instead of throwing.
                double speedX = 1000 * deltaX / (event.getEventTime() - downTime);

                // Example: 120 px across and 20 px down in 200 ms gives a ratio of 21/121, about
                // 0.17, and a speed of 600, so a swipe.
                if (deltaX > 50 && (deltaY + 1)/(1 + deltaX) < 0.5 && speedX > 25) {
                    if (mCallback != null) {
                        mCallback.onSwipe(event);
                        result = true;
                    }
                }

                if (deltaX < mTouchSlop && deltaY < mTouchSlop) {
                    if (mCallback != null) {
                        mCallback.onTap(event);
                        result = true;
                    }
                }
                break;
            }
        }

        // Returns false once a callback fired and true otherwise, including on ACTION_DOWN, so
        // later events keep arriving.
        return !result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
