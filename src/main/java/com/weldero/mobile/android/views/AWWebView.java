/*
 * Cordova system web view that, when created by an AppViewActivity, asks that activity to turn off
 * swipe-refresh each time a finger lifts, then lets the normal web view touch handling run.
 */
package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.engine.SystemWebView;

public class AWWebView extends SystemWebView {

	/**
	 * Stays null unless the constructing context is an AppViewActivity, in which case no activity
	 * call is made.
	 */
	private AppViewActivity mActivity = null;
	
	public AWWebView(Context context) {
		super(context);
		
		if(context instanceof AppViewActivity){
			mActivity = (AppViewActivity) context;
		}
	}
	
	public AWWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

		if(context instanceof AppViewActivity){
			mActivity = (AppViewActivity) context;
		}
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                            if(mActivity != null){
                            	mActivity.enableSwipeRefresh(false);
                            }
                            break;
            }
 
            // Every event still reaches the superclass, so the page's own touch handling is
            // unchanged.
            return super.onTouchEvent(event);
    }
    
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
 
    
}
