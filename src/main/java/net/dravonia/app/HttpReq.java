/*
 * Sends one HTTP request over Target.openConnection and keeps the outcome in public fields:
 * status, body bytes and their size, and error text. It is a GET unless setHttpBody gave a body,
 * which turns it into a POST. Headers come from an optional MBUpdParam and from the system cookie
 * store, and Set-Cookie answers go back into that store for the same URL. saveDataIntoFile can
 * afterwards write the body into MicroBrowser's cache directory.
 */
package net.dravonia.app;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request: of the engine (queued in HttpQueue) or of the app. The body of a 2xx answer
 * lands in data.
 */
public class HttpReq {

    public static final String TAG = "HttpReq";

    // Messages, replaced by MicroBrowserActivity.loadResourcesData()
    public static String errorIs = "Error:";
    public static String errIncorrectLink = "Incorrect link.";
    public static String errNoConnection = "No connection to the server.";
    public static String errNoWebVisu = "The page is no web visualization.";
    public static String errWebVisu3NotSupported = "This web visualization type is not supported.";
    public static String errNoNetwork = "No network available.";

    public String url;
    public int mode = Target.MODE_AUTO;
    /**
     * Body of the last 2xx answer, null otherwise; size holds its length.
     */
    public byte[] data;
    public int size;
    public int httpResultCode;
    /**
     * "HTTP <code>" for a non-2xx answer or the exception's text for an I/O failure; null after a
     * success.
     */
    public String mError;
    /** The engine's own handle of this request, handed back with setHttpResult. */
    public Object nativeHttpReq;
    /** Milliseconds to wait before the request is sent. */
    public int delay;

    /**
     * When non-null, loadDataFromUrl sends a POST carrying these bytes.
     */
    private byte[] body;
    private String mimeType;

    public HttpReq(String url) {
        this.url = url;
    }

    public HttpReq(int mode, String url) {
        this.mode = mode;
        this.url = url;
    }

    /**
     * Makes this request a POST of the given body.
     */
    public void setHttpBody(byte[] body, String mimeType) {
        this.body = body;
        this.mimeType = mimeType;
    }

    public int loadDataFromUrl() {
        return loadDataFromUrl(null);
    }

    /**
     * Sends the request with the headers of upd and the cookies kept for the URL.
     *
     * @return the HTTP status, 0 when there was no answer
     */
    public int loadDataFromUrl(MBUpdParam upd) {
        // Every call starts from a clean result, so a failed retry does not keep the data of an
        // earlier success.
        data = null;
        size = 0;
        httpResultCode = 0;
        mError = null;
        HttpURLConnection connection = null;
        try {
            URL httpUrl = new URL(url);
            connection = Target.openConnection(httpUrl);
            connection.setConnectTimeout(Target.CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(Target.CONNECTION_TIMEOUT_MS);
            if (upd != null)
                upd.setHttpContext(connection);
            // The stored cookie is set after upd's headers. When the store has a cookie for this
            // URL, it replaces the Cookie header that came from upd's sCookie.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (mimeType != null)
                    connection.setRequestProperty("Content-Type", mimeType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode sends the request. An IOException from here or any earlier step
            // leaves httpResultCode at 0 and data null.
            httpResultCode = connection.getResponseCode();
            if (upd != null)
                upd.httpCode = httpResultCode;
            // Cookies are stored for every answer, including error codes.
            storeCookies(connection);
            if (httpResultCode >= 200 && httpResultCode < 300) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                // Reads in 4096-byte chunks until the stream ends.
                while ((n = in.read(chunk)) > 0)
                    buffer.write(chunk, 0, n);
                in.close();
                data = buffer.toByteArray();
                size = data.length;
            } else {
                // For example, a 404 leaves data null, size 0 and mError "HTTP 404".
                mError = "HTTP " + httpResultCode;
            }
        } catch (IOException e) {
            mError = e.toString();
            Log.e(TAG, url + ": " + mError);
        } finally {
            // The connection is released on every path, including after an exception.
            if (connection != null)
                connection.disconnect();
        }
        return httpResultCode;
    }

    private void storeCookies(HttpURLConnection connection) {
        // HttpURLConnection lists the status line under a null key, hence the null check; header
        // names are compared without regard to case.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                for (String cookie : header.getValue())
                    cookieManager.setCookie(url, cookie);
            }
        }
    }

    /**
     * Writes the data into the cache directory under the given name.
     */
    public boolean saveDataIntoFile(String name) {
        // False when there is no body or cacheDir is not set yet. Otherwise it writes the first
        // size bytes, which is all of data.
        if (data == null || MicroBrowser.cacheDir == null)
            return false;
        try (FileOutputStream out = new FileOutputStream(new File(MicroBrowser.cacheDir, name))) {
            out.write(data, 0, size);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveDataIntoFile(" + name + "): " + e);
            return false;
        }
    }
}
