// Stand-in for android-upload-service's MultipartUploadRequest (see UploadService): a
// multipart/form-data request (text parameters first, then files) sent on a background thread.
// Failures with no response are retried up to maxRetries times.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.gotev.uploadservice.okhttp.OkHttpStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Setters fill fields that startUpload then reads, and startUpload registers the request in
 * UploadService.RUNNING before running runUpload on a new thread. runUpload calls send once per
 * attempt, and the entry is removed from RUNNING when the attempt loop ends. send first builds the
 * parameter block and each file's part header so it can compute the total byte count, then streams
 * everything, and advance counts the bytes sent. The cancelled flag is checked before each attempt
 * and before each file buffer is written. report passes delegate callbacks to the main looper.
 */
public class MultipartUploadRequest {
    private static final String CRLF = "\r\n";

    private final Context context;
    private final String uploadId;
    private final String serverUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<String[]> parameters = new ArrayList<String[]>();
    private final List<String[]> files = new ArrayList<String[]>(); // {path, paramName}
    private String method = "POST";
    private int maxRetries;
    private Charset charset = Charset.forName("US-ASCII");
    private boolean fixedLength;
    private UploadStatusDelegate delegate;
    volatile boolean cancelled;

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) throws MalformedURLException {
        String protocol = new URL(serverUrl).getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new MalformedURLException("Only http and https are supported: " + serverUrl);
        }
        this.context = context;
        this.uploadId = uploadId;
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setUtf8Charset() {
        charset = Charset.forName("UTF-8");
        return this;
    }

    public MultipartUploadRequest setUsesFixedLengthStreamingMode(boolean fixedLength) {
        this.fixedLength = fixedLength;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[] {name, value});
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("Cannot read " + path);
        }
        files.add(new String[] {path, parameterName});
        return this;
    }

    /** Starts the upload on a background thread and returns its id. */
    public String startUpload() {
        if (files.isEmpty()) {
            throw new IllegalArgumentException("Add at least one file to upload.");
        }
        UploadService.RUNNING.put(uploadId, this);
        // Unlike android-upload-service, whose startUpload hands the request to its UploadService
        // Android service, this stub uploads on a plain thread inside the calling process, so the
        // upload lives only as long as that process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runUpload();
            }
        }, UploadService.NAMESPACE + ".upload." + uploadId).start();
        return uploadId;
    }

    private void runUpload() {
        Exception last = null;
        long[] progress = {0, 0};
        try {
            for (int attempt = 0; attempt <= maxRetries && !cancelled; attempt++) {
                try {
                    ServerResponse response = send(progress);
                    if (response == null) {
                        break; // cancelled while sending
                    }
                    UploadInfo info = new UploadInfo(uploadId, progress[0], progress[1]);
                    int code = response.getHttpCode();
                    report(code >= 200 && code < 400 ? 1 : 2, info, response, null);
                    return;
                } catch (IOException e) {
                    last = e;
                }
            }
            UploadInfo info = new UploadInfo(uploadId, progress[0], progress[1]);
            if (cancelled) {
                report(3, info, null, null);
            } else {
                report(2, info, null, last);
            }
        } finally {
            UploadService.RUNNING.remove(uploadId);
        }
    }

    /** One try; null if cancelled. progress is {sent, total}. */
    private ServerResponse send(long[] progress) throws IOException {
        String boundary = "-------UploadService" + System.nanoTime();
        byte[] boundaryLine = ("--" + boundary + CRLF).getBytes("US-ASCII");
        List<byte[]> fileHeads = new ArrayList<byte[]>();
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        for (String[] p : parameters) {
            params.write(boundaryLine);
            params.write(("Content-Disposition: form-data; name=\"" + p[0] + "\"" + CRLF + CRLF + p[1] + CRLF)
                    .getBytes(charset));
        }
        long total = params.size();
        for (String[] f : files) {
            File file = new File(f[0]);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write(boundaryLine);
            head.write(("Content-Disposition: form-data; name=\"" + f[1] + "\"; filename=\"" + file.getName()
                    + "\"" + CRLF + "Content-Type: " + (type != null ? type : "application/octet-stream")
                    + CRLF + CRLF).getBytes(charset));
            fileHeads.add(head.toByteArray());
            total += head.size() + file.length() + CRLF.length();
        }
        byte[] tail = ("--" + boundary + "--" + CRLF).getBytes("US-ASCII");
        total += tail.length;
        progress[0] = 0;
        progress[1] = total;

        OkHttpStack stack = UploadService.HTTP_STACK != null ? UploadService.HTTP_STACK : new OkHttpStack();
        HttpURLConnection connection = stack.createConnection(method, serverUrl);
        try {
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                connection.setRequestProperty(h.getKey(), h.getValue());
            }
            if (fixedLength) {
                connection.setFixedLengthStreamingMode(total);
            } else {
                connection.setChunkedStreamingMode(0);
            }
            OutputStream out = connection.getOutputStream();
            try {
                write(out, params.toByteArray(), progress);
                byte[] buffer = new byte[8192];
                for (int i = 0; i < files.size(); i++) {
                    write(out, fileHeads.get(i), progress);
                    InputStream in = new FileInputStream(files.get(i)[0]);
                    try {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (cancelled) {
                                return null;
                            }
                            out.write(buffer, 0, n);
                            advance(progress, n);
                        }
                    } finally {
                        in.close();
                    }
                    write(out, CRLF.getBytes("US-ASCII"), progress);
                }
                write(out, tail, progress);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            LinkedHashMap<String, String> responseHeaders = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet()) {
                if (h.getKey() != null) {
                    responseHeaders.put(h.getKey(), android.text.TextUtils.join(",", h.getValue()));
                }
            }
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (body != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = body.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    body.close();
                }
            }
            return new ServerResponse(code, bytes.toByteArray(), responseHeaders);
        } finally {
            connection.disconnect();
        }
    }

    private void write(OutputStream out, byte[] bytes, long[] progress) throws IOException {
        out.write(bytes);
        advance(progress, bytes.length);
    }

    /** Counts sent bytes; reports progress each time the whole percent changes. */
    private void advance(long[] progress, int n) {
        long before = progress[1] > 0 ? progress[0] * 100 / progress[1] : 0;
        progress[0] += n;
        long after = progress[1] > 0 ? progress[0] * 100 / progress[1] : 0;
        if (after != before) {
            report(0, new UploadInfo(uploadId, progress[0], progress[1]), null, null);
        }
    }

    /** what: 0 progress, 1 completed, 2 error, 3 cancelled; on the main looper. */
    private void report(final int what, final UploadInfo info, final ServerResponse response, final Exception error) {
        final UploadStatusDelegate d = delegate;
        if (d == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case 0: d.onProgress(context, info); break;
                    case 1: d.onCompleted(context, info, response); break;
                    case 2: d.onError(context, info, response, error); break;
                    default: d.onCancelled(context, info); break;
                }
            }
        });
    }
}
