/*
 * Hosts the OTDS login page, sliding in from the top and out at the bottom. showPage inflates the
 * otds_login layout and hands its root view to an OtdsWebViewController, which getViewController
 * exposes. The settings page is opened under SETTINGS_REQUEST, and an OK result from it closes
 * this screen with RESULT_CANCELED.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.viewControllers.OtdsWebViewController;

public class OtdsWebViewActivity extends AWActivity {
    private OtdsWebViewController mViewController = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        showPage();
    }

    @Override
    public void finish() {
        // The web view is stopped and destroyed on the UI thread before finishing; the null check
        // covers a finish before the layout was set.
        final WebView webView = (WebView) findViewById(R.id.webview);
        if (webView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.stopLoading();
                    webView.destroy();
                }
            });
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    private void showPage() {
        setContentView(R.layout.otds_login);
        View v = (findViewById(R.id.otds_login_page));
        mViewController = new OtdsWebViewController(this, (ViewGroup) v);
    }

    public void goToSettingsPage() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SessionController.SETTINGS_REQUEST);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SessionController.SETTINGS_REQUEST:
                if (RESULT_OK == resultCode) {
                    // When settings returns OK, the caller receives RESULT_CANCELED from this
                    // screen.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }

    public OtdsWebViewController getViewController() {
        return mViewController;
    }
}
