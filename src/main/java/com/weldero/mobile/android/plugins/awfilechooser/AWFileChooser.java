/*
 * Lets the web page pick a local file with the system chooser and then hands it to the
 * FileTransfer plugin for upload. execute stores the callback and arguments of an "open" call, and
 * chooseFile starts the picker through the hosting activity. The picker's answer arrives in
 * onActivityResult, which resolves the chosen Uri to a path. uploadTheFile then builds the upload
 * argument array and calls FileTransfer through the host's plugin manager. Because
 * mCallbackContext and mArgs are overwritten on every "open", only the most recent request is
 * answered.
 */
package com.weldero.mobile.android.plugins.awfilechooser;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.hiddentao.cordova.filepath.FilePath;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * This class opens a file picker dialog and
 * uses file transfer plugin send file to the server
 */

public class AWFileChooser extends CordovaPlugin {

	private static final int PICK_FILE_REQUEST = 1;
	private CallbackContext mCallbackContext;
	private PluginManager mPluginManager;
	/**
	 * Static, so every instance shares it: each built upload takes the current value and then
	 * increments it, so the first upload in the process gets "0", the next "1".
	 */
	private static int mReqCounter = 0;
	private Activity mActivity;
	private static final String TAG = AWFileChooser.class.getSimpleName();
	JSONArray mArgs;

	/**
	 * The plugin manager is fetched on every call because the host may be either activity type.
	 * The class check uses equals, so a subclass of ModalAppWebviewActivity takes the
	 * AppViewActivity branch.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		mActivity = this.cordova.getActivity();

		if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
			ModalAppWebviewActivity modalAppWebView = (ModalAppWebviewActivity) mActivity;
			mPluginManager = modalAppWebView.getPluginManager();
		}
		else{
			AppViewActivity containerView = (AppViewActivity)mActivity;
			mPluginManager = containerView.getPluginManager();
		}
		

		if ("open".equals(action)) {
			mCallbackContext = callbackContext;
			mArgs = args;
			// Any action other than "open" returns false, which Cordova reports to the page as an
			// unknown action.
			chooseFile();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The picker is started through the host activity with this plugin passed in, so the result
	 * comes back to onActivityResult here with request code PICK_FILE_REQUEST.
	 */
	private void chooseFile() {
		Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
		chooseFile.setType("*/*");
		chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
		chooseFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		Intent intent_choose = Intent.createChooser(chooseFile, mActivity.getResources().getString(R.string.file_chooser_label));

		if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
			ModalAppWebviewActivity modalAppWebView = (ModalAppWebviewActivity) mActivity;
			modalAppWebView.startActivityForResult(this, intent_choose,
					PICK_FILE_REQUEST);
		}
		else{
			AppViewActivity containerView = (AppViewActivity)mActivity;
			containerView.startActivityForResult(this, intent_choose,
					PICK_FILE_REQUEST);
		}
		// NO_RESULT with keepCallback leaves the page's callback open, so a later error or the
		// FileTransfer reply can still reach it.
		PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
		res.setKeepCallback(true);
		mCallbackContext.sendPluginResult(res);
	}

	/**
	 * Only PICK_FILE_REQUEST is handled, and only while a callback is stored; other request codes
	 * fall through silently.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == PICK_FILE_REQUEST && mCallbackContext != null) {
			if (resultCode == Activity.RESULT_OK) {
				Uri fileUri = data.getData();
				if (fileUri != null) {
					DebugLog.d(TAG, "Uploading file: " + fileUri.toString());
					uploadTheFile(fileUri);
				} else {
					mCallbackContext.error("No valid file chosen.");

				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// User cancelled the file picker action
				PluginResult res = new PluginResult(
						PluginResult.Status.NO_RESULT);
				// This result is sent without keepCallback, so the page's callback ends without a
				// success or error call.
				mCallbackContext.sendPluginResult(res);
			} else {

				mCallbackContext.error("Unspecified error: "
						+ String.valueOf(resultCode));
			}
		}
	}

	/**
	 * Builds an 11-slot array (indices 0 to 10) in the order the FileTransfer upload action reads.
	 * Slots without a branch (2, 5, 7, 8, 10) hold null. For path "/sdcard/Download/report.pdf",
	 * slot 3 becomes "report.pdf". Slot 1 takes the first argument of the "open" call, or the text
	 * "null" when it is missing.
	 */
	private String createUploadArgStr(JSONArray initialValues, String path,
			Uri fileData) {
		JSONArray arr = new JSONArray();

		String mimeType = getMimeType(mActivity, fileData);

		for (int index = 0; index <= 10; index++) {
			String tempVal = null;
			if (index == 0) {
				tempVal = path;
			} else if (index == 1) {
				tempVal = initialValues.optString(0, "null");
			} else if (index == 3) {
				tempVal = path.substring(path.lastIndexOf("/") + 1);
			} else if (index == 4) {
				tempVal = mimeType;
			} else if (index == 6) {
				tempVal = "false";
			} else if (index == 9) {
				tempVal = String.valueOf(mReqCounter++);
			}
			arr.put(tempVal);
		}
		return arr.toString();
	}

	private String getMimeType(Context context, Uri uri) {
		String mimeType;
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ContentResolver cr = context.getContentResolver();
			mimeType = cr.getType(uri);

		} else {
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
					.fromFile(new File(uri.getPath())).toString());
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(extension);

		}
		return mimeType;
	}

	private void uploadTheFile(Uri fileUri) {

		if (fileUri != null && mArgs != null) {
			String path = getPathFromUri(fileUri);
			if (path != null) {
				String jsonArgstr = createUploadArgStr(mArgs, path, fileUri);
				// Passing the original callback id makes FileTransfer's progress and result go
				// straight to the page that called "open".
				mPluginManager.exec("FileTransfer", "upload",
						mCallbackContext.getCallbackId(), jsonArgstr);
			} else {
				mCallbackContext.error("Invalid file path.");
			}
		}

	}

	private String getPathFromUri(Uri fileUri) {
		return FilePath.getPath(mActivity, fileUri);
	}

}
