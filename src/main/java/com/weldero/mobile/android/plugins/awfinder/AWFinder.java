/*
 * Gives the web page access to files in the app's data folder: opening or sharing them through
 * other apps, listing folders, reading a file as Base64, and previewing local or downloaded files.
 * execute resolves the app name from the hosting activity on every call, because later path
 * lookups depend on it. Each action then runs on Cordova's thread pool and answers through the
 * callback. open and openDirect both end in openFileWithAction, which also serves share. quickLook
 * may first download a URL through HttpDownloadTask, then sends PDFs to the in-app viewer and
 * other files to an external viewer.
 */
package com.weldero.mobile.android.plugins.awfinder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import com.weldero.mobile.android.appControllers.FileController;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.helpers.CommonAccess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWFinder extends CordovaPlugin {

	private static final String TAG = AWFinder.class.getSimpleName();

	private Activity mActivity;
	private String mAppName;
	/**
	 * Holds only the most recently started quickLook download.
	 */
	private HttpDownloadTask mDownloadTask;

	/**
	 * Missing the first argument makes args.getString(0) throw, so every action needs a path
	 * argument. The second argument is read as a file name here, although quickLook re-reads args
	 * itself and treats index 1 as an options object.
	 */
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {

		mActivity = this.cordova.getActivity();
		if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
			ModalAppWebviewActivity modalAppWebView = (ModalAppWebviewActivity) mActivity;
			mAppName = modalAppWebView.getAppName();
		} else {
			AppViewActivity containerView = (AppViewActivity) mActivity;
			mAppName = containerView.getAppName();
		}

		final String path = args.getString(0);
		final String fileName = ((args.length() > 1) ? args.getString(1) : null);

		if ("open".equals(action)) {
			if (path != null) {

				this.cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						String thePath = path;

						// Joins folder and name with exactly one slash, so "docs" or "docs/" with
						// "a.pdf" both give "docs/a.pdf".
						if (fileName != null) {
							if (!thePath.endsWith("/")) {
								thePath = thePath + "/";
							}
							thePath = thePath + fileName;
						}
						if (openFileInViewer(thePath)) {
							callbackContext.success();
						} else {
							callbackContext.error("File viewer error: no viewer found.");
						}
					}
				});
			} else {
				callbackContext.error("File viewer error: incomplete path.");
			}
			return true;
		} else if ("openDirect".equals(action)) {
			if (path != null) {
				this.cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						if (openFileInViewer(path)) {
							callbackContext.success();
						} else {
							callbackContext.error("File viewer error: no viewer found.");
						}
					}
				});
			} else {

				callbackContext.error("File viewer error: no path specified.");
			}
			return true;
		} else if ("share".equals(action)) {
			if (path != null) {
				this.cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						if (shareFile(path)) {
							callbackContext.success();
						} else {
							callbackContext.error("File share error");
						}
					}
				});
			} else {

				callbackContext.error("File share error: no path specified.");
			}
			return true;
		} else if ("list".equals(action)) {
			if (path != null) {
				this.cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						JSONArray listing = getDirectoryListing(path);
						if (listing != null) {
							callbackContext.success(listing);
						} else {
							callbackContext.error("Directory listing error.");
						}
					}
				});
			} else {
				callbackContext.error("Directory listing error: no path specified.");
			}
			return true;
		} else if ("filePathToData".equals(action)) {
			if (path != null) {
				this.cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						// If URL decoding fails, the path stays "", which never exists, so the
						// call ends with the read error below.
						String thePath = "";
						try {
							thePath = URLDecoder.decode(path, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							DebugLog.d(TAG, e.getLocalizedMessage());
						}
						if (thePath.contains("content://")) {
							thePath = thePath.replace("content://", "");
							String[] pathItems = thePath.split(":");
							thePath = AWContainerApp.Application.getFilesDir().toString() + "/"
									+ FileManager.getDocProviderRoot() + "/" + pathItems[1];
						}
						File theFile = new File(thePath);
						// Besides existing and being readable, the file must lie under one of the
						// roots that isReadableLocation accepts.
						if (theFile.exists() && theFile.canRead() && isReadableLocation(theFile)) {
							// The length is cast to int and the whole file is read into one buffer
							// with a single read call before encoding.
							int size = (int) theFile.length();
							byte[] bytes = new byte[size];
							try {
								BufferedInputStream buf = new BufferedInputStream(new FileInputStream(theFile));
								try {
									buf.read(bytes, 0, bytes.length);
								} finally {
									buf.close();
								}
								// NO_WRAP keeps the Base64 text on one line. The result object
								// carries the name without extension, the extension, the MIME type
								// (possibly null), the size and the data.
								byte[] output = Base64.encode(bytes, Base64.NO_WRAP);
								String data = new String(output);
								String filename = filenameWithoutExtenion(theFile.getName());
								String extension = MimeTypeMap.getFileExtensionFromUrl(theFile.getPath());
								String mimetype = null;
								if (extension != null) {
									mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
								}
								try {
									JSONObject theFileObject = new JSONObject();
									theFileObject.put("filename", filename);
									theFileObject.put("extension", extension);
									theFileObject.put("mimetype", mimetype);
									theFileObject.put("filesize", size);
									theFileObject.put("data", data);
									callbackContext.success(theFileObject);
								} catch (JSONException ex) {
									callbackContext.error("Could not create file object : " + ex.getLocalizedMessage());
								}
							} catch (FileNotFoundException ex) {
								DebugLog.e(TAG, ex.getLocalizedMessage());
								callbackContext.error("File to Base64 failed : " + ex.getLocalizedMessage());
							} catch (IOException ex) {
								DebugLog.e(TAG, ex.getLocalizedMessage());
								callbackContext.error("File to Base64  failed : " + ex.getLocalizedMessage());
							}
						} else {
							callbackContext.error("File to Base64 failed. Unable to read file.");
						}
					}
				});
			} else {
				callbackContext.error("File to Base64 Failed: no path specified.");
			}
			return true;
		} else if ("quickLook".equals(action)) {
			if (path != null) {
				this.cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						quickLook(mActivity, callbackContext, args, mAppName);
					}
				});
			} else {
				callbackContext.error("File viewer error: no path specified.");
			}
			return true;
		}
		return false;
	}

	/**
	 * Paths are taken relative to the app data folder, adding a slash only when the argument lacks
	 * one, so "sub" and "/sub" both give base + "/sub". A folder lists one object per child. A
	 * plain file gives a single "file" entry. A missing path returns null, which the caller
	 * reports as an error. A JSONException leaves whatever entries were already added.
	 */
	private JSONArray getDirectoryListing(String folderPath) {
		JSONArray resultsArray = null;
		if (folderPath != null) {

			String baseLocation = AWContainerApp.mFileManager.getAppDataFolderPath(mAppName);
			String filePath = baseLocation;
			if (folderPath.startsWith("/")) {
				filePath = filePath + folderPath;
			} else {
				filePath = filePath + "/" + folderPath;
			}
			File folder = new File(filePath);
			try {
				resultsArray = new JSONArray();
				if (folder.isDirectory()) {
					File[] listOfFiles = folder.listFiles();
					for (File theFile : listOfFiles) {
						JSONObject theObject = new JSONObject();
						theObject.put("filename", theFile.getName());
						theObject.put("filesize", theFile.length());
						theObject.put("lastmodified", theFile.lastModified());
						theObject.put("type", (theFile.isDirectory()) ? "folder" : "file");
						resultsArray.put(theObject);
					}
				} else if (folder.exists()) {
					JSONObject theObject = new JSONObject();
					theObject.put("filename", folder.getName());
					theObject.put("filesize", folder.length());
					theObject.put("lastmodified", folder.lastModified());
					theObject.put("type", "file");
					resultsArray.put(theObject);
				} else {
					resultsArray = null;
				}
			} catch (JSONException e) {
				DebugLog.d(TAG, "listing directory", e);
			}
		}
		return resultsArray;
	}

	private boolean openFileInViewer(String filePath) {
		return openFileWithAction(Intent.ACTION_VIEW, filePath);
	}

	private boolean shareFile(String filePath) {
		return openFileWithAction(Intent.ACTION_SEND, filePath);
	}

	private boolean openFileWithAction(String action, String filePath) {
		// find the selected file
		String downloadLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
				.getPath();
		String baseLocation = AWContainerApp.mFileManager.getAppDataFolderPath(mAppName);

		if (!filePath.contains(baseLocation) && !filePath.contains(downloadLocation)) {
			filePath = baseLocation + "/" + filePath;
		}

		if (filePath.startsWith("file:///")) {
			filePath = filePath.replace("file://", "");
		}

		File testFile = new File(decode(filePath));
		boolean result = false;
		if (testFile.exists() && testFile.canRead()) {
			// The file is exposed through the app's FileProvider, whose authority is the
			// application id plus ".fileprovider", so other apps get a content Uri instead of a
			// raw path.
			Uri selectedUri = FileProvider.getUriForFile(mActivity,
					AWContainerApp.appConfig.getApplicationId() + ".fileprovider", testFile);
			String extension = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
			String mimetype = extensionToMimeType(extension);
			Intent intent = null;
			if (Intent.ACTION_SEND.equals(action)) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType(mimetype);
				intent.putExtra(Intent.EXTRA_STREAM, selectedUri);

			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(selectedUri, mimetype);

			}

			// Asking the package manager first avoids starting an intent no app can handle; the
			// share intent is wrapped in a chooser.
			if (mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
					.size() > 0) {
				result = true;
				if (Intent.ACTION_SEND.equals(action)) {

					Resources resources = mActivity.getResources();

					mActivity.startActivity(Intent.createChooser(intent, resources.getString(R.string.finder_share_file)));
				} else {
					mActivity.startActivity(intent);
				}
			} else {
				// This method runs on a pool thread, so the no-viewer dialog is posted to the UI
				// thread through whichever activity type hosts the page.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Resources resources = mActivity.getResources();
						if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
							ModalAppWebviewActivity modalAppWebView = (ModalAppWebviewActivity) mActivity;
							modalAppWebView.postErrorDialog(
									resources.getString(R.string.no_app_to_view_document_body),
									resources.getString(R.string.no_app_to_view_document_ok_button),
									resources.getString(R.string.no_app_to_view_document_title));
						} else {
							AppViewActivity containerView = (AppViewActivity) mActivity;
							containerView.postErrorDialog(
									resources.getString(R.string.no_app_to_view_document_body),
									resources.getString(R.string.no_app_to_view_document_ok_button),
									resources.getString(R.string.no_app_to_view_document_title));
						}
					}
				});
			}
		}
		return result;
	}

	/**
	 * Returns "" for null input or a decoding failure, and URLDecoder also turns '+' into a space.
	 */
	private String decode(final String pValue) {
		String toReturn = "";
		if (pValue != null) {
			try {
				toReturn = URLDecoder.decode(pValue, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				DebugLog.d("AWSecureStorage", e.getMessage());
			}
		}
		return toReturn;
	}

	/**
	 * Both sides are canonicalised, which resolves ".." and symbolic links, and get a trailing
	 * slash before the prefix test. So "/data/app1/x" matches the root "/data/app1" but not
	 * "/data/app10". The root itself also matches, which is how the single scanned.pdf entry
	 * admits exactly that file. Null roots are skipped, and an IOException counts as not readable.
	 */
	private boolean isReadableLocation(File file) {
		try {
			String canonical = file.getCanonicalPath() + "/";
			String[] roots = { AWContainerApp.mFileManager.getAppDataFolderPath(mAppName),
					FileController.getDocumentsDirectory().getPath(),
					new File(AWContainerApp.Application.getFilesDir(), "scanned.pdf").getPath() };
			for (String root : roots) {
				if (root != null && canonical.startsWith(new File(root).getCanonicalPath() + "/")) {
					return true;
				}
			}
		} catch (IOException e) {
			DebugLog.d(TAG, e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Only the last dot counts: "report.v2.pdf" gives "report.v2", ".profile" gives "", and
	 * "README" is unchanged.
	 */
	private String filenameWithoutExtenion(String fullName) {
		String fileName = fullName;
		int posOfExtensionStart = fileName.lastIndexOf(".");
		if (posOfExtensionStart != -1) {
			fileName = fullName.substring(0, posOfExtensionStart);
		}
		return fileName;
	}

	/**
	 * args holds the name or URL (0), an optional options object whose "headers" become request
	 * headers (1), and an optional flag choosing the shared access folder over the app's own
	 * storage (2). Names starting with "http" in any case are downloaded into that folder and
	 * opened afterwards. Other names are opened from it directly. Below API 21 it reports an error
	 * but still returns true.
	 */
	private boolean quickLook(final Activity activity, final CallbackContext callbackContext, final JSONArray args,
			String appName) {
		if (Build.VERSION.SDK_INT < 21) {
			callbackResult(callbackContext, false, "Feature requires Android 5 or above");
			return true;
		}

		try {
			String filename = args.getString(0);
			JSONObject headersObj = null;
			if (args.length() > 1) {
				JSONObject optionsObj = args.getJSONObject(1);
				headersObj = optionsObj.optJSONObject("headers");
			}

			if (headersObj == null) {
				headersObj = new JSONObject();
			}

			boolean isSecure = false;
			if (args.length() > 2) {
				isSecure = args.getBoolean(2);
			}

			String downloadPath = null;
			if (isSecure) {
				downloadPath = CommonAccess.getSharedAccessLocation();
			} else {
				downloadPath = CommonAccess.getFileStorageLocationForApp(appName);
			}

			if (filename.toLowerCase().startsWith("http")) {
				final String filenameDownload = filename;
				final String destination = downloadPath + "/" + getFilenameFromPath(filenameDownload);
				downloadFile(filename, destination, headersObj, new IDownloadCallback() {

					@Override
					public void downloadComplete(boolean success) {
						if (success) {

							boolean opened = openQuickLookView(activity, destination);
							callbackResult(callbackContext, opened, opened ? "File opened" : "Could not open file");
						} else {
							callbackResult(callbackContext, false, "Could not download file");
						}

					}

				});
			} else {
				String localPath = downloadPath + "/" + filename;
				// The PDF viewer does not check that the file is there, so that is checked first.
				boolean opened = (!localPath.toLowerCase().endsWith(".pdf") || new File(localPath).exists())
						&& openQuickLookView(activity, localPath);
				callbackResult(callbackContext, opened, opened ? "File opened" : "Could not open file");
			}

		} catch (JSONException e) {
			DebugLog.d(TAG, e.getLocalizedMessage());
			callbackResult(callbackContext, false, e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	/**
	 * Sends the message as the success text when outcome is true, otherwise as the error text.
	 */
	private void callbackResult(final CallbackContext context, boolean outcome, String message) {
		if (outcome) {
			context.success(message);
		} else {
			context.error(message);
		}
	}

	/**
	 * Names ending in ".pdf" in any case go to the in-app PdfViewerActivity and count as opened at
	 * once. Others depend on openFileInViewer finding the file and a handler.
	 */
	private boolean openQuickLookView(Activity activity, String filename) {
		if (filename.toLowerCase().endsWith(".pdf")) {
			Intent pdfViewerIntent = new Intent(activity, PdfViewerActivity.class);
			pdfViewerIntent.putExtra("document_filename", filename);
			activity.startActivityForResult(pdfViewerIntent, 0);
			return true;
		} else {
			return openFileInViewer(filename);
		}
	}

	/**
	 * The headers object passed in is modified in place when the session headers are added. The
	 * download result is forwarded as a single boolean to the given callback.
	 */
	private void downloadFile(final String urlPath, final String filePath, final JSONObject headerObj,
			final IDownloadCallback callback) {
		File downloadedFile = new File(filePath);

		// The session's headers go to the gateway server only.
		if (new ServerController().isServerUrl(urlPath)) {
			AWContainerApp.mSessionController.addStandardHeaders(headerObj);
		}

		mDownloadTask = new HttpDownloadTask(urlPath, downloadedFile, headerObj);

		mDownloadTask.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback() {
			@Override
			public void onComplete(HttpDownloadTask.HttpDownloadResult result) {
				callback.downloadComplete(result.success);
			}
		});

		mDownloadTask.executeTask(urlPath, filePath, AWContainerApp.mSessionController.getOtagToken(), null);

	}

	private String getFilenameFromPath(String filename) {
		File locatedFile = new File(filename);
		return locatedFile.getName();
	}

	/**
	 * The extension is lowercased before lookup, so "PDF" resolves like "pdf". "msg" gets a fixed
	 * Outlook type when the platform map has none. Otherwise the result can be null.
	 */
	public String extensionToMimeType(String extension) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		if (null == mimeType) {
			if ("msg".equals(extension.toLowerCase())) {
				mimeType = "application/vnd.ms-outlook"; // Outlook message files
			}
		}
		return mimeType;
	}

	/**
	 * Reduces the download result to success or failure for quickLook's continuation.
	 */
	private interface IDownloadCallback {
		void downloadComplete(boolean success);
	}
}
