package com.weldero.mobile.android.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the global layout of a root view and tells listeners when the soft keyboard opens or
 * closes. The keyboard height is the largest visible frame bottom seen without a keyboard minus the
 * current visible frame height, so it still includes the frame's top (the status bar).
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeight);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private final Activity activity;
    private int maxHeight;
    private int maxWidth;
    private int lastKeyboardHeight;
    private boolean isSoftKeyboardOpened;

    public SoftKeyboardStateHelper(Activity activity, View activityRootView) {
        this.activity = activity;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = visibleFrame();
        // The visible frame only shrinks while the keyboard is up, so a larger bottom is the
        // new maximum. A new width means a rotation: the maximum is taken afresh.
        if (r.bottom > maxHeight || r.width() != maxWidth) {
            maxHeight = r.bottom;
            maxWidth = r.width();
        }

        int keyboardHeight = maxHeight - r.height();
        // A keyboard takes more than a quarter of the height; less is the status bar and the like.
        if (keyboardHeight > maxHeight / 4) {
            if (!isSoftKeyboardOpened || keyboardHeight != lastKeyboardHeight) {
                isSoftKeyboardOpened = true;
                lastKeyboardHeight = keyboardHeight;
                notifyOnSoftKeyboardOpened(keyboardHeight);
            }
        } else if (isSoftKeyboardOpened) {
            notifyOnSoftKeyboardClosed();
        }
    }

    /**
     * Measures the maximum again, for example after a rotation. Call it while the keyboard is
     * closed.
     */
    public void setMaxHeight() {
        Rect r = visibleFrame();
        maxHeight = r.bottom;
        maxWidth = r.width();
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    private void notifyOnSoftKeyboardOpened(int keyboardHeight) {
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            }
        }
    }

    /**
     * Marks the keyboard closed and tells the listeners, whatever the current state.
     */
    public void notifyOnSoftKeyboardClosed() {
        isSoftKeyboardOpened = false;
        lastKeyboardHeight = 0;
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    private Rect visibleFrame() {
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r;
    }
}
