/*
 * STAND-IN for the native rendering engine "spcmb" (the library behind MicroBrowser's native
 * methods), which cannot be had here. A Robolectric shadow named in robolectric.properties: it
 * renders nothing and only keeps what it is handed, so that the app's own code runs around it.
 * Its licence check (setMBParam) always refuses.
 */
package net.dravonia.app;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MicroBrowser.class)
public class ShadowMicroBrowser extends ShadowView {

    public static final Map<String, String> values = new HashMap<>();
    public static String startUrl;
    public static int startUrlCalls;
    public static String newUrl;
    public static String cacheDir;
    public static String filesDir;
    public static int[] lastTouch;
    public static final List<HttpReq> httpResults = new ArrayList<>();
    public static final List<Integer> httpResultCodes = new ArrayList<>();
    public static int webServerStatus;
    public static int updates;
    public static int renders;
    /** What update() answers: UPD_NONE unless a caller sets another UPD_ code. */
    public static int updateAnswer = MicroBrowser.UPD_NONE;
    /** What getSelectableObjectAt() answers: -1 (no object) unless a caller sets another. */
    public static int objectAt = -1;

    public static void reset() {
        values.clear();
        startUrl = null;
        startUrlCalls = 0;
        newUrl = null;
        cacheDir = filesDir = null;
        lastTouch = null;
        httpResults.clear();
        httpResultCodes.clear();
        webServerStatus = 0;
        updates = renders = 0;
        updateAnswer = MicroBrowser.UPD_NONE;
        objectAt = -1;
    }

    /**
     * Robolectric runs this empty body in place of MicroBrowser's own static initializer, so none
     * of that class's static setup runs in these tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int getColorDepth() {
        return 4;
    }

    @Implementation
    protected static int init(Bitmap bitmap, int w, int h) {
        return MicroBrowser.INIT_OK;
    }

    @Implementation
    protected static int reinit(Bitmap bitmap, int w, int h) {
        return MicroBrowser.INIT_OK;
    }

    /** The licence check: always refused. */
    @Implementation
    protected static int setMBParam(String oemCustomerName, MBUpdParam par) {
        return 0;
    }

    @Implementation
    protected static int update(Bitmap bmp, long samplingRate, MBUpdParam upd) {
        updates++;
        return updateAnswer;
    }

    @Implementation
    protected static void render(Bitmap bmp) {
        renders++;
    }

    @Implementation
    protected static int getSelectableObjectAt(MotionEvent event, int x, int y) {
        return objectAt;
    }

    @Implementation
    protected static int onBackPressed(MBUpdParam upd) {
        return 0;
    }

    @Implementation
    protected static int isLockScreenOn() {
        return 0;
    }

    @Implementation
    protected static void writeVal(int type, String name, String txt) {
        values.put(type + ":" + name, txt);
    }

    @Implementation
    protected static String readVal(int type, String name) {
        return values.get(type + ":" + name);
    }

    @Implementation
    protected static void setSipValue(int type, String name, String val) {
        values.put(type + ":" + name, val);
    }

    @Implementation
    protected static int setStartURL(String url) {
        startUrl = url;
        startUrlCalls++;
        return 0;
    }

    @Implementation
    protected static int setNewURL(String url, MBUpdParam upd) {
        newUrl = url;
        return 0;
    }

    @Implementation
    protected static void setCacheDir(String absolutePath) {
        cacheDir = absolutePath;
    }

    @Implementation
    protected static void setAppFilesDir(String dir) {
        filesDir = dir;
    }

    @Implementation
    protected static void onTouch(int event, int actpointerid, int x, int y) {
        lastTouch = new int[] {event, actpointerid, x, y};
    }

    @Implementation
    protected static int setHttpResult(HttpReq req, Object nativeHttpReq, int resultCode) {
        httpResults.add(req);
        httpResultCodes.add(resultCode);
        return 0;
    }

    @Implementation
    protected static int startWebServer(int port, String ip) {
        webServerStatus = 1;
        return 1;
    }

    @Implementation
    protected static int getWebServerStatus() {
        return webServerStatus;
    }

    @Implementation
    protected static void stopWebServer() {
        webServerStatus = 0;
    }
}
