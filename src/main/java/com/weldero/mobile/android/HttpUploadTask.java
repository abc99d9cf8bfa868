/*
 * Uploads one file as a multipart POST through the gotev upload service and reports the outcome to
 * an optional callback. The constructor stores the source file, destination URL, file field name,
 * form fields and headers. execute sets the service's namespace and HTTP stack, builds the request
 * with every header and form field, attaches the file and starts the upload. The service then
 * calls the delegate, whose error and completion handlers turn the server response into status,
 * body, message and headers for the callback, while progress and cancellation report nothing.
 * Failures while building the request are reported to the callback directly.
 */
package com.weldero.mobile.android;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import org.json.JSONObject;

public class HttpUploadTask {

    private static final String TAG = "HttpUploadTask";
    private static final String HTTP_POST = "POST";

    public interface HttpUploadTaskCallback {
        /**
         * success is true only when status is exactly "200"; status is null when there is no
         * server response, and headers is never null.
         */
        public void onComplete(boolean success, String status, String data, String errorMessage, JSONObject headers);
    }

    private File mSource;
    private String mDestination;
    private String mFileParamName;
    private JSONObject mFormData;
    private JSONObject mHeaders;

    /**
     * Read through getCallback when each event fires, so a callback set after execute still
     * receives later results.
     */
    private HttpUploadTaskCallback mCallback = null;

    public HttpUploadTask(File source, String destination, String fileParamName, JSONObject formData, JSONObject headers) {
        setSource(source);
        setDestination(destination);
        setFileParamName(fileParamName);
        setFormData(formData);
        setHeaders(headers);
    }

    public void setSource(File file) {
        mSource = file;
    }

    public void setDestination(String url) {
        mDestination = url;
    }

    public void setFileParamName(String fileParamName) {
        mFileParamName = fileParamName;
    }

    public void setFormData(JSONObject formData) {
        mFormData = formData;
    }

    public void setHeaders(JSONObject headers) {

        mHeaders = headers;
    }

    public void setCallback(HttpUploadTaskCallback callback) {

        mCallback = callback;
    }

    public File getSource() {
        return mSource;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getFileParamName() {
        return mFileParamName;
    }

    public JSONObject getFormData() {
        return mFormData;
    }

    public JSONObject getHeaders() {
        return mHeaders;
    }

    public HttpUploadTaskCallback getCallback() {
        return mCallback;
    }

    public void execute(Context context) {
        // The upload service gets the application id as its namespace before each upload.
        UploadService.NAMESPACE = AWContainerApp.appConfig.getApplicationId();

        // The OkHttp stack is installed only if no stack is set yet, so an earlier choice is kept.
        if(UploadService.HTTP_STACK==null){
            UploadService.HTTP_STACK=new OkHttpStack();
        }

        try {
            // A fresh random id per call, so repeated calls start separate uploads.
            String uploadId = UUID.randomUUID().toString();

            // POST with up to 2 retries, UTF-8 parameters and fixed-length streaming.
            MultipartUploadRequest req = new MultipartUploadRequest(context, uploadId, getDestination())
                .setMethod(HTTP_POST)
                    .setMaxRetries(2)
                    .setUtf8Charset()
                    .setUsesFixedLengthStreamingMode(true)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {

                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {

                            HttpUploadTaskCallback callback = getCallback();

                            if (callback != null) {
                                // Without a server response the status and body are null and the
                                // headers empty; a missing exception gives the message
                                // "Exception". A 200 status reported here still yields success
                                // true.
                                String status = serverResponse != null ? String.valueOf(serverResponse.getHttpCode()) : null;
                                JSONObject headers = serverResponse != null ? new JSONObject(serverResponse.getHeaders()) : new JSONObject();
                                String message = exception != null ? exception.getLocalizedMessage() : "Exception";

                                callback.onComplete("200".equals(status), status, serverResponse != null ? serverResponse.getBodyAsString() : null, message, headers);
                            }
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

                            HttpUploadTaskCallback callback = getCallback();

                            if (callback != null) {
                                String status = String.valueOf(serverResponse.getHttpCode());
                                JSONObject headers = new JSONObject(serverResponse.getHeaders());

                                // The error message is null here; a completed upload answered with
                                // 404 gives success false and status "404".
                                callback.onComplete("200".equals(status), status, serverResponse.getBodyAsString(), null, headers);
                            }
                        }

                        // Cancellation never reaches the callback.
                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {

                        }
                });

            // headers and formData must be non-null. Otherwise no upload starts and the failure
            // is reported to the callback.
            JSONObject headers = getHeaders();
            Iterator<String> headerKeys = headers.keys();

            while (headerKeys.hasNext()) {
                String key = (String) headerKeys.next();
                String value = headers.getString(key);

                req.addHeader(key, value);
            }

            JSONObject formData = getFormData();
            Iterator<String> formDataKeys = formData.keys();

            while (formDataKeys.hasNext()) {
                String key = (String) formDataKeys.next();
                String value = formData.getString(key);

                req.addParameter(key, value);
            }

            // The file path and field name form the file part; a null source throws here and ends
            // in the catch.
            req.addFileToUpload(getSource().getPath(), getFileParamName());

            req.startUpload();
        } catch (Exception e) {
            // Failures before startUpload are logged and reported to the callback.
            DebugLog.d(TAG, e.getLocalizedMessage());

            HttpUploadTaskCallback callback = getCallback();

            if (callback != null) {
                String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Exception";
                // Status and body are null because no server response exists at this point.
                callback.onComplete(false, null, null, message, new JSONObject());
            }
        }
    }
}
