/*
 * Holds the state of one page exchanged with the engine: target and session data, screen and page
 * sizes, edit and message fields, and flags. copyTargetInfo moves the target and session part from
 * one block to another, and setHttpContext puts the session headers on a connection for HttpReq.
 * HtmlParser and HttpReq write their results back into the block.
 */
package net.dravonia.app;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * The parameter block shared with the engine. Its fields are public: the engine reads and writes
 * them by name.
 */
public class MBUpdParam {

    public boolean isLoading;
    public boolean newHref;
    public boolean newPage;
    public boolean startAct;
    public boolean clearCache;
    public boolean newSetCookies;
    public boolean isProxyAuth;
    /** A new block stands for the engine's own start page. */
    public boolean isFirstConfigPage = true;

    public int screenWidth;
    public int screenHeight;
    public int pageWidth;
    public int pageHeight;
    public int sip;
    public int isWebVisu;
    public int iEditType;
    public int validityDays;
    public int notify_flags;
    public int sta;
    public int ltime_s;
    public int scrollerX;
    public int scrollerY;
    /**
     * Status of the last HttpReq.loadDataFromUrl that was given this block.
     */
    public int httpCode;
    public int fileCounter;
    public int lastErrorCode;
    public int startMode;

    public long ltime_ms;
    public File cacheDir;

    public String sHref;
    public String sHrefTarget;
    public String sRefererUrl;
    /**
     * Set by HtmlParser to the URL of a meta refresh.
     */
    public String location;
    public String sCookie;
    public String sSetCookies;
    public String sHttpUsrName;
    public String sHttpUsrPass;
    public String wwwAuthorization;
    public String proxyAuthorization;
    public String sHttpServer;
    public String sVpiXtraTag;
    /**
     * Set by HtmlParser to the action of a login.cgi form.
     */
    public String auth;
    public String errMessage;
    public String sEditName;
    public String sEditValue;
    public String sMessage;
    public String sMessageBox;
    public String sPage;

    public void updateDisplaySize(Context context) {
        // Fills screenWidth and screenHeight, in pixels, from the default display.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Copies what names the target page and its session.
     */
    public void copyTargetInfo(MBUpdParam from) {
        // Nothing changes when from is null. Only references are copied, so both blocks share the
        // same strings. Sizes, edit and message fields, errors and loading flags keep their
        // values.
        if (from == null)
            return;
        sHref = from.sHref;
        sHrefTarget = from.sHrefTarget;
        sRefererUrl = from.sRefererUrl;
        location = from.location;
        sCookie = from.sCookie;
        sHttpUsrName = from.sHttpUsrName;
        sHttpUsrPass = from.sHttpUsrPass;
        wwwAuthorization = from.wwwAuthorization;
        proxyAuthorization = from.proxyAuthorization;
        isProxyAuth = from.isProxyAuth;
        isWebVisu = from.isWebVisu;
        isFirstConfigPage = from.isFirstConfigPage;
        startMode = from.startMode;
        sHttpServer = from.sHttpServer;
    }

    /**
     * Sets the request headers that this block carries, each only when set.
     */
    public void setHttpContext(HttpURLConnection connection) {
        // A null field sends no header, so a block without session data adds nothing.
        if (sCookie != null)
            connection.setRequestProperty("Cookie", sCookie);
        if (wwwAuthorization != null)
            connection.setRequestProperty("Authorization", wwwAuthorization);
        if (proxyAuthorization != null)
            connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
        if (sRefererUrl != null)
            connection.setRequestProperty("Referer", sRefererUrl);
    }
}
