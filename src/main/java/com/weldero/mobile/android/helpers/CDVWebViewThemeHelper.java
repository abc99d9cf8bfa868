/*
 * Colours the title bar of the WebView screen from the shared app configuration. The background
 * takes the configured header start colour, and buttons and image buttons are tinted black or
 * white by the header foreground setting.
 */
package com.weldero.mobile.android.helpers;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;

/**
 * A helper class for configuring the title bar of the container app's WebView screen
 */
public class CDVWebViewThemeHelper {
    public static void setHeaderBackgroundColor(View view) {
        view.setBackgroundColor(AWContainerApp.appConfig.getHeaderStart());
    }

    public static void setHeaderForegroundColor(View view) {
        // Only an exact, case-sensitive "black" gives black; any other value gives white. A view
        // that is neither a Button nor an ImageButton is left unchanged.
        if (view instanceof Button) {
            ((Button)view).setTextColor(AWContainerApp.appConfig.getHeaderFG().equals("black") ? Color.BLACK : Color.WHITE);
        }

        if (view instanceof ImageButton) {
            ((ImageButton)view).setColorFilter(AWContainerApp.appConfig.getHeaderFG().equals("black") ? Color.BLACK : Color.WHITE);
        }
    }
}
