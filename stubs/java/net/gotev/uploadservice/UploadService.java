// Stand-in for android-upload-service (net.gotev.uploadservice), written for this project: no
// registry reachable here serves the library. Uploads run on plain background threads (not in an
// Android service) and report to their UploadStatusDelegate on the main looper.
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UploadService {
    /** The app's id; names the upload threads. */
    public static String NAMESPACE = "net.gotev";
    /** Opens the HTTP connections; a new OkHttpStack when left null. */
    public static OkHttpStack HTTP_STACK = null;

    static final Map<String, MultipartUploadRequest> RUNNING = new ConcurrentHashMap<String, MultipartUploadRequest>();

    private UploadService() {
    }

    /** Stops a running upload; its delegate hears onCancelled. */
    public static synchronized void stopUpload(String uploadId) {
        MultipartUploadRequest request = RUNNING.get(uploadId);
        if (request != null) {
            request.cancelled = true;
        }
    }
}
