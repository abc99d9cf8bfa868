/*
 * Shows a web page full-screen under a gradient header bar, reading the URL, title, close label
 * and optional JSON request headers from the launching intent. onCreate applies the rotation
 * policy, reads the extras, then builds the header, the settings gear and the web view in that
 * order, so title and close label exist before the header is drawn. The page to load is chosen by
 * priority: a URL inside the notification that opened the screen, then the URL with extra headers,
 * then an inline image page for bmp files, then the plain URL. For anonymous sessions a local
 * broadcast receiver loads URLs from incoming notifications until onDestroy unregisters it.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.CustomWebView;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.viewControllers.LayoutController;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModalExternalWebviewActivity extends Activity {
	private static String TAG = "ModalExternalWebviewActivity";

	/**
	 * Intent extra keys read by getIntentParameters; the URL goes under URL, and HEADERS may hold
	 * a JSON object string whose keys and values become request headers.
	 */
	public static String URL = "url";
	public static String TITLE = "title";
	public static String CLOSE_TITLE = "closeTitle";
	public static String HEADERS = "headers";
	/**
	 * Key looked up inside a notification's JSON message to find the page to open; it has the same
	 * text as the intent key URL.
	 */
	public static String URL_PROPERTY = "url";

	private String mWebviewUrl,
					mTitle,
					mCloseTitle;
	/**
	 * Parsed from the HEADERS extra; stays null when the extra is absent or is not valid JSON, and
	 * then the URL loads without extra headers.
	 */
	private JSONObject mHeaders;
	private CustomWebView mWebView;
	/**
	 * Kept from setupHeader so moveHeaderView can change topMargin in place; the header must use
	 * LinearLayout params or the cast fails.
	 */
	private LinearLayout.LayoutParams mHeaderParams;
	/**
	 * Registered only for anonymous sessions; a non-null value tells onDestroy there is a receiver
	 * to unregister.
	 */
	private BroadcastReceiver mPushNotificationReceiver = null;
	/**
	 * Notification matched by sequence number from the launching intent; when set, the URL in its
	 * message wins over every other load path in setupWebView.
	 */
	private NotificationDataModel mOpeningNotification = null;

	/**
	 * Gradient start and end colors taken from app config in setupHeader.
	 */
	public int mStartColor = 0,
			mEndColor = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rotation is locked to portrait unless config allows it for this device class, which the
		// isTablet resource selects.
		if (this.getResources().getBoolean(R.bool.isTablet)) {
			if (!AWContainerApp.appConfig.getAllowRotationTablet())
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (!AWContainerApp.appConfig.getAllowRotationPhone())
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Extras are read before setupUI because the title, close label, headers and opening
		// notification all feed the views.
		getIntentParameters(getIntent());
		setupUI();

		// Runs after setupUI because the receiver captures mWebView, which setupWebView assigns.
		if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType()))
			setupNotifications(mPushNotificationReceiver, mWebView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen returns to the front, every notification this app posted is removed
		// from the tray.
		clearTrayNotifications();
	}

	@Override
	protected void onDestroy() {
		if (mPushNotificationReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mPushNotificationReceiver);
			mPushNotificationReceiver = null;
		}
		super.onDestroy();
	}

	private void getIntentParameters(Intent intent) {
		Bundle b = intent.getExtras();
		// The bundle is used without a null check, so this activity must be started with extras; a
		// missing URL leaves mWebviewUrl null.
		mWebviewUrl = b.getString(URL, null);
		mTitle = b.getString(TITLE, null);
		mCloseTitle = b.getString(CLOSE_TITLE, null);
		String headers = b.getString(HEADERS, null);
		// A malformed headers string is only logged, leaving mHeaders null.
		if (headers != null)
			try {
				mHeaders = new JSONObject(headers);
			} catch (JSONException e) {
				DebugLog.d(TAG, e.getLocalizedMessage());
			}

		// A notify_bundle extra means the screen was opened from a notification; its seqNo is
		// looked up in the app-wide notification list, which may itself be null.
		Bundle notifyBundle = intent.getBundleExtra("notify_bundle");
		if(notifyBundle != null) {
			Log.d("NOTIFICATION_DEBUG", "There is a Notification");
			if(AWContainerApp.mNotificationsData != null) {
				String seqNo = notifyBundle.getString("seqNo");
				mOpeningNotification = getNotificationBySeqNo(seqNo, AWContainerApp.mNotificationsData);
			} else
				Log.d("NOTIFICATION_DEBUG", "AWContainerApp.mNotificationsData is null");

			if (mOpeningNotification != null)
				Log.d("NOTIFICATION_DEBUG", mOpeningNotification.title);

		} else {
			Log.d("NOTIFICATION_DEBUG", "There is not a Notification");
		}

	}

	/**
	 * Returns null when the sequence number or the list is missing; otherwise seqNo must be a
	 * decimal long, so "42" is parsed to 42L and passed to the list lookup, while "abc" throws
	 * NumberFormatException.
	 */
	public NotificationDataModel getNotificationBySeqNo(String seqNo, NotificationsListDataModel list) {
		Log.d("NOTIFICATION_DEBUG", String.valueOf(seqNo));
		if(seqNo == null)
			return null;

		if(list == null)
			return null;
		return list.get(Long.parseLong(seqNo));
	}

	private void setupUI() {
		// The layout must be set before the setup steps find their views; setupWebView runs last
		// and its scroll callback relies on mHeaderParams from setupHeader.
		setContentView(R.layout.modal_webview);
		setupHeader();
		setupAnonymousUI();
		setupWebView();
	}

	private void setupAnonymousUI() {
		ImageButton gear = (ImageButton) findViewById(R.id.modal_settings_button);
		final Activity self = this;
		// Anonymous users get a settings gear instead of a close button; the icon variant follows
		// the configured header foreground, black or anything else treated as white.
		if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
			LayoutController.ForegroundColor foregroundColor = (AWContainerApp.appConfig.getHeaderFG().equals("black"))
					? LayoutController.ForegroundColor.BLACK : LayoutController.ForegroundColor.WHITE;
			int settings_icon;
			if (foregroundColor == LayoutController.ForegroundColor.BLACK)
				settings_icon = R.drawable.sprocket;
			else
				settings_icon = R.drawable.sprocket_white;

			gear.setImageResource(settings_icon);
			gear.setVisibility(View.VISIBLE);
			gear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(self, SettingsActivity.class);
					// The result returns in onActivityResult under SETTINGS_REQUEST, where
					// RESULT_OK logs off.
					startActivityForResult(intent, SessionController.SETTINGS_REQUEST, null);
				}
			});
		} else {
			gear.setVisibility(View.GONE);
		}
	}

	private void setupHeader() {
		mStartColor = AWContainerApp.appConfig.getHeaderStart();
		mEndColor = AWContainerApp.appConfig.getHeaderEnd();

		View headerView = getHeaderView();
		mHeaderParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		// The header background must be a GradientDrawable; its two colors are replaced with the
		// configured ones.
		GradientDrawable headerGradient = (GradientDrawable) headerView.getBackground();
		int[] headerColors = {mStartColor, mEndColor};
		headerGradient.setColors(headerColors);
		int foreground = AWContainerApp.appConfig.getHeaderFG().equals("black") ? Color.BLACK : Color.WHITE;

		TextView headerTitle = (TextView) findViewById(R.id.modal_page_title);
		// Titles longer than 21 characters are cut to 18 plus an ellipsis, so a 30-character title
		// shows as 21 characters; a null or empty title keeps the layout's text.
		if (mTitle != null && mTitle.length() > 0) {
			if (mTitle.length() > 21)
				mTitle = mTitle.substring(0, 18)+"...";
			headerTitle.setText(mTitle);
		}
		headerTitle.setTextColor(foreground);

		TextView headerRightButton = (TextView) findViewById(R.id.modal_action_button);
		// The right-hand action button is hidden on this screen but still gets the foreground
		// color.
		headerRightButton.setVisibility(View.GONE);
		headerRightButton.setTextColor(foreground);

		TextView headerLeftButton = (TextView) findViewById(R.id.modal_close_button);
		// Anonymous users cannot close the screen from the header; others get a close button
		// labelled with closeTitle when one was given.
		if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
			headerLeftButton.setVisibility(View.GONE);
		} else {
			if (mCloseTitle != null && mCloseTitle.length() > 0)
				headerLeftButton.setText(mCloseTitle);
			headerLeftButton.setTextColor(foreground);
			headerLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private View getHeaderView() {
		return findViewById(R.id.modal_header);
	}

	private void setupWebView() {
		mWebView = (CustomWebView) findViewById(R.id.webview);

		// With a WebViewClient set, links load inside this view instead of being handed to another
		// app.
		mWebView.setWebViewClient(new WebViewClient());
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// File URLs may be loaded, but scripts in file pages cannot read other files or other
		// origins.
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		mWebView.setId(6);
		mWebView.requestFocus();
		mWebView.requestFocusFromTouch();
		// A notification message without a url property falls back to the intent URL.
		if(mOpeningNotification != null) {

			Log.d("NOTIFICATION_DEBUG", mOpeningNotification.title);
			String url = getUrlFromNotification(mOpeningNotification.message);
			if(url != null) {
				mWebView.loadUrl(url);
			}
			else
				mWebView.loadUrl(mWebviewUrl);
		} else if (mHeaders != null) {
			try {
				// Any JSONException while copying the headers falls back to a plain load.
				Map<String, String> headerMap = jsonObjectToHasMap(mHeaders);
				mWebView.loadUrl(mWebviewUrl, headerMap);
			} catch (JSONException e) {
				DebugLog.d(TAG, e.getLocalizedMessage());
				mWebView.loadUrl(mWebviewUrl);
			}
		} else if (shouldDisplayAsImage(mWebviewUrl)) {
			renderAsImage(mWebviewUrl, mWebView);
		} else {
			mWebView.loadUrl(mWebviewUrl);
		}

		// Scroll deltas slide the header out of view while scrolling down and back while scrolling
		// up.
		mWebView.setOnScrollChangedCallback(new CustomWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int dx, int dy, int oldx, int oldy) {
				moveHeaderView(dy, oldy);
			}
		});
	}

	/**
	 * Takes the text after the last dot of the final path segment, lowercased: "/img/Photo.BMP"
	 * gives "bmp" and returns true, a name with no dot is compared whole, and "x.bmp?a=1" gives
	 * "bmp?a=1", which does not match.
	 */
	private boolean shouldDisplayAsImage(String url) {
		List<String> whitelist = Arrays.asList(new String[]{"bmp"});
		File imageFile = new File(url);
		String imageUrl = imageFile.getName();
		String extension = imageUrl.substring(imageUrl.lastIndexOf(".") + 1).toLowerCase();

		if (whitelist.contains(extension))
			return true;
		else
			return false;
	}

	private void renderAsImage(String imageUrl, WebView webview) {
		// The URL is HTML-escaped before going into the single-quoted src attribute; relative URLs
		// resolve against the app asset folder given as base URL.
		String html = "<html><body><img src='" + TextUtils.htmlEncode(imageUrl) + "' /></body></html>";
		String mimeType = "text/html";
		String encoding = "utf-8";
		String historyUrl = "";
		String baseUrl = "file:///android_asset/";

		webview.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);
	}

	/**
	 * Copies every key of the object into a new map, reading each value with getString.
	 */
	public Map<String, String> jsonObjectToHasMap(JSONObject jsonObject) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			map.put(key, jsonObject.getString(key));
		}
		return map;
	}

	/**
	 * dif is oldy minus dy, so scrolling down gives a negative dif that raises the header until
	 * its top margin reaches minus its height, and scrolling up lowers it back to 0. With height
	 * 120 and margin 0, scrolling from 0 to 50 gives dif -50 and margin -50; a further jump of 100
	 * clamps at -120.
	 */
	private void moveHeaderView(int dy, int oldy) {
		View headerView = getHeaderView();
		int dif = oldy - dy;
		if (dif < 0 && mHeaderParams.topMargin > -mHeaderParams.height) {
			mHeaderParams.topMargin += dif;
			if (mHeaderParams.topMargin < -mHeaderParams.height) {
				mHeaderParams.topMargin = -mHeaderParams.height;
			}
			headerView.setLayoutParams(mHeaderParams);
		}
		if (dif > 0 && mHeaderParams.topMargin < 0) {
			mHeaderParams.topMargin += dif;
			if (mHeaderParams.topMargin > 0) {
				mHeaderParams.topMargin = 0;
			}
		}
		headerView.setLayoutParams(mHeaderParams);
	}

	/**
	 * Returns the web view's current URL; valid only after setupWebView has run.
	 */
	public String getCurrentURL() {
		return mWebView.getUrl();
	}

	public JSONObject getHeaders() {
		return mHeaders;
	}

	@Override
	public void finish() {
		final Activity activity = this;
		// The web view is blanked, destroyed and detached on the UI thread before the activity
		// finishes; the null check covers a finish before setupWebView ran.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mWebView != null) {
					ViewGroup layout = (ViewGroup) activity.findViewById(R.id.modal_webview);
					mWebView.loadUrl("about:blank");
					mWebView.destroy();
					layout.removeView(mWebView);
				}
			}
		});
		super.finish();
	}

	private void setupNotifications(BroadcastReceiver receiver, final WebView webView) {
		// The new receiver is stored in mPushNotificationReceiver through the assignment inside
		// the call, so onDestroy can unregister it.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mPushNotificationReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						Bundle extras = intent.getExtras();
						if ((extras != null)&&("com.weldero.mobile.android.notification.received".equals(action))) {
							NotificationDataModel notification = new NotificationDataModel(extras);
							// Only notifications aimed at the anonymous target, compared ignoring
							// case, change the page; all others are ignored.
							if(NotificationsController.ANONYMOUS_USER_TARGET.equalsIgnoreCase(notification.target)) {
								loadUrlFromNotification(notification.message, webView);
							}
						}
					}
				}, new IntentFilter("com.weldero.mobile.android.notification.received"));

	}

	/**
	 * A malformed message yields an empty object, so callers find no url property instead of
	 * handling an exception.
	 */
	private JSONObject stringToJSON(String message) {
		try {
			return new JSONObject(message);
		} catch (JSONException e) {
			DebugLog.d(TAG, e.getLocalizedMessage());
			return new JSONObject();
		}
	}

	/**
	 * Returns the url property's value, or null when the message lacks one or is not JSON.
	 */
	private String getUrlFromNotification(String theNotification) {
		JSONObject json = stringToJSON(theNotification);
		String url;
		try {
			if (json.has(URL_PROPERTY)) {
				url = json.getString(URL_PROPERTY);
				return url;
			} else {
				return null;
			}

		} catch (JSONException e) {
			DebugLog.d(TAG, e.getLocalizedMessage());
			return null;
		}
	}

	private void loadUrlFromNotification(String theNotification, WebView webView) {
		String url = getUrlFromNotification(theNotification);
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	public void clearTrayNotifications() { //clears all push notifications from tray.
		NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Activity.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case SessionController.SETTINGS_REQUEST:
				if (RESULT_OK == resultCode) {
					//Logout
					AWContainerApp.mSessionController.doLogoff();

					//Go back to StartupActivity in a fresh task.
					Intent start = new Intent(this, StartupActivity.class);
					start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(start);

					//Destroy the external webview activity.
					finish();
				}
				break;
		}
	}

}
