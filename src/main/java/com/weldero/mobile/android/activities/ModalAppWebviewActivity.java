/*
 * Hosts a modal Cordova web view that shows local content for an app or a component, chosen by the
 * intent's extras. onCreate reads the extras and builds the header. It then builds the web view
 * from config.xml preferences and plugins and loads a file URL from the file manager's folder for
 * that name. On SDK 23 and above, scrolling the page slides the header off the top and back by
 * changing its top margin. As the CordovaInterface, it lets plugins show an action button that
 * reports taps through a CallbackContext. Plugins can also start activities for a result, which is
 * passed back through the interface and the stored plugin. The permission calls throw
 * UnsupportedOperationException.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;

public class ModalAppWebviewActivity extends Activity implements CordovaInterface {

    /**
     * These are the intent extra keys read in getIntentParameters. A missing key leaves its field
     * null.
     */
    public static String URL = "url";
    public static String TITLE = "title";
    public static String CLOSE_TITLE= "closeTitle";
    public static String APP_NAME = "appName";
    public static String TYPE = "type";

	private static String TAG = "ModalAppWebviewActivity";

	private String mQuery;
	private String mTitle;
	private String mCloseTitle;
	private String mAppName;
    private String mType;

	/**
	 * The header's layout params are kept so moveHeaderView can change the same topMargin on every
	 * scroll.
	 */
	private LinearLayout.LayoutParams mHeaderParams;

	protected CordovaWebViewImpl mCordovaWebView = null;
	protected CordovaInterfaceImpl mCordovaInterface;
	protected CordovaPreferences mCordovaPrefs;
	protected ArrayList<PluginEntry> mCordovaPlugins;
	protected CordovaPlugin activityResultCallback = null;
	/**
	 * These flags are set by startActivityForResult and not read elsewhere in this class.
	 */
	protected boolean activityResultKeepRunning = true;
	protected boolean keepRunning = true;

	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	private CallbackContext mActionButtonCordovaCallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is locked to portrait only when the config forbids rotation for this device
		// class. Otherwise the system default stays.
		if(getResources().getBoolean(R.bool.isTablet)){
			if(!AWContainerApp.appConfig.getAllowRotationTablet())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if(!AWContainerApp.appConfig.getAllowRotationPhone())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent data = getIntent();
		getIntentParameters(data);
		setupUI();
	}

	private void getIntentParameters(Intent data){
		// Every value below comes from this one extras bundle.
		Bundle extras = data.getExtras();
		mQuery = extras.getString(URL, null);
		mTitle = extras.getString(TITLE,null);
		mCloseTitle = extras.getString(CLOSE_TITLE,null);
		mAppName = extras.getString(APP_NAME, null);
        mType = extras.getString(TYPE, null);
	}

	private void setupUI(){
		setContentView(R.layout.modal_app_webview);
		setupHeader();
		setupWebView();
	}

	private void setupHeader(){
		View header = getHeaderView();
		// The header must use LinearLayout params, or this cast throws.
		mHeaderParams = (LinearLayout.LayoutParams) header.getLayoutParams();

		// The header gradient runs from the configured start color to the configured end color.
		int headerTraits[] = {
				AWContainerApp.appConfig.getHeaderStart(),
				AWContainerApp.appConfig.getHeaderEnd()
		};

		//Header background
		((GradientDrawable)header.getBackground()).setColors(headerTraits);

		int fgColor;
		// Only the exact string "black" gives black text. Any other value, including different
		// case, gives white.
		if(AWContainerApp.appConfig.getHeaderFG().equals("black"))
			fgColor = Color.BLACK;
		else
			fgColor = Color.WHITE;


		//Title
		TextView title = (TextView) findViewById(R.id.modal_page_title);
		setActionButtonTitle(title, mTitle);
		title.setTextColor(fgColor);


		TextView actionButton = getActionButton();
		// The action button stays hidden until a plugin calls setActionButton.
		actionButton.setVisibility(View.GONE);
		actionButton.setTextColor(fgColor);

		//Close Button
		TextView closeButton = (TextView) findViewById(R.id.modal_close_button);
		// A null or empty close title keeps the button's layout text.
		if(mCloseTitle != null){
			if(mCloseTitle.length() > 0)
				closeButton.setText(mCloseTitle);
		}
		closeButton.setTextColor(fgColor);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeActivity();
			}
		});
	}

	public TextView getActionButton() {
		return (TextView) findViewById(R.id.modal_action_button);
	}

	public void setActionButtonTitle(TextView view, String title) {
		if(title != null && title.length() > 0) {
			// Titles over 21 characters are cut to 18 plus "...". For example, a 30-character
			// title becomes its first 18 characters and "...", 21 in all. This rewrites mTitle
			// itself.
			int topBarAndroid5PartWidth = 21;
			int maxChar = topBarAndroid5PartWidth - 3;
			if (mTitle.length() > topBarAndroid5PartWidth) {
				mTitle = mTitle.substring(0, maxChar) + "...";
			}
			view.setText(mTitle);
		}
	}

	private View getHeaderView() {
		return findViewById(R.id.modal_header);
	}

	private void setupWebView(){
		// The URL is built before the web view so it can be loaded right after attachment.
		String urlString = getUrlFromAppName(mAppName, mQuery, mType);

		mCordovaInterface = new CordovaInterfaceImpl(this);
		// Load Cordova configuration
		ConfigXmlParser parser = new ConfigXmlParser();
		// config.xml supplies the preferences and plugin entries used for the engine and for init
		// below.
		parser.parse(this);
		mCordovaPrefs = parser.getPreferences();
		mCordovaPlugins = parser.getPluginEntries();

		mCordovaWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, mCordovaPrefs));

		if (!mCordovaWebView.isInitialized()) {
			mCordovaWebView.init(mCordovaInterface, mCordovaPlugins, mCordovaPrefs);
		}
		// This must follow init, because the plugin manager exists only once the web view is
		// initialized.
		mCordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());

		View myWebView = mCordovaWebView.getView();
		// The web view fills webview_container, which sits below the header in the layout.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		myWebView.setLayoutParams(params);

		ViewGroup webviewContainer = (ViewGroup)findViewById(R.id.webview_container);
		webviewContainer.addView(myWebView);

		mCordovaWebView.loadUrl(urlString);
		DebugLog.d(TAG, "Setting Modal URL:" + urlString);

		// scroll listeners on views need SDK 23 and above
		if (Build.VERSION.SDK_INT >= 23){
			((WebView)myWebView).setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View view, int x, int newY,
										   int oldX, int oldY) {
					// The vertical positions are passed as new and old, and the horizontal ones
					// are ignored.
					moveHeaderView(newY, oldY);
				}
			});
		}
	}

	private void moveHeaderView(int newY, int oldY) {

		View header = getHeaderView();

		// yDiff is negative when the page scrolls down. For example, oldY 100 and newY 130 give
		// -30, which moves the header up by 30.
		int yDiff = (oldY - newY);

		// The margin stops at minus the header height. For example, with height 50 and margin -30,
		// another -30 gives -60, which is clamped to -50 so the header sits just off screen.
		if(yDiff < 0 && mHeaderParams.topMargin > -mHeaderParams.height) {
			mHeaderParams.topMargin = mHeaderParams.topMargin + yDiff;

			if(mHeaderParams.topMargin < -mHeaderParams.height){
				mHeaderParams.topMargin = -mHeaderParams.height;
			}

			header.setLayoutParams(mHeaderParams);
		}

		// Scrolling up moves the header back down until the margin reaches 0 again.
		if(yDiff > 0 && mHeaderParams.topMargin < 0){
			mHeaderParams.topMargin = mHeaderParams.topMargin + yDiff;
			if(mHeaderParams.topMargin > 0)
				mHeaderParams.topMargin = 0;
		}
		header.setLayoutParams(mHeaderParams);
	}

	private String getUrlFromAppName(String appName, String query, String type){
		String encodedAppName = appName;
		try{
			// Encoding lets names with spaces or other reserved characters form one path segment.
			// If the encoding fails, the raw name is used.
			encodedAppName = URLEncoder.encode(appName, "UTF-8");
		}catch (UnsupportedEncodingException e) {
			DebugLog.d(TAG,"getURLFromAppName",e);
		}
		return TextUtils.join("/", new String[] {
				"file:/",
                type.equalsIgnoreCase("app")?AWContainerApp.mFileManager.getAppContentsFolderPath(encodedAppName):
                        AWContainerApp.mFileManager.getComponentContentsFolderPath(encodedAppName),
				query
		});
	}

	public void setActionButton(String title, CallbackContext callbackContext) {
		TextView actionButton = getActionButton();
		actionButton.setText(title);
		actionButton.setVisibility(View.VISIBLE);
		// Only the latest callback is kept. A later call replaces it along with the title.
		mActionButtonCordovaCallback = callbackContext;

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				didTapActionButton();
			}
		});
	}

	public boolean didTapActionButton(){
		if(mActionButtonCordovaCallback != null){
			// Each tap reports success with no payload to the stored plugin callback.
			mActionButtonCordovaCallback.success();
		}
		// Returns true whether or not a callback was set.
		return true;
	}

	public void closeActivity(){
		finish();
	}

    public String getCurrentURL() {
        return mCordovaWebView.getUrl();
    }

	public String getAppName(){
		return mAppName;
	}

	public String getType(){
		return mType;
	}

	public PluginManager getPluginManager() {
		return mCordovaWebView.getPluginManager();
	}

	public void postErrorDialog(String msg, String button, String title) {
		// The dialog has only a negative button with no listener, so tapping it just dismisses the
		// dialog.
		AlertDialogHelper.create(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(title)
				.setMessage(msg)
				.setNegativeButton(button, null)
				.show();
	}

	@Override
	public void finish() {
		// Teardown is posted to the UI thread, and super.finish() runs without waiting for it.
		if(mCordovaWebView != null){
			final Activity activity = this;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup webviewContainer = (ViewGroup)activity.findViewById(R.id.modal_webview);
					mCordovaWebView.handleDestroy();
					webviewContainer.removeView(mCordovaWebView.getView());
				}
			});
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// finish() has already destroyed the web view; a destroy without it (a configuration
		// change such as a rotation) has not.
		if (!isFinishing() && mCordovaWebView != null) {
			mCordovaWebView.handleDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void requestPermission(CordovaPlugin cordovaPlugin, int i, String s) {
		// Plugins that ask for permissions through this interface get an exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public void requestPermissions(CordovaPlugin cordovaPlugin, int i, String[] strings) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasPermission(String s) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Launch an activity for which you would like a result when it finished. When this activity exits,
	 * your onActivityResult() method will be called.
	 *
	 * @param command
	 *            The command object
	 * @param intent
	 *            The intent to start
	 * @param requestCode
	 *            The request code that is passed to onActivityResult()
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is stored so onActivityResult can hand the result back to it.
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			// A null command leaves keepRunning unchanged.
			this.keepRunning = false;
		}

		// Start activity
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The web view and its plugins start activities through mCordovaInterface, which keeps
		// their callback.
		mCordovaInterface.onActivityResult(requestCode, resultCode, intent);
		// The stored plugin receives the result after mCordovaInterface has handled it.
		if (activityResultCallback != null) activityResultCallback.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	@Override
	public Object onMessage(String s, Object o) {
		// Every message is ignored, and null is returned.
		return null;
	}

	/**
	 * Get the Android activity.
	 *
	 * @return this activity
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		// A cached pool creates threads as plugins need them and reuses idle ones.
		return this.threadPool;
	}
}
