// Stand-in for android-upload-service's OkHttp stack (see UploadService): OkHttp is not on this
// build's class path, so connections are opened with HttpURLConnection.
package net.gotev.uploadservice.okhttp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttpStack {
    private static final int TIMEOUT_MS = 15000;

    public OkHttpStack() {
    }

    public HttpURLConnection createConnection(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        return connection;
    }
}
