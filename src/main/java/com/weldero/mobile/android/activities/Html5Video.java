/*
 * Plays the web page or HTML5 video at the URL passed in the "url" extra inside a WebView with
 * JavaScript enabled. When the page asks for fullscreen video, the chrome client hides the WebView
 * and shows the video view in a separate container until that view is dismissed. A close button
 * appears on each touch and hides itself three seconds after the last one. Back first leaves
 * fullscreen video, then goes back in the WebView history, and only then falls through to the
 * default handling.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.weldero.mobile.android.R;

public class Html5Video extends Activity {
    private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Non-null exactly while a fullscreen video view is shown; inCustomView and the back key use
	 * it as the state flag.
	 */
	private View mCustomView;
	private WebView webView;
	private myWebChromeClient mWebChromeClient;
	public static final String URL = "url";

    private Button mCloseButton;
    private Handler mHideCloseButtonHandler = null;
    private Runnable mHideCloseButtonRunnable = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.video_webview);

        String url = getIntent().getExtras().getString(URL);

        //setup buttons
        mCloseButton = (Button) findViewById(R.id.video_close_button);
        // Raised above its siblings so the button stays drawn over the WebView.
        mCloseButton.bringToFront();

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

		customViewContainer = (FrameLayout) findViewById(R.id.video_customViewContainer);

		webView = (WebView) findViewById(R.id.video_webView);

		myWebViewClient myWebViewClient = new myWebViewClient();
		webView.setWebViewClient(myWebViewClient);

		mWebChromeClient = new myWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSaveFormData(true);

		webView.loadUrl(url);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showCloseButton();
                // Returning false lets the WebView still handle the touch, so scrolling and taps
                // keep working.
                return false; //propagate event which is default
            }
        });
    }

    /**
     * Creates the runnable and handler on first use; removing the pending hide before posting
     * restarts the three-second timer, so repeated touches keep the button visible.
     */
    private void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);

        if (mHideCloseButtonRunnable == null) {
            mHideCloseButtonRunnable = new Runnable() {
                public void run() {
                    hideCloseButton();
                }
            };
        }

        if (mHideCloseButtonHandler == null) {
            mHideCloseButtonHandler = new Handler();
        }

        mHideCloseButtonHandler.removeCallbacks(mHideCloseButtonRunnable);

        // Hide after 3000 millis
        mHideCloseButtonHandler.postDelayed(mHideCloseButtonRunnable, 3000);
    }

    private void hideCloseButton() {
        mCloseButton.setVisibility(View.GONE);
        mHideCloseButtonHandler.removeCallbacks(mHideCloseButtonRunnable);
    }

    private void closeActivity() {
        // The WebView is destroyed in onDestroy, after onPause and onStop have used it.
        finish();
    }


    public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaves fullscreen video when the activity is no longer visible.
		if (inCustomView()) {
			hideCustomView();
		}
	}

	@Override
	protected void onDestroy() {
		// Destroys the WebView before the superclass teardown.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				if (inCustomView()) {
					hideCustomView();
					return true;
				}
				// With no fullscreen view, Back steps through the WebView history before the
				// default action closes the activity.
				if ((mCustomView == null) && webView.canGoBack()) {
					webView.goBack();
					return true;
				}

		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Adds no behaviour; every URL decision goes to the default WebViewClient.
     */
    private class myWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private class myWebChromeClient extends WebChromeClient {
		private View mVideoProgressView;

		@Override
		public void onShowCustomView(View view, int i,
				WebChromeClient.CustomViewCallback customViewCallback2) {
			// Forwards the older overload, ignoring its int argument, so both entry points share
			// one path.
			onShowCustomView(view, customViewCallback2);

		}

		@Override
		public void onShowCustomView(View view,
				CustomViewCallback customViewCallback2) {

			// A second fullscreen request while one is shown is refused by telling its callback at
			// once that it is hidden.
			if (mCustomView != null) {
				customViewCallback2.onCustomViewHidden();
				return;
			}

			mCustomView = view;
			webView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = customViewCallback2;
		}

		@Override
		public View getVideoLoadingProgressView() {

			// Inflated once and reused on later calls.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(Html5Video.this);
				mVideoProgressView = inflater.inflate(
						R.layout.video_progress, null);
			}
			return mVideoProgressView;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Returns early when nothing is shown, so calls from onStop and the back key are
			// harmless; otherwise it restores the WebView, removes the video view and notifies the
			// stored callback.
			if (mCustomView == null)
				return;

			webView.setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);
			mCustomView.setVisibility(View.GONE);

			customViewContainer.removeView(mCustomView);
			customViewCallback.onCustomViewHidden();

			mCustomView = null;
		}

	}

}
