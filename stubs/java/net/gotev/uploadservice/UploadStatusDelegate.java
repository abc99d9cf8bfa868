// Stand-in for android-upload-service's UploadStatusDelegate (see UploadService). Called on the
// main looper. onError gets a null serverResponse when no response came, and a null exception
// when the server answered with an error status.
package net.gotev.uploadservice;

import android.content.Context;

public interface UploadStatusDelegate {
    void onProgress(Context context, UploadInfo uploadInfo);

    void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception);

    void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(Context context, UploadInfo uploadInfo);
}
