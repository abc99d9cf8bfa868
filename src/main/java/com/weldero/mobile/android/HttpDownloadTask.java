package com.weldero.mobile.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class implements AsyncTask to download the file specified by the url,
 *  write it to the destination, and calculate the MD5 Checksum of the downloaded file.
 */
public class HttpDownloadTask extends AsyncTask<String, Integer, HttpDownloadTask.HttpDownloadResult> {
    /**
     * Buffer is 16 KB; timeouts are in milliseconds (10 s read, 15 s connect).
     */
    private static final String TAG = "HttpDownloadTask";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    private static final int READ_BUF_SIZE = 16384;
    private static final int READ_TIMEOUT = 10*1000;
    private static final int CONNECT_TIMEOUT = 15*1000;
    private String mUrl = null;
    private File mDestination = null;
    private HttpDownloadProgressCallback mProgressCallback = null;
    private HttpDownloadCompleteCallback mCompleteCallback = null;

    private JSONObject mHeaders = null;

    /**
     * Simple class to encapsulate a Download result
     */
    public static class HttpDownloadResult {
        public HttpDownloadResult(){};
        public boolean success = false;
        public int bytesDownloaded = -1;
        public String checksum = null;
        public String errorString = null;
        public int responseCode = -1;
        public Map<String, List<String>> responseHeaders = null;
    }

    public void setHeaders(JSONObject headers) {
       mHeaders = headers;
    }

    /**
     * Set the url
     * @param url
     */
    public void setURL(String url) {
        mUrl = url;
    }

    /**
     * Set the destination file
     * @param dest
     */
    public void setDestination(File dest) {
        mDestination = dest;
    }

    public JSONObject getHeaders() {
        return mHeaders;
    }

    /**
     * Get the url
     * @return url
     */
    public String getURL() {
       return mUrl;
    }

    /**
     * Get the destination file
     * @return File
     */
    public File getDestination() {
        return mDestination;
    }


    public HttpDownloadTask(String url, File destination, JSONObject headers) {
        super();
        setURL(url);
        setDestination(destination);
        setHeaders(headers);
    }

    /**
     * Runs on the thread pool executor, so several downloads can run in parallel instead of
     * queuing on the default serial executor.
     */
    public void executeTask(String... url) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }


    @Override
    protected HttpDownloadResult doInBackground(String... url) {
        HttpDownloadResult result = new HttpDownloadResult();

        try {
             result = doTheDownload(getURL(), getDestination(), getHeaders());
        }
        catch (IOException e) {
            DebugLog.d(TAG, "File download error:" + e.getMessage());
            result.errorString = e.getMessage();
            e.printStackTrace();
        }

       return result;
    }

    /**
     * Download a file from a server.
     * @param url The file URL
     * @param destination The local file to write the file contents to
     * @return HttpDownloadResult
     * @throws IOException
     */
    public HttpDownloadResult doTheDownload(String url, File destination, JSONObject headers)
            throws IOException {
        // The destination file is opened only on HTTP 200, so another status code leaves an
        // existing file untouched.
        HttpDownloadResult result = new HttpDownloadResult();
        HttpURLConnection urlConnection  = null;
        
        try {
            URL Url = new URL(url);
            if( Url.getProtocol().equals("https") ) {
                HttpsURLConnection urlC = (HttpsURLConnection) Url.openConnection();
                // This applies only to https URLs; a KeyManagementException from it is caught
                // below and returns a result with success false.
                urlC.setSSLSocketFactory(new com.weldero.mobile.android.TLSSocketFactory());
                urlConnection = urlC;
            } else {
                urlConnection = (HttpURLConnection) Url.openConnection();
            }

            // Timeout for reading InputStream
            urlConnection.setReadTimeout(READ_TIMEOUT);
            // Timeout for connection.connect()
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            // For this use request method GET
            urlConnection.setRequestMethod("GET");
            // Set Defaults
            urlConnection.setUseCaches(false);
            // Set Current Language
            urlConnection.setRequestProperty(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());

            // all headers in request
            try {
                // The catch is outside the loop, so one failing header stops the headers after it
                // from being set.
                Iterator it = headers.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = headers.getString(key);
                    urlConnection.setRequestProperty(key, value);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
            // Open communications link (network traffic occurs here).
            urlConnection.setDoInput(true);

            // Connect
            urlConnection.connect();

            result.responseCode = urlConnection.getResponseCode();
            if (result.responseCode != HttpURLConnection.HTTP_OK) {
                result.errorString ="Http download request failed with response code: " + result.responseCode;
            } else {
                // Get the length
                int responseLength = urlConnection.getContentLength();
                // read the output from the server and calculate the checksum
                int bytesRead = 0;
                int cumulativeTotal = 0;
                byte [] digest = null;

                MessageDigest md = MessageDigest.getInstance("MD5");

                try (InputStream is = urlConnection.getInputStream();
                     DigestInputStream dis = new DigestInputStream(is, md);
                     OutputStream output = new FileOutputStream(destination)) {
                    byte[] buff = new byte[READ_BUF_SIZE];
                    while((bytesRead= dis.read(buff)) >= 0){
                        cumulativeTotal += bytesRead;
                        if (responseLength > 0) {
                            // if length is set, publish progress
                            publishProgress(cumulativeTotal, responseLength);
                        }
                        output.write(buff, 0, bytesRead);
                    }
                }

                // Every byte read passed through the DigestInputStream, so the hash covers exactly
                // the bytes written.
                digest = md.digest();

                result.success = true;
                result.bytesDownloaded = cumulativeTotal;
                //Convert digest byte array to hexadecimal string value
                String checksumString = String.format("%032X",new BigInteger(1,digest));
                result.checksum = checksumString;
                result.responseHeaders = urlConnection.getHeaderFields();
            }
        }
        catch (NoSuchAlgorithmException e) {
            DebugLog.d(TAG, "Failed to close download", e);
            result.errorString = e.toString();
        }
        catch (KeyManagementException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.errorString = e.toString();
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

        /**
         * Runs on the main thread; with no callback set the result is dropped.
         */
        @Override
        protected void onPostExecute(HttpDownloadResult result){
            if (mCompleteCallback != null) {
                mCompleteCallback.onComplete(result);
            }
        }

        /**
         * progress[0] is bytes read so far and progress[1] is the Content-Length.
         */
        protected void onProgressUpdate(Integer... progress){
            if (mProgressCallback != null) {
                mProgressCallback.onProgressUpdate(progress[0], progress[1]);
            }
        }


        /**
         * Set a progress callback handler using HttpDownloadProgressCallback.
         * @param handler
         */
        public void setProgressCallback(HttpDownloadProgressCallback handler) {
            mProgressCallback = handler;
        }

        /**
         * Set a download complete callback handler using HttpDownloadCompleteCallback.
         * @param handler
         */
        public void setCompleteCallback(HttpDownloadCompleteCallback handler) {
            mCompleteCallback = handler;
        }

        /**
         * interface to handle the progress updates from the download
         */
        public interface HttpDownloadProgressCallback {
            /**
             *  onProgressUpdate callback
             * @param progress bytes downloaded
             * @param total  number of bytes to download
             */
            void onProgressUpdate(int progress, int total);
        }

        /**
         * interface to handle download complete callbacks
         */
        public interface HttpDownloadCompleteCallback {
            /**
             * onComplete callback
             * @param result
             */
            void onComplete(HttpDownloadResult result);
        }
}
