/*
 * Hosts a MicroBrowser view as a full-screen activity: it sets the view up from launch intent
 * extras and stored preferences, then reacts to the events the view sends back. Settings live in
 * static fields that all instances share. loadData reads them from preferences once per process,
 * and saveData writes them back after each options-menu toggle. Text entry runs as a round trip:
 * the view asks for input, openMyKeyboard shows an overlay, and setEditValue returns the text to
 * the engine and hides the overlay. Export and import copy XML and log files between app storage
 * and an external directory, and a granted permission request resumes the same copy from
 * onRequestPermissionsResult.
 */
package net.dravonia.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Activity that receives MicroBrowser events, acts as an .xml-only FilenameFilter for
 * export/import checks and supplies app name and description strings.
 */
public class MicroBrowserActivity extends Activity implements MicroBrowserEventsHandler, FilenameFilter, AppInfo {

    /**
     * Current build number, compared with the remote BUILD_NR in DownloadTask and written to
     * preferences by saveData.
     */
    public static final int BUILD_NR = 130;
    /**
     * Turns on the diagnostic logging that is spread through this class.
     */
    public static boolean verbose = false;
    /**
     * Cleared after the first loadData call, so the application-flag dump is logged at most once
     * per process.
     */
    public static boolean showFlags = true;
    /**
     * When false, showAppInfo returns without opening anything.
     */
    public static boolean showAppInfo = true;
    public static boolean showAndroidSettings = false;
    public static final String TAG = "MicroBrowserActivity";
    /**
     * openPlayStore appends the package name to this prefix.
     */
    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";

    // Preferences:
    public static int build_nr = 0;
    /**
     * Boolean intent extra; when true and Target.lastMBUpdParam exists, onCreate restores that
     * target info instead of clearing the cache.
     */
    public static final String X_MB_URL_DONE = "MB_URL_DONE";
    /**
     * Intent extra that carries the view's user-trust decision for SSL certificates to the WebView
     * activities.
     */
    public static final String X_MB_TRUST_CERT     = "MB_TRUST_CERT";
    public static final String X_MB_HTTP_UNAME = "MB_HTTP_UNAME";
    public static final String X_MB_HTTP_UPASS = "MB_HTTP_UPASS";

    /**
     * Static so it outlives a single instance: it is set on the first MAIN_UI event, and any later
     * onCreate in the same process passes the start URL straight away instead of waiting for that
     * event.
     */
    private static boolean startCalled=false;
    /**
     * mIsFullScreen through mFileCounter mirror the stored preferences and are copied into the
     * view in onCreate.
     */
    public static boolean mIsFullScreen = true;
    public static boolean mImmersive = false;
    public static boolean mIsAutoScale = true;
    public static boolean mIsPanZoomEna = true;
    public static boolean mAntiAlias = false;
    public static boolean mUSBEnabled = false;
    public static String mUSBPath = null;
    public static int mFileCounter = 0;
    /**
     * Set at the end of loadData(Context); the instance loadData() checks it so preferences are
     * read only once per process.
     */
    public static boolean loadDataDone = false;
    /**
     * onUserLeaveHint returns at once unless this is true.
     */
    public static boolean isHomeScreen = false;
    /**
     * Seconds since the epoch, read from preferences; saveData stores the time of the save under
     * the same key.
     */
    public static long close_time_s = 0;
    /**
     * Intent extra keys that onCreate reads to override settings and supply credentials for this
     * launch.
     */
    public static final String WEB_SERVER_PASSWORD_KEY = "web_server_password";
    public static final String FULLSCREEN_KEY = "fullscreen";
    public static final String HTTP_USER_KEY = "http_user";
    public static final String HTTP_PASSWORD_KEY = "http_password";
    public static final String AUTOSCALE_KEY = "autoscale";
    public static final String STATION_NAME_KEY = "station_name";
    public static final String X_MB_START_URL  = "startURL";

    // SIP config
    public static int mSIP = 1;

    /**
     * Created in onCreate; it stays null when onCreate takes the restart path, which is why the
     * lifecycle methods check it first.
     */
    protected MicroBrowser m_nativeView;

    /**
     * Launch credentials taken from the intent and handed to the view in onCreate.
     */
    private String webServerPassword;
    private String httpUser;
    private String httpPassword;
    /**
     * Parsed start URL; it stays null in lite builds or when the intent has no start URL, and
     * MAIN_UI hands it to the engine.
     */
    private URL c_Url = null;
    /**
     * Set by importFilesFromSDCard when the station file was copied; importFilesFromSDCardDone
     * reads it and clears it.
     */
    private boolean bReloadStations = false;
    /**
     * True when the launcher says the URL has already been handled; onCreate then restores the
     * previous target info and passes the flag to setStartUrlArg.
     */
    boolean bUrlDone = false;
    /**
     * Time of the last back key-down, used by onKeyUp to tell a long press from a short one.
     */
    private long startPressBackButton;

    /**
     * Used as the view's app name and as the name of the external storage directory.
     */
    public String getAppName() {
        return getString(R.string.app_name);
    }
    public String getAppDesc() {
        return getString(R.string.app_desc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super call must come first, including on the restart path below.
        super.onCreate(savedInstanceState);
        if (verbose) {
            Log.v(TAG,"--------------------------------------------");
            Log.e(TAG,"onCreate: " + TAG);
            Log.v(TAG, getPackageName());
            Log.v(TAG, getAppVersionInfo());
        }

        // Check StaticState of MicroBrowser, MicroBrowserActivity static variables are lost when App is killed
        // but activities may still exist and run
        if (MicroBrowser.staticVarInitialized == false) {
            // The static flag is lost when the process is killed while activities survive;
            // continuing would run the view with default statics.
            Log.e(TAG, "!!!!!! Restart MainActivity due to UNINITIALIZED STATE !!!!!!");
            // Call MainActivity, force to clear activities stack
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK removes the stale activities, and finish plus return keep the rest of
            // onCreate from running.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Reset so that a stale flag cannot stop onUserLeaveHint from finishing this instance.
        isUrlJumpToWebView = false;

        // get URL from HMI and station name
        Intent intent = this.getIntent();
        // Lite builds ignore the start URL extra, so c_Url stays null there.
        String urlString = MicroBrowser.isLite ? null : intent.getStringExtra(X_MB_START_URL);
        if (urlString != null) {
            try {
                c_Url = new URL(urlString);
            } catch (MalformedURLException e) {
                // An unparsable URL is reported and the activity is asked to finish.
                Toast.makeText(this, "INTERNAL ERROR: invalid URL.", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        String stationName = intent.getStringExtra(STATION_NAME_KEY);

        if (verbose) {
            Log.d(TAG, "Station name: " + stationName);
            Log.d(TAG, "URL " + c_Url);
        }

        // Create MicroBrowser Native View
        MicroBrowser.useNativeMessageBox(false);
        // Must run before the view is created, because the settings copied into it below come from
        // the statics this call loads.
        loadData();
        m_nativeView = new MicroBrowser(this, null);
        m_nativeView.setAppName(getAppName());
        // The view gets the raw string, which may be null, not the parsed URL.
        m_nativeView.setStation(stationName, urlString);

        // Initialize with resources strings
        m_nativeView.s_loading = getString(R.string.loading);
        m_nativeView.s_error = getString(R.string.error);
        m_nativeView.s_ok = getString(R.string.ok);

        // Read from the intent again; this is the same object as the local intent fetched above.
        bUrlDone = getIntent().getBooleanExtra(X_MB_URL_DONE, false);
        if (bUrlDone && Target.lastMBUpdParam != null) {
            // restore settings and initial page to be displayed
            // to show old page in preview mode
            m_nativeView.mMBP.copyTargetInfo(Target.lastMBUpdParam);
        }else {
            // delete old Cache and Webstorage
            MicroBrowser.clearCacheDir( this, 0);
        }

        // Called with 0 on both branches of the check above.
        m_nativeView.cleanupSince(0);

        // take over exported configuration Parameter
        mIsFullScreen = getIntent().getBooleanExtra(FULLSCREEN_KEY, mIsFullScreen);
        mIsAutoScale = getIntent().getBooleanExtra(AUTOSCALE_KEY, mIsAutoScale);
        webServerPassword = getIntent().getStringExtra(WEB_SERVER_PASSWORD_KEY);
        httpUser = intent.getStringExtra(HTTP_USER_KEY);
        httpPassword  = intent.getStringExtra(HTTP_PASSWORD_KEY);

        // The view needs the credentials before setStartUrlArg so the first request can use them.
        m_nativeView.setCredentials( httpUser, httpPassword);
        m_nativeView.setSbcPassword(webServerPassword, c_Url);

        m_nativeView.setStartUrlArg(urlString, bUrlDone);

        m_nativeView.bIsAutoScale = mIsAutoScale;
        m_nativeView.bAntiAlias = mAntiAlias;
        m_nativeView.bIsPanZoomEna = mIsPanZoomEna;
        // Copies the input and file settings; the USB path is set only when USB is enabled, and
        // setStorageDir runs after it so it sees the final path.
        m_nativeView.mMBP.sip = mSIP;
        m_nativeView.mMBP.fileCounter = mFileCounter;
        MicroBrowser.mUSBPath = mUSBEnabled ? mUSBPath : null;
        m_nativeView.setStorageDir();

        // debug output of Build and Version numbers
        if (verbose) {
            // Build number as read from preferences, which can differ from the BUILD_NR constant.
            Log.v(TAG, "BUILD_NR: " + build_nr + " (Lite)");
            if (urlString != null)
                Log.v(TAG, "startURL: " + urlString);
            Log.v(TAG, Locale.getDefault().getLanguage());
        }

        // Register App name for async Toast message
        MicroBrowser.setAppNames("MicroBrowser-Lite", getAppName());
        // Version name and code are registered statically for the engine; getAppVersionInfo shows
        // the same pair.
        MicroBrowser.setAppVersion("1.7.0.156", 45);

        // before any HistoryItem is added, clear history store in MicroBrowser memory, but not on disk
        MicroBrowser.clearHistory();

        if (verbose) Log.v(TAG, "Immersive: " + mImmersive);
        // Android requires window features to be requested before setContentView, so this line
        // must stay above setMicroBrowserContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setMicroBrowserContentView();

        // Applies only the window fullscreen flags; the immersive system UI flags come later from
        // onWindowFocusChanged.
        if (mIsFullScreen)
            hideSystemUI(true);

        installUiChangeListener();

        // On a later launch in the same process MAIN_UI may not fire again, so the start URL is
        // passed here.
        if (startCalled) {
            MicroBrowser.setStartURL(c_Url != null ? c_Url.toString() : null);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Builds the hidden input overlay: an EditText above a row of OK and Cancel buttons. OK and
     * the IME Done key both return the text through setEditValue, and Cancel returns null, which
     * means the edit was abandoned.
     */
    void createAllMicroBrowserControls() {

        // create a vertical edit box with an OK and a Cancel button
        myEditBoxLayout = new LinearLayout(this);
        myEditBoxLayout.setOrientation(LinearLayout.VERTICAL);
        mEditText = new EditText(this);

        myEditBoxLayout.addView(mEditText);

        LinearLayout rowLayout = new LinearLayout(this);
        Button button = new Button(this);
        button.setText(getText(android.R.string.ok));
        // A minimum width of 150 px keeps both buttons usable when their labels are short.
        button.setMinimumWidth(150);
        button.setTextColor(Color.WHITE);

        rowLayout.addView(button);
        Button button2 = new Button(this);
        button2.setText(getText(android.R.string.cancel));
        button2.setMinimumWidth(150);
        button2.setTextColor(Color.WHITE);

        rowLayout.addView(button2);

        myEditBoxLayout.addView(rowLayout);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guards against a null Editable before converting it; a null text is treated like
                // Cancel.
                if (mEditText.getText() != null)
                    setEditValue(mEditText.getText().toString());
                else
                    setEditValue(null);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setEditValue(null);
            }
        });

        // Makes the keyboard show a Done key, which the listener below treats exactly like OK.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mEditText.getText() != null)
                        setEditValue(mEditText.getText().toString());
                    else
                        setEditValue(null);
                    // Returning true consumes Done; other actions return false so default handling
                    // still runs.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * set Microbrowser View
     */
    protected void setMicroBrowserContentView() {
        // The overlay views are created lazily, only once per instance.
        if (myEditBoxLayout == null)
            createAllMicroBrowserControls();

        setContentView(R.layout.activity_microbrowser);

        LinearLayout layout = this.findViewById(R.id.layout);
        // The overlay is added before the native view inside the layout, and it starts hidden
        // until openMyKeyboard shows it.
        layout.addView(myEditBoxLayout);
        layout.addView(m_nativeView);

        myEditBoxLayout.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Returns early below API 19 or when immersive mode is off. Otherwise it installs a listener
     * that sees the system clear FULLSCREEN, for example after a tap shows the bars, and sets the
     * sticky-immersive flags again so the bars hide.
     */
    public void installUiChangeListener() {
        if (Build.VERSION.SDK_INT < 19)
            return; // not needed for older devices

        if (!mImmersive)
            return;
        // Get root window decor view.

        // Decor view is the parent container view for any other view in the window.
        final View decorView = getWindow().getDecorView();
        // Set system UI change listener.
        // Called when the visibility of system bars change, applying window insets.
        // E.g. tapping the screen in immersive mode the system bars will appear.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int arg0) {
                // bitwise AND to find out if fullscreen is still set in the flags we passed before.
                if ((arg0 & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // Only ever reached on API 19 or later, because of the early return above.
                    if (Build.VERSION.SDK_INT >= 19)
                        // Setting system UI flags to decorView hides the bars again.
                        // Bitwise OR allows to combine fields using flag.
                        decorView.setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        );
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mImmersive)
                hideSystemUI();
        }
    }

    /**
     * Builds the system UI flag mask from the current settings. With both immersive and fullscreen
     * on, all six flags are set; with both off, only the four layout and hide-navigation flags
     * remain.
     */
    private void hideSystemUI() {
        int mUiOptions = 0;
        if (mImmersive)
            mUiOptions = mUiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;    // bars come back via swipe gesture and hide again
        if (mIsFullScreen)
            mUiOptions = mUiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN;    // will hide the topbar w/o overlay
        mUiOptions = mUiOptions | View.SYSTEM_UI_FLAG_LAYOUT_STABLE; // we will get the content area without topbar
        mUiOptions = mUiOptions | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;    // will make room for the navbar (overlay at bottom)
        mUiOptions = mUiOptions | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;    // we will get the content area for bottom and top bar (overlay)
        mUiOptions = mUiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;    // will hide the navbar

        // Setting the decor view's visibility replaces all earlier flags rather than adding to
        // them.
        getWindow().getDecorView().setSystemUiVisibility(mUiOptions);
    }

    /**
     * Copies localized error texts into HttpReq's static strings, so its messages follow the app's
     * string resources.
     */
    public static void loadResourcesData(Context context) {
        HttpReq.errorIs              = context.getText(R.string.error_is).toString();
        HttpReq.errIncorrectLink     = context.getText(R.string.err_incorrect_link).toString();
        HttpReq.errNoConnection      = context.getText(R.string.err_no_connection).toString();
        HttpReq.errNoWebVisu         = context.getText(R.string.err_no_webvisu).toString();
        HttpReq.errWebVisu3NotSupported  = context.getText(R.string.err_webvisu3_not_supported).toString();
        HttpReq.errNoNetwork         = context.getText(R.string.netw_alert).toString();
    }

    /**
     * Reloads every setting from the private "preferences" store into the statics. Each key falls
     * back to the current static value, or to a fixed default, when it is missing.
     */
    public static void loadData(Context context) {
        // load preferences
        // get stored preferences
        if (verbose) Log.v(TAG, "Load data: preferences");
        loadResourcesData(context);
        SharedPreferences settings;
        settings = context.getSharedPreferences("preferences", MODE_PRIVATE);

        // Reset before the read so an absent key yields 0, not a value left over from an earlier
        // call.
        build_nr = 0;
        mUSBPath = context.getString(R.string.usb_path);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A screen counts as small only when both dimensions are under 1000 px: 800x480 is small,
        // 1280x800 is not.
        boolean bSmallScreen = display.getWidth() < 1000 && display.getHeight() < 1000;

        // look for flags (only for debuggable builds)
        int iFlags = context.getApplicationInfo().flags;
        // Logs only for debuggable builds, and only while showFlags is still true.
        if (showFlags && (iFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(TAG, "FLAG_HARDWARE_ACCELERATED is " + ((iFlags & 0x20000000) != 0 ? "enabled" : "disabled"));
            Log.d(TAG, "FLAG_SUPPORTS_SMALL_SCREENS is " + ((iFlags & 0x00000200) != 0 ? "enabled" : "disabled"));
            Log.d(TAG, "FLAG_SUPPORTS_NORMAL_SCREENS is " + ((iFlags & 0x00000400) != 0 ? "enabled" : "disabled"));
            Log.d(TAG, "FLAG_SUPPORTS_LARGE_SCREENS is " + ((iFlags & 0x00000800) != 0 ? "enabled" : "disabled"));
            Log.d(TAG, "FLAG_SUPPORTS_XLARGE_SCREENS is " + ((iFlags & 0x00080000) != 0 ? "enabled" : "disabled"));
            Log.d(TAG, "FLAG_SUPPORTS_SCREEN_DENSITIES is " + ((iFlags & 0x00002000) != 0 ? "enabled" : "disabled"));

            Log.d(TAG, "FLAG_RESIZEABLE_FOR_SCREENS is " + ((iFlags & 0x00001000) != 0 ? "enabled" : "disabled"));
            Log.d(TAG, "FLAG_USES_CLEARTEXT_TRAFFIC is " + ((iFlags & 0x08000000) != 0 ? "enabled" : "disabled"));
            Log.d(TAG, "FLAG_KILL_AFTER_RESTORE is " + ((iFlags & 0x00010000) != 0 ? "enabled" : "disabled"));
            Log.d(TAG, "FLAG_EXTRACT_NATIVE_LIBS is " + ((iFlags & 0x10000000) != 0 ? "enabled" : "disabled"));
        }


        // Ensures the flag dump above runs once per process.
        showFlags = false;

        // Load parameters
        build_nr = settings.getInt("BUILD_NR", build_nr);
        mSIP = settings.getInt("sip", mSIP);

        mAntiAlias = bSmallScreen;
        mIsFullScreen = settings.getBoolean("full_screen", mIsFullScreen);
        mImmersive = settings.getBoolean("immersive", mImmersive);
        mIsAutoScale = settings.getBoolean("auto_scale", mIsAutoScale);
        mIsPanZoomEna = settings.getBoolean("pan_zoom_ena", mIsPanZoomEna);
        mAntiAlias = settings.getBoolean("anti_alias", bSmallScreen);
        mUSBEnabled = settings.getBoolean("usb_host_ena", mUSBEnabled);
        // The view's static USB path is set only when USB hosting is enabled, and null otherwise.
        MicroBrowser.mUSBPath = mUSBEnabled ? mUSBPath : null;
        // The file counter defaults to 0 when it was never saved.
        mFileCounter = settings.getInt("mFileCounter", 0);
        close_time_s = settings.getLong("close_time_s", 0);

        mAntiAlias = false;

        // From now on the instance loadData() skips reading preferences.
        loadDataDone = true;
    }

    /**
     * Leaves the statics alone once they are loaded, so intent overrides made by an earlier
     * instance remain in effect.
     */
    void loadData() {
        if (loadDataDone)
            return;
        loadData(this);
    }

    /**
     * Writes all settings back to preferences. It stores the BUILD_NR constant, so the next load
     * reports the running build.
     */
    public static void saveData(Context context) {

        // save preferences
        if (verbose) Log.v(TAG, "Save data: preferences");
        SharedPreferences settings;
        settings = context.getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("BUILD_NR", BUILD_NR);
        editor.putBoolean("full_screen", mIsFullScreen);
        editor.putBoolean("immersive", mImmersive);
        editor.putBoolean("auto_scale", mIsAutoScale);
        editor.putBoolean("pan_zoom_ena", mIsPanZoomEna);
        editor.putBoolean("anti_alias", mAntiAlias);
        editor.putBoolean("usb_host_ena", mUSBEnabled);
        editor.putInt("mFileCounter", mFileCounter);
        editor.putInt("sip", mSIP);
        // The save time in whole seconds; loadData reads it back into close_time_s.
        editor.putLong("close_time_s", System.currentTimeMillis() / 1000);

        // apply() writes to disk asynchronously and does not report failure.
        editor.apply();
    }

    void saveData() {
        saveData(this);
    }

    /**
     * A null value means the edit was cancelled; either way the engine gets the edit type and name
     * captured when editing started, and then the overlay closes.
     */
    public void setEditValue(String sValue) {
        MicroBrowser.setSipValue(m_nativeView.mMBP.iEditType, m_nativeView.mMBP.sEditName, sValue);
        closeMyKeyboard();
    }

    /**
     * Clears the text so the next edit starts empty, hides the soft keyboard and overlay, and
     * tells the view editing is over.
     */
    public void closeMyKeyboard() {
        mEditText.setText("");

        // hide the text field
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        m_nativeView.setEditing(false);
        myEditBoxLayout.setVisibility(View.GONE);
    }
    /**
     * Both are created by createAllMicroBrowserControls; they stay null until
     * setMicroBrowserContentView has run.
     */
    LinearLayout myEditBoxLayout = null;
    EditText mEditText = null;

    /**
     * Shows the overlay preloaded with the engine's current value. The value must not be null,
     * because equals and trim are called on it.
     */
    public void openMyKeyboard() {
        m_nativeView.setEditing(true);
        myEditBoxLayout.setVisibility(View.VISIBLE);
        mEditText.setText(m_nativeView.mMBP.sEditValue);

        // use only single line
        mEditText.setSingleLine();

        if (m_nativeView.mMBP.sEditValue.equals("http://")) {
            mEditText.setSelection(7); // set cursor position behind http://
        } else if (m_nativeView.mMBP.sEditValue.equals("https://")) {
            mEditText.setSelection(8); // set cursor position behind https://
        } else {
            mEditText.selectAll();
        }

        mEditText.requestFocus();

        String sValue = m_nativeView.mMBP.sEditValue.trim();

        boolean isSignedNumber = false;
        if (sValue.length() > 0 && sValue.charAt(0) == '-' && sValue.length() > 1)
             isSignedNumber = sValue.charAt(1) >= '0' && sValue.charAt(1) <= '9';

        // Password edit types mask the input; values that start with a URL scheme get the URI
        // keyboard, and everything else gets plain text.
        if (m_nativeView.mMBP.iEditType == MicroBrowser.T_PASSWORDPPO || m_nativeView.mMBP.iEditType == MicroBrowser.T_PASSWORDCONTAINER) {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else if (sValue.startsWith("http://") || sValue.startsWith("https://")) {
            // assume URL, use URL as input type
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }
        else {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Waits 50 ms before asking for the keyboard, so the request follows the visibility change
        // and focus request above.
        mEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditText, 0);
            }
        }, 50);

    }

    /**
     * Used as the target of export and the source of import; the directory is named after the app.
     */
    public File getMyExternalStorageDirectory()
    {
        return m_nativeView.getStorageDirectory(getAppName());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The view is null when onCreate restarted MainActivity.
        if (m_nativeView != null) m_nativeView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the long-back flag set in onKeyUp and the WebView-jump flag, so both apply to one
        // departure only.
        MicroBrowser.isLongBackPressed = false;
        isUrlJumpToWebView = false;
        if (m_nativeView != null) m_nativeView.onResume();
    }

    protected void closeTask() {
        MicroBrowser.closeLog();
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (m_nativeView != null) {
            m_nativeView.onPause();
            // Close this Activity
            if (MicroBrowser.useAndroidUI && m_nativeView.wantClose) {
                finish();
            }
        }
        // Runs even when m_nativeView is null.
        closeTask();
    }

    // this is called AFTER the onPause() when the home-button has been pressed.
    @Override
    protected void onUserLeaveHint(){
        super.onUserLeaveHint();
        // Acts only when this app serves as the home screen and the device is not waking up.
        if (!MicroBrowserActivity.isHomeScreen) {
            return;
        }
        if (!MicroBrowser.isWakeUp) {
            Log.d(TAG, "onUserLeaveHint()");
            // The flag set by startWebViewActivity keeps this activity alive when the user leaves
            // for one of this app's WebView activities.
            if (!isUrlJumpToWebView) {
                MicroBrowserActivity.this.finish(); // end MicroBrowserActivity
            }

            // if this app is the homescreen app, keep app as top activity
            ActivityManager taskManager =
                    (ActivityManager)this.getApplicationContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);
            // Brings this task back to the top of the stack.
            taskManager.moveTaskToFront(this.getTaskId(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        if (m_nativeView != null) {
            if (myEditBoxLayout.getVisibility() == android.view.View.VISIBLE) {
                // cancel the running edit
                setEditValue(null);
                return;
            } else if (MicroBrowser.initCode == 0 && m_nativeView.onBackPressed()) {
                if (MicroBrowser.useAndroidUI && m_nativeView.wantClose) {
                    super.onBackPressed();
                    finish();
                }
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            event.startTracking();
            startPressBackButton = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // A hold longer than 550 ms finishes the activity and sets isLongBackPressed. For
            // example, 800 ms finishes and 300 ms is an ordinary back press.
            if (System.currentTimeMillis() - startPressBackButton > 550) {
                this.finish();
                MicroBrowser.isLongBackPressed = true;
            } else
                onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // set while a WebView activity is started from this activity
    private boolean isUrlJumpToWebView = false;

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        int originalScreenLayout = config.screenLayout;
        if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > 3) {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    // Setup the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.pinCodeSettings);
        if (item != null) item.setVisible(false);

        MenuItem item2 = menu.findItem(R.id.navigationBar);
        if (item2 != null) item2.setVisible(false);

        menu.findItem(R.id.autoScale).setChecked(mIsAutoScale);
        menu.findItem(R.id.fullscreen).setChecked(mIsFullScreen);
        // Without an immersive entry in the menu, immersive mode is switched off.
        if (menu.findItem(R.id.immersive) != null) {
            menu.findItem(R.id.immersive).setChecked(mImmersive);
        } else {
            mImmersive = false;
        }
        menu.findItem(R.id.panZoom).setChecked(mIsPanZoomEna);
        // The sip setting is stored as an int, so any non-zero value shows as checked.
        menu.findItem(R.id.sip).setChecked(mSIP != 0);

        MenuItem open = menu.findItem(R.id.antiAlias);
        if (open != null) open.setVisible(false);

        menu.findItem(R.id.checkVersion).setVisible(false);
        MenuItem us_host = menu.findItem(R.id.usb_host);
        if (us_host != null) {
            // USB hosting appears only in non-lite builds, but its check state is always synced.
            us_host.setVisible(!MicroBrowser.isLite);
            us_host.setChecked(mUSBEnabled);
        }

        if("TCI".equals("Lite")) {
            menu.findItem(R.id.showAppInfo).setVisible(false);
            menu.findItem(R.id.checkVersion).setVisible(false);
        } else if ("HSP".equals("Lite")) {
            menu.findItem(R.id.showAppInfo).setVisible(false);
            menu.findItem(R.id.checkVersion).setVisible(false);
        } else if ("janitzab".equals("Lite")) {
            menu.findItem(R.id.showAppInfo).setVisible(false);
            menu.findItem(R.id.checkVersion).setVisible(false);
            menu.findItem(R.id.antiAlias).setVisible(false);
        }

        // Lite builds hide export and import.
        if (MicroBrowser.isLite) {
            menu.findItem(R.id.importApp).setVisible(false);
            menu.findItem(R.id.exportApp).setVisible(false);
        }
        // disable Import function, this function is not allowed for trial app
        if("Trial".equals("Lite")) {
            menu.findItem(R.id.importApp).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.autoScale: {
                item.setChecked(!item.isChecked());
                updateAutoScaleStatus(item.isChecked());
                saveData();
                return true;
            }
            case R.id.fullscreen: {
                item.setChecked(!item.isChecked());
                updateFullscreenStatus(item.isChecked());
                saveData();
                return true;
            }
            case R.id.immersive: {
                item.setChecked(!item.isChecked());
                updateImmersiveMode(item.isChecked());
                saveData();
                return true;
            }
            case R.id.sip: {
                item.setChecked(!item.isChecked());
                // The checked state is stored as 1 or 0 and also handed to the view's parameters.
                mSIP = item.isChecked() ? 1 : 0;
                m_nativeView.mMBP.sip = mSIP;
                saveData();
                return true;
            }
            case R.id.usb_host: {
                item.setChecked(!item.isChecked());
                mUSBEnabled = item.isChecked();
                // The USB path changes first so setStorageDir picks up the new location.
                MicroBrowser.mUSBPath = mUSBEnabled ? mUSBPath : null;
                m_nativeView.setStorageDir();
                saveData();
                return true;
            }
            case R.id.antiAlias: {
                item.setChecked(!item.isChecked());
                mAntiAlias = item.isChecked();
                m_nativeView.bAntiAlias = mAntiAlias;
                saveData();
                return true;
            }
            case R.id.panZoom: {
                item.setChecked(!item.isChecked());
                updatePanZoomStatus(item.isChecked());
                saveData();
                return true;
            }
            case R.id.checkVersion:
                onCheckVersion();
                return true;
            case R.id.showAppInfo:
                showAppInfo();
                return true;
            case R.id.versionInfo:
                Toast.makeText(this, getAppVersionInfo(), Toast.LENGTH_LONG).show();
                return true;
            case R.id.exportApp: {
                onExport();
                return true;
            }
            case R.id.importApp: {
                onImport();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public String getAppVersionInfo() {
        String trial = "";
        String license = "";
        String oemName = "";
        // optionally show OEM data:
        if (MicroBrowser.OEM_NAME != null) {
            oemName = "OEM: " + MicroBrowser.OEM_NAME;
        }
        // The build time is a fixed millisecond value formatted with the device's default time
        // zone.
        String dateTime = DateFormat.format("yyyy-MM-dd HH:mm", new Date(1633596932238L)).toString();
        if ("Trial".equals("Lite")) {
            if (m_nativeView != null && m_nativeView.mMBP != null) {
                trial = (getText(R.string.trial_days_left).toString() + "\n")
                        .replaceFirst("%d", String.valueOf(m_nativeView.mMBP.validityDays));
            }
        } else if ("ub".equals("Lite")) {
            license = " (ub)";
        } else if ("LVL".equals("Lite")) {
            license = " (LVL)";
        }
        return getAppDesc() + license + "\n" + getText(R.string.Version) + ": " + "1.7.0.156" + " (" + 45 + ")"
                + "\n" + "Built: " + dateTime +  "\n(c) 2021 Example Vendor Ltd" + "\n" +
                trial + "\n" + oemName;
    }

    /**
     * Opens the app information web page in whatever browser handles it; when none is installed
     * the exception is only logged.
     */
    public void showAppInfo() {
        if (!showAppInfo)
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/public/MicroBrowser/Android/app.html"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG,""+e);
        }

    }

    /**
     * Turning immersive on also forces fullscreen. Only the window flags change here;
     * hideSystemUI() applies the immersive flags when the window next gains focus.
     */
    private void updateImmersiveMode(boolean immersive) {
        mImmersive = immersive;
        if (mImmersive)
            mIsFullScreen = true;
        hideSystemUI(mIsFullScreen);
    }

    /**
     * Turning fullscreen off also turns immersive off, so on this menu path immersive is never on
     * without fullscreen.
     */
    private void updateFullscreenStatus(boolean fullscreen) {
        mIsFullScreen = fullscreen;
        if (!mIsFullScreen) { // immersive with status bar?
            mImmersive = false;
        }
        hideSystemUI(mIsFullScreen);
    }

    /**
     * Adds one window flag and clears its opposite so they never conflict, then requests a new
     * layout of both the window and the view for the changed content area.
     */
    private void hideSystemUI(boolean hideTopBar) {
        if (hideTopBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else { // show status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().getDecorView().requestLayout();
        if (m_nativeView != null) {
            m_nativeView.requestLayout();
        }
    }

    /**
     * The view is told to reconfigure so the new scale mode takes effect at once.
     */
    private void updateAutoScaleStatus(boolean autoscale) {
        mIsAutoScale = autoscale;
        if (m_nativeView != null) {
            m_nativeView.bIsAutoScale = mIsAutoScale;
            m_nativeView.configChanged();
        }
    }

    /**
     * The view is reconfigured only when pan/zoom is switched off; switching it on just sets the
     * flag.
     */
    private void updatePanZoomStatus(boolean pan_zoom) {
        mIsPanZoomEna = pan_zoom;
        if (m_nativeView != null) {
            m_nativeView.bIsPanZoomEna = mIsPanZoomEna;
            if (!mIsPanZoomEna) {
                m_nativeView.configChanged();
            }
        }
    }

    // This method opens the PlayStore page of this app
    protected void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(PLAY_STORE_URL + getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Installs from the store open the store page; other installs fetch the version file in the
     * background and compare it with BUILD_NR.
     */
    protected void onCheckVersion() {
        if (MicroBrowser.isAppInStore) {
            openPlayStore();
        } else {
            new DownloadTask().execute("http://www.vendor.example/public/MicroBrowser/Android/version-lite.txt");
        }
    }

    /**
     * Fetches the version text on a background thread and reports the result on the UI thread. An
     * exception is kept in a field so onPostExecute can show it.
     */
    class DownloadTask extends AsyncTask<String, Void, String>
    {
        private Exception exception = null;
        HttpReq req;

        /**
         * The body is returned only for HTTP 200; any other status, or an exception, returns null.
         */
        protected String doInBackground(String... url)
        {
            try {
                String s_url = url[0];
                req = new HttpReq(s_url);
                if ( req.loadDataFromUrl() == 200 ) {
                    // The raw bytes are decoded as Cp1252.
                    return new String(req.data, "Cp1252");      // String
                }
            } catch (Exception e) {
                this.exception = e;
            }
            return null;
        }

        /**
         * Expects "BUILD_NR=<n>" on the first line and "VERSION=<text>" on the second. For
         * "BUILD_NR=131" followed by "VERSION=x" with BUILD_NR 130, it shows the new version and
         * opens the download page after 1500 ms; a number at or below 130 shows "no update"; a
         * text without BUILD_NR shows nothing.
         */
        protected void onPostExecute(String myString)
        {
            String errToast;
            try {
                if (exception != null) {
                    errToast = "Error: " + exception + "";
                    Toast.makeText(getApplicationContext(), errToast, Toast.LENGTH_SHORT).show();
                    // Reset so a reused result cannot report the old error again.
                    exception = null;
                } else if (myString != null) {
                    Scanner Myscanner = new Scanner(myString);
                    if (Myscanner.findInLine("BUILD_NR=") != null) { // wenn durch Webaccess data empfangen wurden
                        int buildNr = Myscanner.nextInt();
                        if (buildNr > BUILD_NR) {
                            // Skips the rest of the BUILD_NR line so the scanner starts at the
                            // VERSION line.
                            Myscanner.nextLine();
                            if (Myscanner.findInLine("VERSION=") != null) {
                                String version = Myscanner.nextLine();
                                String message = getText(R.string.update_new_version) + version;
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                downloadNewAppDelayed(1500);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.update_no, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.update_not_found, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Parse errors, such as a non-numeric build number, are only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Posting on the view runs the browser launch on the UI thread after the delay, so the toast
     * shown just before it is seen first.
     */
    public void downloadNewAppDelayed(long lMiliSecondsAfter) {
        try {
            m_nativeView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/public/MicroBrowser/Android/mblite.html"));
                    startActivity(intent);
                }
            }, lMiliSecondsAfter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method starts the WebView activity for the given link
     */
    void startWebViewActivity(String sHref, String sHrefTarget) {
        try {
            // Set before the start so that onUserLeaveHint, triggered by this jump, does not
            // finish the activity.
            isUrlJumpToWebView = true;
            Intent intent = new Intent();
            if ( sHrefTarget == null
                    || sHrefTarget.isEmpty()
                    || sHrefTarget.charAt(0) == '_' ) {
                intent.setComponent(new ComponentName(this, "net.dravonia.app.ui.WebViewActivity"));
                intent.putExtra(STATION_NAME_KEY, ""); // init
                intent.putExtra(X_MB_START_URL, sHref);
                intent.putExtra(X_MB_TRUST_CERT, m_nativeView.target.userTrustSslCertificate());
            } else {
                intent.setComponent(new ComponentName(this, "net.dravonia.app.ui.SingleTopActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra(STATION_NAME_KEY, ""); // init
                intent.putExtra(X_MB_START_URL, sHref);
                intent.putExtra(X_MB_TRUST_CERT, m_nativeView.target.userTrustSslCertificate());
            }
            startActivity(intent);
        } catch (Exception e) {
            // Failures are only logged; the jump flag stays set until the next onResume.
            Log.e(TAG, "Start WebViewActivity failed, " + e.toString());
        }
    }

    // Event handler for Microbrowser events like start URL, init done, edit value etc.
    @Override
    public void onMicroBrowserEvent(int id) {

        switch (id) {
            case MicroBrowser.START_URL_JUMP: // start URL
                m_nativeView.startUrlJump();
                break;
            case MicroBrowser.MAIN_UI: // init done
                // Set start url now (null: the engine's own start page)
                MicroBrowser.setStartURL(c_Url != null ? c_Url.toString() : null);
                // The view is enabled and redrawn only once the engine reports that init is done.
                m_nativeView.setEnabled(true);
                m_nativeView.invalidate();
                // resume Phase
                if (m_nativeView != null)
                    m_nativeView.onResume();
                // Lets later onCreate calls set the start URL without waiting for this event.
                startCalled = true;
                break;
            case MicroBrowser.ON_EXPIRED_APP: // exit
                // Avoids finishing twice when the expiry event comes more than once.
                if(isFinishing()) return; // check if Activity is already finished
                finish();
                showAppInfo();
                break;
            case MicroBrowser.OPEN_MY_KEYBOARD: // edit value
                openMyKeyboard();
                break;
            // Goes through this class's onBackPressed, so an open edit is cancelled and the
            // engine's history is used.
            case MicroBrowser.MB_GO_BACK: // go back in history
                onBackPressed();
                break;
            case MicroBrowser.MB_CLOSE: // back pressed
                // Calls Activity's own back handling directly and skips the override's edit and
                // history handling.
                MicroBrowserActivity.super.onBackPressed();
                break;
            case MicroBrowser.OPEN_OPT_MENU: // open options menu
                 openOptionsMenu();
                break;
            case MicroBrowser.OPEN_CALCULATOR: // launch calculator app
                launchCalculatorApp();
                break;
            case MicroBrowser.START_WEBVIEW: // start WebView
                startWebViewActivity(m_nativeView.mMBP.sHref, m_nativeView.mMBP.sHrefTarget);
                break;
            case MicroBrowser.MB_CONFIG_ERROR: { // error in project
                // Display the Error
                if (isFinishing()) return; // check if Activity is already finished
                // The error code fills the localized message and is then reset to 0 so it is not
                // reported again.
                String errStr = String.format(getString(R.string.error_while_loading_project), m_nativeView.mMBP.lastErrorCode);
                Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_LONG).show();
                m_nativeView.mMBP.lastErrorCode = 0;
                if (MicroBrowser.useAndroidUI) {
                    // Resets the engine's config-error value to "0" before the activity closes in
                    // Android UI mode.
                    MicroBrowser.writeVal(MicroBrowser.T_CONTAINER, "MB_Config_Error", "0");
                    finish();
                }
                break;
            }
            case MicroBrowser.NOTIFY_CLOSE_MB: // close
                if (MicroBrowser.useAndroidUI) {
                    finish();
                }
                break;
            case MicroBrowser.SHOW_STATUS_BAR: // show status bar
                MainActivity.hideStatusBar(this, false);
                if (!mImmersive) {
                    // In immersive mode the status bar sits over the content, so the screen size
                    // is recalculated only outside it.
                    m_nativeView.forceUpdateScreenSize();
                }
                break;
            case MicroBrowser.HIDE_STATUS_BAR: // hide status bar
                MainActivity.hideStatusBar(this, true);
                break;
            default:
                break;
        }
    }

    /**
     * Copy a single file into the destination directory
     *
     * @return true if copy was ok
     */
    protected boolean copyfile(File srFile, File dirDest, String dest)
    {
        if (srFile == null || dirDest == null) return false;
        File outFile = new File(dirDest, dest);
        try (FileInputStream fis = new FileInputStream(srFile);
             FileOutputStream fos = new FileOutputStream(outFile)) {

            byte[] buf = new byte[1024];
            int i = 0;
            while((i = fis.read(buf)) > 0){
                fos.write(buf, 0, i);
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, " Failed to copy File, " + e.getMessage());
        }
        return false;
    }

    /**
     * Copy all files with the given suffix from the source dir into the destination dir
     * @return number of copied files
     */
    public int copyFolder(File srcFilesDir, File dirDest, String destSuffix)
    {
        int res = 0;
        if (srcFilesDir == null || dirDest == null || destSuffix == null) return 0;
        if (srcFilesDir.isDirectory() && dirDest.isDirectory()) {
            try {
                File[] folder_list = srcFilesDir.listFiles();
                if (folder_list == null) return 0;
                int max = folder_list.length;
                for (int i = 0; i < max; i++) {       // check all files, one by one
                    final File srFile = folder_list[i];
                    if (srFile.isFile()) {
                        String filename = srFile.getName();
                        if (filename.endsWith(destSuffix)) {
                            if (verbose) Log.v(TAG, " " + filename); // name
                            if (copyfile(srFile, dirDest, srFile.getName()))
                                res++;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception stops the loop, and files copied before it still count in the
                // result.
                Log.e(TAG, "Failed to export files!");
            }
        }
        return res;
    }

    /**
     * Copy files from the app dirs into the export directory on the sdcard
     * The user is asked for confirmation when files exist in the export directory
     * The method displays a message at the end
     */
    private void onExport()
    {
        if (!checkPermission(REQUEST_WRITE_EXTERNAL_STORAGE))
            return;
        boolean bConfirmOverwrite = true;

        // test if confirm message must be displayed
        if (bConfirmOverwrite) {
            File dirDest = getMyExternalStorageDirectory();

            bConfirmOverwrite = false;
            if (dirDest.exists() && dirDest.isDirectory()) {
                // With this activity as the filter, only .xml names count, so existing log files
                // alone cause no confirmation.
                File[] folder_list = dirDest.listFiles(this);
                bConfirmOverwrite = folder_list != null && folder_list.length > 0;
            }
        }

        if (bConfirmOverwrite) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_export)
                    .setMessage(R.string.confirm_export)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int res = exportFilesOnSDCard(getApplicationContext());
                            exportFilesOnSDCardDone(res);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            int res = exportFilesOnSDCard(getApplicationContext());
            exportFilesOnSDCardDone(res);
        }
    }

    /**
     * Checks if import files are on the sdcard
     * The user is asked for confirmation when files exist
     */
    private void onImport()
    {
        if (!checkPermission(REQUEST_READ_EXTERNAL_STORAGE))
            return;
        boolean bConfirmOverwrite = true;

        // test if confirm message must be displayed
        if (bConfirmOverwrite) {
            File srcFilesDir = getMyExternalStorageDirectory();
            if (srcFilesDir.exists() && srcFilesDir.isDirectory()) {
                File[] folder_list = srcFilesDir.listFiles(this);
                if (folder_list != null) {
                    bConfirmOverwrite = folder_list.length > 0;
                }
                else {
                    bConfirmOverwrite = false;
                    Log.d("Path does not exist: ", srcFilesDir.toString());
                }
            } else {
                bConfirmOverwrite = false;
            }
        }

        if (bConfirmOverwrite) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_import)
                    .setMessage(R.string.confirm_import)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int res = importFilesFromSDCard(getApplicationContext());
                            importFilesFromSDCardDone(res);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            importFilesFromSDCardDone(0);
        }
    }

    /**
     * Copy files from the app files dir and the app cache dir into the export directory on the sdcard
     * @return number of exported files
     */
    protected int exportFilesOnSDCard(Context context)
    {
        if (!checkPermission(REQUEST_WRITE_EXTERNAL_STORAGE))
            return -1;
        int res = 0;
        // no access to log while copying
        MicroBrowser.closeLog();

        File srcFilesDir = context.getFilesDir();
        File dirDest = getMyExternalStorageDirectory();

        if (verbose) Log.v(TAG, "Export source dir: " + srcFilesDir);
        if (verbose) Log.v(TAG, "     to dest. dir: " + dirDest);

        res = copyFolder(srcFilesDir, dirDest, ".xml");

        File srcLogsDir = context.getCacheDir();
        res += copyFolder(srcLogsDir, dirDest, ".log.txt");

        if (verbose) Log.v(TAG, " " + res + " Files exported.");

        return res;
    }

    /**
     * Ignores the -1 permission case; otherwise the first %d becomes the count, so 3 gives "3",
     * followed by the directory.
     */
    protected void exportFilesOnSDCardDone(int res)
    {
        if (res < 0) return;
        String sToast = getText(R.string.export_n_files_into).toString().replaceFirst("%d", String.valueOf(res))
                + "\n " + getMyExternalStorageDirectory();
        Toast.makeText(getApplicationContext(), sToast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 1 when the named file was copied and 0 otherwise, including when the source is
     * missing, since copyfile then fails to open it.
     */
    private int importSingleFile(File srcFilesDir, File dirDest, String filename) {
        int res=0;
        File srFile = new File(srcFilesDir, filename);

        if (copyfile(srFile, dirDest, filename))
            res++;
        return res;
    }
    /**
     * Copy files from the export directory on the sdcard into the app files dir
     * @return number of imported files
     */
    protected int importFilesFromSDCard(Context context)
    {
        if (!checkPermission(REQUEST_READ_EXTERNAL_STORAGE))
            return -1;
        int res = 0;
        File srcFilesDir = getMyExternalStorageDirectory();
        File dirDest = context.getFilesDir();
        if (verbose) Log.v(TAG, "Import source dir: " + srcFilesDir);
        if (verbose) Log.v(TAG, "     to dest. dir: " + dirDest);

        res += importSingleFile(srcFilesDir, dirDest, "uBrowsCo.xml");
        res += importSingleFile(srcFilesDir, dirDest, "uBrowser.xml");
        bReloadStations = false;
        if (importSingleFile(srcFilesDir, dirDest, "MB_STATION.xml")== 1) {
            res++;
            bReloadStations= true;
        }
        if (verbose) Log.v(TAG, " " + res + " Files imported.");

        return res;
    }

    /**
     * Once the station file has been imported, the engine is told to reload its config,
     * MainActivity starts again and this activity finishes.
     */
    protected void importFilesFromSDCardDone(int res)
    {
        if (res < 0) return;
        String sToast = getText(R.string.import_n_files_from).toString().replaceFirst("%d", String.valueOf(res))
                        + "\n " + getMyExternalStorageDirectory();
        Toast.makeText(getApplicationContext(), sToast, Toast.LENGTH_SHORT).show();

        if (bReloadStations) {
            bReloadStations = false;
            MicroBrowser.writeVal(MicroBrowser.T_CONTAINER, "MB_Config_Reload", "1");
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }


    @Override
    public boolean accept(File dir, String file)
    {
        if (file.endsWith(".xml")) {
            return true;
        }
        return false;
    }

    /**
     * Distinct request codes let onRequestPermissionsResult resume the right operation; a value
     * equal to a MicroBrowser request code would create a duplicate switch case and fail to
     * compile.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 112;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 111;

    /**
     * Unknown codes count as granted. When the permission is missing, a request starts and false
     * is returned, so the caller stops and the grant callback takes over.
     */
    public boolean checkPermission(int requestCode)
    {
        String sPermission = null;
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE:
                sPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                sPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }
        if (sPermission != null && ContextCompat.checkSelfPermission(this, sPermission) != PackageManager.PERMISSION_GRANTED) { // request permission if we don't have permission
            // the result arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this, new String[]{sPermission}, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as denied, and only
        // the first result is checked.
        boolean bGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE: {
                if (bGranted) {
                    // Resumes the operation that was waiting for the permission and reports its
                    // count; a denial does nothing.
                    importFilesFromSDCardDone(importFilesFromSDCard(this));
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (bGranted) {
                    exportFilesOnSDCardDone(exportFilesOnSDCard(this));
                }
                break;
            }
            case MicroBrowser.REQ_READ_PERMISSION:
            case MicroBrowser.REQ_WRITE_PERMISSION: {
                // storage permission requests of the MicroBrowser view
                m_nativeView.onRequestPermissionsResult(requestCode, bGranted);
                break;
            }
        }
    }
    /**
     * Tries the calculator category first. The fallback launches the first installed package whose
     * lowercased name contains "calcul" and that has a launcher activity. Only
     * ActivityNotFoundException is caught.
     */
    public void launchCalculatorApp()
    {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
            // NEW_TASK starts the calculator in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            // fall back to the first installed package that looks like a calculator
            try {
                PackageManager pm = getPackageManager();
                List<PackageInfo> packs = pm.getInstalledPackages(0);
                for (PackageInfo pi : packs) {
                    // Package names are lowercased with the default locale before the substring
                    // test.
                    if (pi.packageName.toLowerCase().contains("calcul") == true) {
                        Log.v(TAG, pi.packageName);
                        Intent intent = pm.getLaunchIntentForPackage(pi.packageName);
                        if (intent == null) // no launcher activity
                            continue;
                        startActivity(intent);
                        // Stops after the first launch so only one calculator opens.
                        break;
                    }
                }
            }
            catch(ActivityNotFoundException ex) {
                System.err.println(ex.toString());
            }
        }
    }

}
