// Stand-in for android-upload-service's ServerResponse (see UploadService): the server's answer.
package net.gotev.uploadservice;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;

/**
 * Holds status code, body bytes and headers, decoding body text as UTF-8.
 */
public final class ServerResponse {
    private final int httpCode;
    private final byte[] body;
    private final LinkedHashMap<String, String> headers;

    ServerResponse(int httpCode, byte[] body, LinkedHashMap<String, String> headers) {
        this.httpCode = httpCode;
        this.body = body;
        this.headers = headers;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBodyAsString() {
        return new String(body, Charset.forName("UTF-8"));
    }

    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }
}
