/*
 * Base for screen controllers that wrap a view group. bindToView stores the root view and then
 * calls the subclass hooks addEventListeners and refreshView in that order, so both hooks can find
 * child views through mView. It also provides helpers to show or hide the soft keyboard for a view
 * and to set the visibility of several views by id.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;

public abstract class ViewController {
    protected ViewGroup mView;

    public void bindToView(ViewGroup viewGroup) {
        // mView must be set before the hooks run, because both of them look up child views through
        // it.
        mView = viewGroup;
        addEventListeners();
        refreshView();
    }

    protected abstract void addEventListeners();

    public abstract void refreshView();

    protected void showKeyboardForView(final View theView) {
        theView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                Handler handler = new Handler();
                if (hasFocus) {
                    // Posting delays showSoftInput until the focus change has been handled, and
                    // the Handler runs it on the looper of the calling thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });
        if (theView instanceof TextView) {
            ((TextView) theView).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(theView.getWindowToken(), 0);
                    }
                    // Returning false lets the default editor-action handling run after the
                    // keyboard has been hidden.
                    return false;
                }
            });
        }
    }

    void setVisibilityForViews(int[] viewsToToggle, int desiredVisibility) {
        for (int i = 0; i < viewsToToggle.length; i++) {
            // Ids that are not found in mView are skipped, without error.
            View theView = mView.findViewById(viewsToToggle[i]);
            if (theView != null) {
                theView.setVisibility(desiredVisibility);
            }
        }
    }

}
