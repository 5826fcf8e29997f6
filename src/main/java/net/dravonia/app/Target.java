/*
 * Loads a web visualisation start page from a URL on a background thread and, for applet or XML
 * visualisations, downloads the files it names into the app cache directory. startUrlJump starts a
 * LoadingThread, which calls onURLJump, which calls downloadFileFromUrl for the start page and for
 * each referenced file. downloadFileFromUrl follows redirects and keeps cookies in the WebView
 * cookie store. On an HTTP Basic challenge, a VPI tag, an SBC login form or a TLS handshake
 * failure it posts a dialog to the UI thread and returns false. The dialog buttons then set
 * credentials, log in or turn on the certificate bypass, and ask the activity to reload. State
 * passes through the MBUpdParam in mMBP, the c_Url field rewritten on each request, and static
 * fields for the certificate bypass and the last user names.
 */
package net.dravonia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.guardianproject.netcipher.client.TlsOnlySocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.dravonia.app.util.NetworkState;

/**
 * Holds the connection state, the authentication dialog widgets and the loader thread for one
 * target title. Dialogs opened from the loader thread are posted through runOnUiThread. The flags
 * bUIAlertViewVisible and bReloadNewUrl tell the loader not to report completion while a dialog or
 * a reload takes over.
 */
public class Target {

    public static final String TAG = "Target";  // for logging
    public String title;

    public int position;
    /**
     * Credentials from the last OK press in the authentication dialog; onAuthenticating also
     * copies them into mMBP.
     */
    public String sHttpUsrName;
    public String sHttpUsrPass;
    /**
     * Current request URL. It is set before each connection and replaced by the connection's final
     * URL after automatic redirects. The login host key, the VPI base URL, the SBC login URL and
     * the saved SSL decision all read it.
     */
    private URL c_Url;
    private Context context;

    /**
     * Parameter object shared with HttpReq and HtmlParser that collects cookies, headers, redirect
     * locations and error text. downloadFileFromUrl refuses to run while it is null.
     */
    public MBUpdParam mMBP;

    /**
     * Start modes read from mMBP.startMode; with MODE_HTML5, onURLJump stops after the start page
     * instead of downloading applet files.
     */
    public final static int  MODE_AUTO  = 0;
    public final static int  MODE_HTML5 = 1;
    public final static int  MODE_MB    = 2;

    /**
     * Set when an HTML refresh redirect schedules a reload, so that the loader thread returns
     * without calling onUrlJumpDone; the thread clears it again.
     */
    boolean bReloadNewUrl = false;
    /**
     * Set whenever the loader hands control to a dialog (login or certificate warning); the loader
     * clears it and skips onUrlJumpDone, so the dialog's answer decides what happens next.
     */
    boolean bUIAlertViewVisible   = false;
    private boolean isHtmlFile    = false; // set while the start HTML file is loaded
    public String lastConfirmedUrl = null;
    public String htmlTitle        = null;
    /**
     * Reset to 0 at the start of every download and set by openAuthenticationDlg; onAuthenticating
     * aborts the jump for any value other than 10, 11 or 12.
     */
    private int loginType          = 0; // type of the login dialog: 10=HTTP Basic, 11=VPI, 12=SBC
    /**
     * Overwritten from the encoding= parameter of each Basic challenge and reset to ISO-8859-1
     * before parsing the next one.
     */
    private String auth_encoding   = "ISO-8859-1"; // charset for the Basic authentication
    /**
     * Counts how often the default Authenticator handed out credentials; downloadFileFromUrl
     * resets it for every file, so each file gets one attempt before the stored header is dropped.
     */
    private int authCounter        = 0;

    /**
     * Platform defaults captured by the first constructor call, because these fields are static;
     * restoreDefaultSslCertificateValidation puts them back.
     */
    private static HostnameVerifier defaultHostnameVerifier = null;
    private static SSLSocketFactory defaultSslSocketFactory = null;

    // Timeout values:
    public static final int CONNECTION_TIMEOUT_MS = 15000;  // 15 Sec. Expire
    /**
     * cleanupSince removes all cookies when the last change is more than this many seconds old.
     */
    public static final int COOKIES_RESET_TIME_S = 60;  // 60 Sec.

    /**
     * The current LoadingThread; startUrlJump replaces it after marking the old one aborted.
     */
    private Thread thread = null;

    public boolean verbose; // more logging

    /**
     * Built once by getAuthentDlg and reused, so its button listeners always act on the same
     * widget fields below.
     */
    private AlertDialog authentDlg;
    private EditText unameTF  = null; // alert view TEDIT field (user name)
    private EditText upassTF  = null; // alert view TEDIT field
    private CheckBox saveAuthCB  = null; // alert view CHECKBOX field
    private TextView realmTV  = null; // alert view TEXT field (realm)

    /**
     * Static so that the last user names prefill the user field across all Target instances; 102
     * serves Basic logins and 103 serves VPI logins.
     */
    private static String lastAuthUserName = null;
    private static String lastVpiUserName  = null;
    /**
     * Last parameter set started or successfully parsed, readable without a Target reference.
     */
    public static MBUpdParam lastMBUpdParam = null;

    private CookieSyncManager cookieSyncManager;
    private SSLBypass sslBypass;
    /**
     * Read by getHttpURLConnection on every https request to decide whether the certificate bypass
     * is installed or cleared; set by the warning dialog or by readUserPreferenceForSSLBypass.
     */
    protected boolean bypassInvalidSslCertificate = false;

    /**
     * Private preferences file holding the global save-credentials flag and the per-host user and
     * password entries.
     */
    public static String credentialsFile = "credentials.preferences";
    private MyActivity myActivity;

    /**
     *  Handle multiple targets via Thread
     */
    public Target(MyActivity activity, String title){
        // The widgets are created once here and reused by every dialog. The default Authenticator
        // is cleared at the end, so credentials installed for an earlier target are not offered to
        // this one.
        this.title = title;
        this.myActivity = activity;
        this.context = activity.getMyActivity();
        this.verbose = activity.isVerbose();

        realmTV = new TextView(this.context); // realm in AD
        unameTF = new EditText(this.context);
        upassTF = new EditText(this.context);
        saveAuthCB = new CheckBox(this.context);
        sslBypass = new SSLBypass(this.context);

        // setTextAlignment exists only from API 17, hence the version guard; gravity centring
        // alone is used on older versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) //API >= 17
            realmTV.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        realmTV.setGravity(Gravity.CENTER);
        realmTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);

        // Creates or returns the sync manager that setCookie and doSbcLogin use to push cookie
        // changes to storage.
        cookieSyncManager = CookieSyncManager.createInstance(this.context);

        // Filled only while still null, so the snapshot is the platform default rather than a
        // factory installed later.
        if (defaultHostnameVerifier == null)
            defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        if (defaultSslSocketFactory == null)
            defaultSslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();

        Authenticator.setDefault(null);
    }

    /**
     * True from the moment disableSslCertificateValidation builds the accept-all trust manager
     * until restoreDefaultSslCertificateValidation clears it; the flag is static, so every
     * instance sees it.
     */
    public boolean userTrustSslCertificate(){
        return trustAllCerts != null;
    }

    /**
     * @param mbp MBUpdParam
     */
    public void startUrlJump(MBUpdParam mbp) {
        // Records the parameters as both current and last used. A running loader is only marked
        // aborted, not interrupted: it finishes its current request and stops at its next state
        // check. A fresh loader is then started.
        mMBP = mbp;
        lastMBUpdParam = mMBP;
        if (thread != null) {
            abort(); // Abort the old thread
        }
        thread = new LoadingThread();
        thread.start();
    }

    /**
     * Returns true only if the loader was still running. The state change makes the loader return
     * at its next isRunning check without calling onUrlJumpDone.
     */
    public boolean abort() {
        if (thread != null && ((LoadingThread)thread).getLoadingState() == LoadingThread.STATE_RUNNING) {
            ((LoadingThread)thread).setLoadingState(LoadingThread.STATE_ABORT);
            return true;
        }
        return false;
    }

    public void stopLoading() {
        // The activity is told of the abort only when a running load was actually stopped.
        if (abort()) {
            onAbortUrlJump();
        }
    }

    /**
     * These four forward to activity callbacks on the calling thread; onHtmlFileDone and
     * onUrlJumpDone are called from the loader thread, reloadUrl from dialog and UI callbacks.
     */
    private void reloadUrl(){
        myActivity.onReloadUrl();
    }

    private void onAbortUrlJump(){
        myActivity.onUserAbortUrlJump();
    }

    private void onHtmlFileDone(){
        myActivity.onHtmlFileDone();
    }

    private void onUrlJumpDone(int done){
        myActivity.onUrlJumpDone(done);
    }

    public void setUrl(String newUrl) {
        // A malformed URL leaves the previous c_Url in place and only prints the stack trace.
        try {
            c_Url = new URL(newUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public static String getHostname(String newUrl) {
        String hostName = null;
        hostName = Uri.parse(newUrl).getHost();
        int port = Uri.parse(newUrl).getPort();
        if (port != -1 && port != 80 && port != 443)  // known default
            hostName += ":" + Integer.toString(port);
        return hostName;
    }

    public String getHostnameForLogin() {
        String hostName = null;
        if (this.c_Url != null) {
            hostName = this.c_Url.getHost();
            if (hostName != null &&
                    this.c_Url.getPort() != 80 &&
                    this.c_Url.getPort() != -1)  // known default
                hostName += ":" + Integer.toString(this.c_Url.getPort());
            if (this.loginType == 11) { // VPI login
                String path = this.c_Url.getPath(); // like /remote/IP1:port1:IP2:port2/servlet/vpihome
                if (path.startsWith("/remote/")) {
                    int pos = path.indexOf('/', 8);
                    hostName += pos > 0 ? path.substring(0, pos) : path;
                }
            }
        }
        return hostName;
    }

    /**
     * Builds a per-host preference key, e.g. "http_uname" becomes "http_uname@plc:8080"; without a
     * current URL the bare key is used.
     */
    private String getHttpKeyForHost(String key) {
        String hostname = getHostnameForLogin();
        if (hostname != null)
            key += "@" + hostname;
        return key;
    }

    /**
     * AlertDialog for input of user name and password,
     * which are used for the Basic authentication method to establish a connection
     */
    public void openAuthenticationDlg(final int type, final String hostname, final String title) {

        // Does nothing while the activity is finishing, because a dialog cannot be shown for an
        // activity that is going away.
        if (myActivity.isFinishing()) return;

        // The password is always cleared first and is refilled only from stored credentials below.
        upassTF.clearFocus();
        upassTF.setText("");
        // Must be set before getHttpKeyForHost runs, because VPI keys include the /remote/ path
        // segment, and onAuthenticating branches on it.
        this.loginType = type;
        this.realmTV.setText(null!=title ? title : "");
        if (this.context != null) {
            SharedPreferences storeData = this.context.getSharedPreferences(credentialsFile, Context.MODE_PRIVATE);
            // The save flag is global, while the stored credentials are per host.
            this.saveAuthCB.setChecked(storeData.getBoolean("http_save_credentials", false));
            if (this.saveAuthCB.isChecked()) {
                String http_uname = storeData.getString(getHttpKeyForHost("http_uname"), null);
                String http_upass = storeData.getString(getHttpKeyForHost("http_upass"), null);
                if (http_uname != null) this.unameTF.setText(http_uname);
                if (http_upass != null) this.upassTF.setText(http_upass);
                // If nothing is stored for this host, the box is unchecked, so pressing OK saves
                // nothing unless the user checks it again.
                if (http_uname == null && http_upass == null)
                    this.saveAuthCB.setChecked(false);
            }
        }
        // getAuthentDlg also rewrites the message to name the host before showing.
        getAuthentDlg(hostname).show();
    }

    /**
     * Dialog for identification of the user to access a web page
     */
    private AlertDialog getAuthentDlg(final String hostname) {

        // The dialog is built on the first call only. Later calls just change the message, so
        // layout and listener setup must stay inside this block.
        if (this.authentDlg == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

            this.unameTF.setHint(R.string.user);
            this.unameTF.setSingleLine();

            this.saveAuthCB.setText(R.string.http_save_credentials);

            this.upassTF.setHint(R.string.password);
            this.upassTF.setSingleLine();
            // Masks the password input.
            this.upassTF.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            LinearLayout la = new LinearLayout(this.context);
            la.setOrientation(LinearLayout.VERTICAL);
            la.addView(this.realmTV);
            la.addView(this.unameTF);
            la.addView(this.upassTF);
            la.addView(this.saveAuthCB);

            // Not cancellable, so only the two buttons close it: OK passes the trimmed entries to
            // onAuthenticating and Cancel aborts the jump.
            builder.setMessage(R.string.auth_required)
                    .setIcon(R.mipmap.info)
                    .setTitle(this.title)
                    .setCancelable(false)
                    .setView(la)
                    .setPositiveButton(this.context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onAuthenticating(unameTF.getText().toString().trim(), upassTF.getText().toString().trim());
                        }
                    }).setNegativeButton(this.context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            onAbortUrlJump();
                        }
                    });
            this.authentDlg = builder.create();
        }
        // Rebuilt on every call, e.g. the auth_required text followed by " [plc:8080]".
        String sInfo = this.context.getString(R.string.auth_required);
        if (hostname != null)
            sInfo += " [" + hostname + "]";
        this.authentDlg.setMessage(sInfo);
        return this.authentDlg;
    }

    /**
     * Save the username and password for the authentication dialog
     */
    private void onAuthenticating(String username, String password) {
        // Stores the answer both here and in mMBP, so that later requests built from mMBP carry
        // it.
        this.sHttpUsrName = username;
        this.sHttpUsrPass = password;
        if (this.mMBP != null) {
            this.mMBP.sHttpUsrName = username;
            this.mMBP.sHttpUsrPass = password;
        }
        if (this.context != null) {
            // Credentials are written only when the box is checked. Unchecking leaves earlier
            // entries in the file but stores the false flag, so openAuthenticationDlg no longer
            // prefills them. apply writes asynchronously.
            SharedPreferences.Editor storeData = this.context.getSharedPreferences(credentialsFile, Context.MODE_PRIVATE).edit();
            if (this.saveAuthCB.isChecked()) {
                storeData.putString(getHttpKeyForHost("http_uname"), username);
                storeData.putString(getHttpKeyForHost("http_upass"), password);
            }
            storeData.putBoolean("http_save_credentials", this.saveAuthCB.isChecked());
            storeData.apply();
        }
        // Basic: builds the Authorization header and default Authenticator, then asks the activity
        // to reload the page.
        if (this.loginType == 10) { // HTTP Basic authentication

            lastAuthUserName = username;
            setCredentials(username, password);
            reloadUrl();

        } else if (this.loginType == 11) {  // VPI-Login

            if (this.verbose) Log.v(TAG, "VPI-Login, " + this.c_Url);
            lastVpiUserName = username;
            if ((this.c_Url.getProtocol().equalsIgnoreCase("http") ||
                     this.c_Url.getProtocol().equalsIgnoreCase("https")) &&
                    this.c_Url.getPath().startsWith("/remote/")) {
                // /remote/<ip1>:<port1>/servlet/vpilogin?user=<user>&password=<password>
                // or /remote/<ip1>:<port1>:<ip2>:<port2>/servlet/vpilogin?user=<user>&password=<password>
                int pos = this.c_Url.toString().indexOf("/remote/");
                final String sBaseURL = this.c_Url.toString().substring(0, pos);
                if (this.verbose) Log.v(TAG, " BaseURL " + sBaseURL);
                new Thread(new Runnable() {
                    public void run() {
                        // reload whatever the login result is
                        doVpiLoginFromBaseUrl(sBaseURL, username, password);
                        if (!myActivity.isFinishing())
                            myActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    reloadUrl();
                                }
                            });
                    }
                }).start();
            } else {
                // A VPI answer for any other URL shape ends the jump.
                onAbortUrlJump();
            }

        } else if (this.loginType == 12) {  // SBC-Login

            // SBC: posts the password to login.cgi relative to c_Url on a worker thread and then
            // reloads, as for VPI.
            Log.e(TAG, "SBC-Login, " + this.mMBP.auth);
            new Thread(new Runnable() {
                public void run() {
                    doSbcLogin(c_Url, password);
                    if (!myActivity.isFinishing())
                        myActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                reloadUrl();
                            }
                        });
                }
            }).start();

        } else {
            // Any other loginType, including 0 after a reset, ends the jump.
            onAbortUrlJump();
        }
    }

    /**
     * Login for the SBC HTTP authentication method to access a web page
     */
    boolean doSbcLogin(URL baseUrl, String password) {

        try {
            URL loginUrl = new URL(baseUrl, "login.cgi");
            HttpReq httpReq = new HttpReq(MODE_AUTO, loginUrl.toString());
            String httpCharSet = "Cp1252";
            String frmParam = "pwd=" + password.toUpperCase();
            byte[] data = frmParam.getBytes(httpCharSet);
            String mimeType = "application/x-www-form-urlencoded";
            httpReq.setHttpBody(data, mimeType);
            if (httpReq.loadDataFromUrl(this.mMBP) == 200) {
                if (httpReq.data != null) { // Success
                    String response = new String(httpReq.data,httpCharSet);
                    if (!response.contains("login.cgi")) {  // no login page again
                        if (this.verbose) Log.v(TAG, "SBC Login succeed");
                        // Pushes cookie changes to storage before the caller reloads the page.
                        cookieSyncManager.sync();
                        return true;
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            onAbortUrlJump();
        }
        return false;
    }

    /**
     * Login at a Visual Panel Interface (VPI)
     */
    boolean doVpiLoginFromBaseUrl(String baseUrl, String username, String password) {
        try {
            final String vpiLoginFmt = "/servlet/vpilogin?user=%s&password=%s";
            String vpiLoginUrl = baseUrl + String.format(vpiLoginFmt,
                    URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
            HttpReq httpReq = new HttpReq(vpiLoginUrl);

            if (httpReq.loadDataFromUrl(this.mMBP) == 200) {

                String httpCharSet = "utf-8";
                if (httpReq.data != null) { // Success
                    String response = new String(httpReq.data,httpCharSet);
                    if (this.mMBP != null && this.verbose) {
                        Log.v(TAG, "Cookie: " + (this.mMBP.sCookie != null ? "set" : "none"));
                    }
                    if (!response.contains("/login")) { // no login page again
                        if (this.verbose) Log.v(TAG, "VPI: Login succeed");

                        String vpiHomeUrl = baseUrl + "/servlet/vpihome";
                        HttpReq httpReq2 = new HttpReq(vpiHomeUrl);
                        if (httpReq2.loadDataFromUrl(this.mMBP) == 200) {
                            return true;
                        }
                    } else {
                        Log.e(TAG,"VPI: Login failed!");
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            onAbortUrlJump();
        }
        return false;
    }

    /**
     * Loads the stored per-URL choice, so a "yes forever" answer from earlier applies before the
     * first request.
     */
    public void readUserPreferenceForSSLBypass(String url) {
        this.bypassInvalidSslCertificate = this.sslBypass.isBypassForUrlEnabled(url);
    }

    /**
     * Three answers. Yes turns the bypass on for this instance and reloads. "Yes forever" also
     * stores the choice for the current c_Url through SSLBypass. No or back/cancel ends the jump.
     */
    private void showSslCertWarnDlg(int id) {

        if (myActivity.isFinishing()) return;
        new AlertDialog.Builder(context)
                .setMessage(id)
                .setIcon(R.mipmap.info)
                .setTitle(title)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        bypassInvalidSslCertificate = true;
                        reloadUrl();
                    }
                })
                .setNeutralButton(R.string.yes_forever, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        bypassInvalidSslCertificate = true;
                        onSaveDecisionForInvalidSslCertificate();
                        reloadUrl();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        onAbortUrlJump();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                onAbortUrlJump();
            }
        }).create().show();
    }

    /**
     * Called from the loader thread. The flag is set on that thread before downloadFileFromUrl
     * returns, so LoadingThread.run always sees it and skips onUrlJumpDone.
     */
    private void showSSLCertificateWarning() {
        if (myActivity.isFinishing()) return;
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                showSslCertWarnDlg(R.string.confirm_bypass_ssl);
            }
        });
        this.bUIAlertViewVisible = true;
    }

    protected void onSaveDecisionForInvalidSslCertificate() {
        // Keyed by the full string of the URL whose handshake failed, because c_Url is set before
        // each connection attempt.
        this.sslBypass.setBypassForUrl(this.c_Url.toString(), this.bypassInvalidSslCertificate);
    }

    /**
     * Stores the SBC password as a cookie for url, e.g. "abc" becomes "pwd=ABC"; null or empty
     * passwords leave the cookies unchanged.
     */
    void setSbcPassword (String password, URL url) {
        if (null!=password && !password.isEmpty()) {
            password = "pwd=" + password.toUpperCase();
            setCookie(password, url); // set SBC password
        }
    }

    /**
     * Builds a Basic header from "user:password", e.g. "user:pass" becomes "Basic dXNlcjpwYXNz",
     * and stores it as the proxy or WWW authorization according to isProxyAuth from the last
     * 401/407. It also installs a process-wide default Authenticator. Missing mMBP, user or
     * password removes any default Authenticator instead.
     */
    void setCredentials (final String uname, final String password) {
        // HTTP Basic authentication with user name and password

        if (mMBP!=null && uname!=null && password!=null) {
            String sAuth = uname + ":" + password;
            String sAuthorization = null;
            try {
                sAuthorization = Base64.encodeToString(sAuth.getBytes(auth_encoding), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) { // failed to convert (whatever reason)
                e.printStackTrace();
                // Falls back to the platform default charset when the challenge named a charset
                // that is not supported.
                sAuthorization = Base64.encodeToString(sAuth.getBytes(), Base64.DEFAULT);
            }
            // Base64.DEFAULT ends with a line break, which must not end up in the header: a
            // 14-character result ending in "\n" is cut at index 13.
            int idx = sAuthorization.length(); // without trailing line break
            if (sAuthorization.endsWith("\n"))
                idx -= 1;
            if (sAuthorization.endsWith("\r"))
                idx -= 1;

            if (mMBP.isProxyAuth) {
                mMBP.proxyAuthorization = "Basic " + sAuthorization.substring(0, idx);
            } else {
                mMBP.wwwAuthorization = "Basic " + sAuthorization.substring(0, idx);
            }

            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // A second challenge while authCounter is already 1 means the credentials were
                    // rejected. The stored header is cleared, the Authenticator removes itself and
                    // it returns null, so the request fails instead of retrying with the same
                    // credentials.
                    if (authCounter > 0) { // credentials were already rejected once
                        if (mMBP != null) {
                            if (mMBP.isProxyAuth) {
                                mMBP.proxyAuthorization = null;
                            } else {
                                mMBP.wwwAuthorization = null;
                            }
                        }
                        Authenticator.setDefault(null);
                        return null;
                    }
                    authCounter++;
                    return new PasswordAuthentication(uname, password.toCharArray());
                }
            });
        } else
            Authenticator.setDefault(null);
    }

    /**
     * HTTP keep-alive is switched off process-wide below API 8 (Froyo).
     */
    private void disableConnectionReuseIfNecessary() {
        // no HTTP keep-alive on old Android versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Set together by disableSslCertificateValidation and cleared together by
     * restoreDefaultSslCertificateValidation; as statics they are shared by every instance.
     */
    private static TrustManager[] trustAllCerts;
    private static HostnameVerifier hostnameVerifier;
    private static SSLSocketFactory trustAllSocketFactory;
    private static String trustedHost; // the host whose invalid certificate the user accepted

    /**
     * Every call moves trustedHost to this URL's host, but the factory and verifier are built only
     * once, so the bypass applies to one host at a time. Accepting host A and then host B makes
     * A's connections use the default checks again.
     */
    private void disableSslCertificateValidation(URL url) {
        try {
            trustedHost = getHostname(url.toString());
            if (hostnameVerifier != null)
                return;
            Log.w(TAG, "Disable SSL Certificate Validation");
            // Create a trust manager that does not validate certificate chains
            trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        }
                    }
            };

            // Install the all-trusting trust manager
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new SecureRandom());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // The wrapper is caught by the outer handler, which only prints it;
                // trustAllSocketFactory and hostnameVerifier then stay null, so openConnection
                // keeps the default checks.
                throw new IllegalArgumentException(e);
            }
            // TLS only, no SSLv3
            final SSLSocketFactory noSSLv3Factory = new TlsOnlySocketFactory(sc.getSocketFactory(), false);
            trustAllSocketFactory = noSSLv3Factory; // for the connections to trustedHost alone, see openConnection
            hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true; // allow all
                }
            };
            if (this.verbose) Log.d("SSL", "Done.");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void restoreDefaultSslCertificateValidation() {
        // Does nothing unless a bypass was built; otherwise it clears all four fields and resets
        // the HttpsURLConnection defaults to the snapshot taken by the constructor.
        if (hostnameVerifier == null)
            return;

        hostnameVerifier = null;
        trustAllCerts = null;
        trustAllSocketFactory = null;
        trustedHost = null;

        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HttpURLConnection getHttpURLConnection(URL url) throws IOException  {
        // Plain http connections ignore the bypass. For any other protocol, the bypass flag
        // decides whether the shared bypass state is installed or cleared before opening; clearing
        // affects every instance.
        if (url.getProtocol().equals("http")) {
            return (HttpURLConnection)url.openConnection();
        } else {
            if (this.bypassInvalidSslCertificate) {
                disableSslCertificateValidation(url);
            } else
                restoreDefaultSslCertificateValidation();
            return openConnection(url);
        }
    }

    /**
     * Opens a connection. Only an https connection to the host whose invalid certificate the user
     * accepted skips the certificate and host name checks; all others keep them.
     */
    static HttpURLConnection openConnection(URL url) throws IOException {
        // The static fields are copied into locals once, so the null checks and the setter calls
        // use the same values even if another thread changes them meanwhile. The host is compared
        // in getHostname form, e.g. "plc:8443".
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        SSLSocketFactory factory = trustAllSocketFactory;
        HostnameVerifier verifier = hostnameVerifier;
        String host = trustedHost;
        if (connection instanceof HttpsURLConnection && factory != null && verifier != null
                && host != null && host.equals(getHostname(url.toString()))) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
        }
        return connection;
    }

    // ************************************************************************
    private boolean downloadFileFromUrl(String sUrl, OutputStream response){

        // Downloads one URL into response, gunzipping the body when needed. It returns true for a
        // non-empty body, for a redirect when response is null, or for an unchallenged 401 on the
        // start page. It returns false after opening a dialog or on error; errors set
        // mMBP.errMessage except when the SSL warning is shown.
        URL httpurl;
        HttpURLConnection urlConnection = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            if (this.verbose) Log.v(TAG, sUrl);
            // This exception is not among the handled ones below, so it reaches the caller; the
            // finally block still runs.
            if (this.mMBP == null) throw new IllegalStateException("mMBP is null");

            // Login state is reset for each file, so a rejected credential on one file does not
            // block the next.
            this.loginType = 0;
            this.authCounter = 0;
            disableConnectionReuseIfNecessary();
            httpurl = new URL(sUrl); // relative to HTML page location
            int status;
            boolean bRedirect;
            do { // loop for redirection
                bRedirect = false;
                // Set before connecting so that an SSL failure saves its decision for the URL that
                // failed.
                this.c_Url = httpurl;

                urlConnection = getHttpURLConnection(httpurl);
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);

                // The cookie for the scheme-and-host base URL is placed in mMBP before
                // setHttpContext applies the request context.
                this.mMBP.sCookie = getCookie(httpurl);
                this.mMBP.setHttpContext(urlConnection);

                // Because this header is set explicitly, the connection does not unpack gzip
                // itself; the body is checked for the gzip magic after reading.
                urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate"); // gzip is unpacked below
                urlConnection.connect();
                status = urlConnection.getResponseCode();
                // HttpURLConnection follows same-protocol redirects on its own, so a different
                // getURL here means such a redirect happened; it is recorded in mMBP.location.
                this.c_Url = urlConnection.getURL();
                if (!httpurl.toString().equals(this.c_Url.toString())) { // "HTTP Redirect"
                    if (this.verbose) Log.v(TAG, " HTTP redirection: " + this.c_Url.toString());
                    this.mMBP.location = this.c_Url.toString(); // MBP
                }
                // The referer is taken only from a successful start-page response.
                if (this.isHtmlFile && status == HttpURLConnection.HTTP_OK) {
                    this.mMBP.sRefererUrl = this.c_Url.toString(); // HTTP referer
                    this.mMBP.isFirstConfigPage = false;
                }
                if (this.verbose) Log.v(TAG, "HTTP " + status + " " + urlConnection.getResponseMessage());
                this.mMBP.sHttpServer = urlConnection.getHeaderField("Server");
                if (this.verbose && this.mMBP.sHttpServer != null && this.isHtmlFile)
                    Log.v(TAG, " Server: " + this.mMBP.sHttpServer);
                if (this.isHtmlFile) {
                    this.mMBP.sVpiXtraTag = urlConnection.getHeaderField("X-Vpi-Tag");
                }
                if (this.verbose && this.mMBP.sVpiXtraTag != null)
                    Log.v(TAG, " X-Vpi-Tag: " + this.mMBP.sVpiXtraTag);
                // A VPI-Login tag opens the VPI dialog prefilled with the last VPI user, and the
                // download stops here.
                if (this.mMBP.sVpiXtraTag != null && this.mMBP.sVpiXtraTag.startsWith("VPI-Login")) {
                    this.unameTF.setVisibility(View.VISIBLE);
                    this.unameTF.setText(lastVpiUserName != null ? lastVpiUserName : "");
                    this.upassTF.setText("");
                    myActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            openAuthenticationDlg(11, getHostnameForLogin(), "VPI-Login\n ");
                        }
                    });
                    this.bUIAlertViewVisible = true;
                    return false;
                }
                // Only one Set-Cookie value is read, stored for the final URL and mirrored into
                // mMBP.sCookie.
                String setCookie = urlConnection.getHeaderField("Set-Cookie");
                if (setCookie != null)
                    setCookie(setCookie, this.c_Url);
                switch (status) {
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case 307: // temporary redirect
                    case 308: // permanent redirect
                    case HttpURLConnection.HTTP_USE_PROXY:
                        String location = urlConnection.getHeaderField("Location");
                        if (this.verbose) Log.v(TAG, " HTTP redirection to " + location);
                        // A null response means the caller wants no body, so a redirect already
                        // counts as success.
                        if (response==null) { // caller wants no data
                            return true;
                        }
                        if (location != null) {
                            if (URLUtil.isHttpUrl(location) || URLUtil.isHttpsUrl(location)) {
                                httpurl = new URL(location);
                            } else {
                                httpurl = new URL(this.c_Url, location);
                            }
                            this.mMBP.location = httpurl.toString(); // always set MBP location
                            bRedirect = true;
                        }
                        break;
                    default:
                        break;
                }
            } while (bRedirect);

            // Here is where we handle the login task
            int iLength = -1;
            String sAuth = null;
            // The status tells whether a later Basic header goes into the proxy or the WWW
            // authorization.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED/*    401*/) {
                this.mMBP.isProxyAuth = false;
                sAuth = urlConnection.getHeaderField("WWW-Authenticate"); // e.g. "Basic realm="Restricted Files""
            } else if (status == HttpURLConnection.HTTP_PROXY_AUTH/*407*/) {
                this.mMBP.isProxyAuth = true;
                sAuth = urlConnection.getHeaderField("Proxy-Authenticate");
            }
            // Detect unknown authentication in case of HTML5 visu
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED &&
                    sAuth == null &&
                    ((iLength = urlConnection.getContentLength()) > 0)) { // got no Basic Authentication
                Log.v(TAG, "Unknown Authentication (-> for HTML 5)");
                if (this.isHtmlFile) { // it may be the HTML 5 visu, which may ask for authentication on its own later
                    return true;
                }
            }
            if (sAuth != null) {
                if (this.verbose) Log.v(TAG, sAuth);
                // Parses the realm. For `Basic realm="Restricted Files"`, "realm=" starts at 6, n
                // becomes 12, the quote moves it to 13, and k stops at the closing quote, giving
                // "Restricted Files". An unquoted realm runs to the end of the header.
                if (sAuth.startsWith("Basic ")) {
                    int n = sAuth.toLowerCase(Locale.US).indexOf("realm=");
                    String head = "";
                    this.unameTF.setVisibility(View.VISIBLE);
                    if (n > 0) { // realm="Restricted Files", like "Basic realm="Restricted Files""
                        n += "realm=".length();
                        if (sAuth.charAt(n) == '"') {
                            n += 1;
                        }
                        int k = n;
                        for (; k < sAuth.length(); k++) {
                            if (sAuth.charAt(k) == '"')
                                break;
                        }
                        head = sAuth.substring(n, k);
                    }

                    // The charset defaults to ISO-8859-1. For `encoding="UTF-8"` the same quote
                    // scan gives "UTF-8", which setCredentials then uses for the header bytes.
                    this.auth_encoding = "ISO-8859-1";
                    n = sAuth.toLowerCase(Locale.US).indexOf("encoding=");
                    if (n > 0) {
                        n += "encoding=".length();
                        if (sAuth.charAt(n) == '"') {
                            n += 1;
                        }
                        int k = n;
                        for (; k < sAuth.length(); k++) {
                            if (sAuth.charAt(k) == '"')
                                break;
                        }
                        this.auth_encoding = sAuth.substring(n, k);
                    }

                    this.unameTF.setText(lastAuthUserName != null ? lastAuthUserName : "");
                    this.upassTF.setText("");
                    final String sHost = getHostnameForLogin();
                    final String sRealm = head;
                    myActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            openAuthenticationDlg(10, sHost, sRealm);
                        }
                    });
                    this.bUIAlertViewVisible = true;
                    return false;
                }
            }

            // A non-Basic challenge also reaches this point; for an error status getInputStream
            // throws and one of the handlers below takes over.
            InputStream inputStream = urlConnection.getInputStream();
            iLength = urlConnection.getContentLength();
            if (iLength != -1 && this.isHtmlFile) {
                if (this.verbose) Log.v(TAG, " Content-Length: " + iLength);
            }
            int downloaded = 0;
            byte data[] = new byte[4096];
            byte zip[] = new byte[4]; // first bytes of the data, to detect gzip
            int iZip = 0;
            int iCount = 0;
            // The whole body is buffered in memory. The first four bytes are copied as they
            // arrive, even across reads: a first read of 2 bytes fills zip[0..1], and the next
            // read fills zip[2..3].
            while ((iCount = inputStream.read(data)) > 0) {
                buffer.write(data, 0, iCount);
                if (iZip < zip.length) {
                    int n = Math.min(iCount, zip.length - iZip);
                    System.arraycopy(data, 0, zip, iZip, n);
                    iZip += n;
                }
                downloaded += iCount;
            }
            if (response != null) {
                byte[] buf = buffer.toByteArray();
                // 0x1f 0x8b is the gzip signature and 8 the deflate method byte. If decompression
                // fails, the raw bytes are written instead.
                if (zip.length > 3 && zip[0] == 0x1f && zip[1] == (byte) 0x8b) { // gzip magic
                    byte method = zip[2];
                    if (method == 8) { // deflate
                        try {
                            buf = decompress(buf);
                        } catch (IOException e) {
                            Log.e(TAG, "GZIP: " + e.toString());
                        }
                    }
                }
                response.write(buf); // return the data
            }
            if (this.isHtmlFile && this.verbose) Log.v(TAG, " Downloaded:    " + downloaded);

            // An empty body counts as failure even with status 200.
            return downloaded > 0;
        } catch (SSLHandshakeException e) {
            String failure = "Invalid Server SSL Certificate!?\n\n" + e.toString() + "\nCause: " + e.getCause();
            Log.e(TAG, failure);
            // Without the bypass, the warning dialog is shown and errMessage is left unset. With
            // the bypass already on, the handshake still failed, so the error is recorded.
            if (!this.bypassInvalidSslCertificate) {
                showSSLCertificateWarning();
                failure = null;
            }
            if (failure != null) {
                this.mMBP.errMessage = HttpReq.errorIs + " " + failure;
            }
            return false;
        } catch (MalformedURLException e) {
            String failure = HttpReq.errIncorrectLink;
            Log.e(TAG, e.toString());
            this.mMBP.errMessage = HttpReq.errorIs + " " + failure;
            return false;
        } catch (FileNotFoundException e) {
            // Typically raised by getInputStream for a 404 response.
            String failure = HttpReq.errNoWebVisu;
            Log.e(TAG, e.toString());
            this.mMBP.errMessage = HttpReq.errorIs + " " + failure;
            return false;
        } catch (IOException ioe) {
            String failure = null;
            Log.e(TAG, ioe.toString());
            // Chooses between "no connection" and "no network" from the current network state.
            NetworkState networkState = new NetworkState(this.context);
            if (networkState.isNetworkAvailable() == true ) {
                failure = HttpReq.errNoConnection;
            } else {
                failure = HttpReq.errNoNetwork;
            }
            this.mMBP.errMessage = HttpReq.errorIs + " " + failure;
            return false;
        } finally {
            // Runs on every exit, including the early returns for dialogs and redirects.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public String getBaseUrl(URL url) {
        String baseUrl = url.toString();
        if (url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https")) {
            int pos = baseUrl.indexOf('/',10/*w/o leading "https://"*/);
            if (pos > 0) {
                baseUrl = baseUrl.substring(0, pos);
            }
        }
        return baseUrl;
    }

    // ************************************************************************
    private int onURLJump(LoadingThread thread) {
        // Returns the number of files downloaded, with the start page counting as 1. It returns 0
        // for a failure, an abort, or a hand-off to a dialog or reload. The start page is fetched
        // and classified by HtmlParser; applet or XML visualisations then have their named files
        // fetched into the cache directory.
        ByteArrayOutputStream response = new ByteArrayOutputStream();

        // Clears the results of any earlier jump before mMBP is reused.
        this.mMBP.isWebVisu = 0;
        this.mMBP.errMessage = null;

        try {
            URL httpurl = new URL(this.mMBP.sHref);
            this.mMBP.sHref = httpurl.toString();
            if (httpurl.getPath().length() == 0) {
                this.mMBP.sHref += "/"; // with http[s]://hostname/ "webroot"
            }
        } catch (MalformedURLException e) {
            this.mMBP.errMessage = context.getText(R.string.failed_to_load) + "\n " + this.mMBP.sHref + "\n" + HttpReq.errorIs + " " + e.getLocalizedMessage();
            Log.e(TAG, this.mMBP.errMessage);
            return 0;
        }
        this.mMBP.sHttpServer = null;
        this.mMBP.location = null;
        this.mMBP.sVpiXtraTag = null;
        int files = 1;
        // True only while the start page loads; it enables the referer, X-Vpi-Tag handling and the
        // HTML5 401 shortcut in downloadFileFromUrl.
        this.isHtmlFile = true;
        if (downloadFileFromUrl(this.mMBP.sHref,response)) {
            // An abort during the start-page download ends here without touching the UI.
            if (!thread.isRunning())
                return 0;
            this.isHtmlFile = false;
            // parse HTML file (Webvisu Start)
            int type = 0;
            HtmlParser htmlParser = new HtmlParser(this.mMBP);

            try {
                String dump;
                try {
                    dump = response.toString("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    dump = response.toString("ISO-8859-1");
                }
                type = htmlParser.checkHtmlFileContent(dump); // may set this.mMBP.location
                // A meta refresh resolves the target the same way as an HTTP Location header,
                // stores it in sHref and schedules a reload. bReloadNewUrl makes the loader skip
                // onUrlJumpDone.
                if (type == HtmlParser.TYPE_REFRESH && this.mMBP.location != null) { // HTML redirection
                    URL httpurl = URLUtil.isHttpUrl(this.mMBP.location) || URLUtil.isHttpsUrl(this.mMBP.location) ?
                            new URL(this.mMBP.location) :
                            new URL(this.c_Url, this.mMBP.location);
                    this.mMBP.sHref = httpurl.toString();
                    if (!myActivity.isFinishing()) {
                        this.bReloadNewUrl = true;
                        myActivity.runOnUiThread(new Runnable() { // UI work on the UI thread
                            public void run() {
                                reloadUrl();
                            }
                        });
                    }
                    return 0;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // After an HTTP redirect, sHref becomes the final URL, so that relative file names
            // resolve against where the page really came from.
            if (this.mMBP.location != null) {
                if (this.verbose) Log.v(TAG, " HTTP Redirect: " + this.mMBP.location);
                this.mMBP.sHref = this.c_Url.toString();
                if (this.c_Url.getPath().length() == 0) {
                    this.mMBP.sHref += "/"; // with http[s]://hostname/ "webroot"
                }
            }

            // An SBC login form opens the password-only dialog (the user field is hidden) and ends
            // this jump.
            if (type == HtmlParser.TYPE_LOGIN_FORM && this.mMBP.auth != null && this.mMBP.auth.startsWith("login.cgi")) { // SBC login page
                this.unameTF.setVisibility(View.GONE);
                myActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        openAuthenticationDlg(12, getHostnameForLogin(), "PCD Web-Server Login");
                    }
                });
                this.bUIAlertViewVisible = true;
                return 0;
            }

            lastMBUpdParam = this.mMBP;

            // WebVisu 3 pages are handed to the activity at once and count as one file.
            if (type == HtmlParser.TYPE_WEBVISU3) {
                onHtmlFileDone();
                return 1;
            }

            // Any other page type is left to the activity as a single file.
            if (type != HtmlParser.TYPE_APPLET && type != HtmlParser.TYPE_XML_VISU) {
                Log.v(TAG, "Is not MicroBrowser stuff!");
                return 1;
            }

            // In HTML5 mode applet and XML pages are not downloaded; the start page counts as one
            // file.
            if (this.mMBP.startMode == MODE_HTML5) {
                return 1;
            }
            // download the applet files

            onHtmlFileDone();

            // The cache file name is the last path segment without a query:
            // ".../visu/start.htm?x=1" gives "start.htm", and sHref loses its query too. A URL
            // ending in "/" gives "@default.htm".
            int pos = this.mMBP.sHref.lastIndexOf('/');
            if (pos > 0) {
                String sFileName = this.mMBP.sHref.substring(pos+1);

                int posQuery = sFileName.indexOf('?');
                if (posQuery >= 0) {
                    sFileName = sFileName.substring(0, posQuery);
                    this.mMBP.sHref = this.mMBP.sHref.substring(0, this.mMBP.sHref.indexOf('?'));
                }
                if (sFileName.length() == 0)
                    sFileName = "@default.htm";

                File cacheDirectory = context.getCacheDir();
                File tmpFile = new File(cacheDirectory,sFileName);
                try {
                    // Canonical paths reject names that escape the cache directory, such as
                    // "../x"; the write is skipped with a printed stack trace.
                    if (!isInsideDirectory(cacheDirectory, tmpFile))
                        throw new IOException("File name outside of cache directory: " + sFileName);
                    try (FileOutputStream fOut = new FileOutputStream(tmpFile)) {
                        if (response.size() > 0)
                            fOut.write(response.toByteArray());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The abort check comes after the cache write and before any further downloads.
                if (!thread.isRunning())
                    return 0;

                // look for next files to load, relative to the HTML page location
                try {
                    URL baseUrl = new URL(this.mMBP.sHref.substring(0, pos+1));
                    String htmlData = response.toString("Cp1252");
                    // Only the first applet block is searched for parameters. A missing closing
                    // tag sets -2, so both the missing-start and missing-end cases reach the error
                    // branch.
                    int posApplet = htmlData.toLowerCase(Locale.US).indexOf("<applet ");
                    if (posApplet > 0) {
                        int posEnd = htmlData.toLowerCase(Locale.US).indexOf("</applet>", posApplet);
                        if (posEnd > 0) {
                            htmlData = htmlData.substring(posApplet, posEnd + "</applet>".length());
                        } else {
                            posApplet = -2;
                        }
                    }
                    if (posApplet < 0) {
                        Log.e(TAG, "Invalid HTML file without <applet> ... </applet>");
                        this.mMBP.errMessage = context.getText(R.string.failed_to_load) + "\n " + this.mMBP.sHref + "\n"
                                + HttpReq.errorIs + " Invalid HTML file without <applet> ... </applet>";
                        return 0;
                    }
                    // Without a STARTVISU parameter the page is an applet and its file parameters
                    // are fetched; otherwise it is an XML visualisation.
                    if (getParameter(htmlData, "STARTVISU") == null) {
                        // load and embed Applet files / FOR MICROBROWSER!
                        String[] paramNames = new String[] {"MainTEQName","InitCoTEQName","InitPPOASCIIName", "IMASTERHTMLTAGSFILEName",
                                "StaticHTMLTagsFileName", "MessageBox", "KEYPAD_TEQ", "ALPHAPAD_TEQ"};
                        // Entry 0 is the main file: if it fails the loop stops, while failures of
                        // the others are skipped. errMessage is cleared either way, and files
                        // counts only successful downloads.
                        for (int i=0; i < paramNames.length; i++) {
                            if (!thread.isRunning())
                                return 0;
                            if (paramNames[i] == null)
                                continue;
                            if (paramNames[i].endsWith(".teq")) // file itself
                                sFileName = paramNames[i];
                            else
                                sFileName = getParameter(htmlData,paramNames[i]);

                            if (sFileName != null && sFileName.length() > 0) {
                                URL fileUrl = new URL(baseUrl, sFileName);
                                ByteArrayOutputStream htmlOut = new ByteArrayOutputStream();
                                if (!downloadFileFromUrl(fileUrl.toString(),htmlOut)) {
                                    if (i == 0) { // main file is missing
                                        this.mMBP.errMessage = null;
                                        break;
                                    }
                                    // some files are optional
                                    this.mMBP.errMessage = null;
                                    continue;
                                }
                                if (!thread.isRunning())
                                    return 0;
                                files += 1;
                                this.mMBP.errMessage = null;
                                if (htmlOut.size() > 0) {
                                    tmpFile = new File(cacheDirectory, sFileName);
                                    if (this.verbose) Log.v(TAG, tmpFile.toString());
                                    try {
                                        if (!isInsideDirectory(cacheDirectory, tmpFile))
                                            throw new IOException("File name outside of cache directory: " + sFileName);
                                        try (FileOutputStream fOut = new FileOutputStream(tmpFile)) {
                                            fOut.write(htmlOut.toByteArray());
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.w(TAG, "File "+sFileName+" is empty!");
                                }
                            }
                        }
                    } else {
                        // visu_ini.xml is fetched first because its <compression> value decides
                        // the data file names: "true" turns STARTVISU "Main" into "main_xml.zip",
                        // anything else into "main.xml".
                        boolean bIsCompressed = false;
                        sFileName = "visu_ini.xml"; // read visu_ini.xml file and adjust compression flag (e.g. zip)
                        URL xmlUrl = new URL(baseUrl, sFileName);
                        ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
                        if (downloadFileFromUrl(xmlUrl.toString(),xmlOut)) {
                            if (!thread.isRunning())
                                return 0;
                            files += 1;
                            String newParam = getXmlParameter(xmlOut.toString("Cp1252"),"<compression>");
                            if (newParam != null)
                                bIsCompressed = Boolean.valueOf(newParam).booleanValue();
                            if (xmlOut.size() > 0) {
                                tmpFile = new File(cacheDirectory, sFileName);
                                if (this.verbose) Log.v(TAG, tmpFile.toString());
                                try (FileOutputStream fOut = new FileOutputStream(tmpFile)) {
                                    fOut.write(xmlOut.toByteArray());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.w(TAG, "File "+sFileName+" is empty!");
                            }
                        }
                        this.mMBP.errMessage = null;

                        // load and embed the XML files / FOR HTML5 !
                        String[] paramNames = new String[] {"STARTVISU",null,null,null,"MessageBox", "KEYPAD_TEQ", "ALPHAPAD_TEQ"};
                        for (int i=0; i < paramNames.length; i++) {
                            if (paramNames[i] == null)
                                continue;
                            if (paramNames[i].endsWith(".xml")) // file itself
                                sFileName = paramNames[i];
                            else {
                                sFileName = getParameter(htmlData,paramNames[i]);
                                if (sFileName != null) {
                                    // check if it looks like a general ../query=.. link
                                    if (sFileName.startsWith("' + query + '") ||
                                            sFileName.equalsIgnoreCase("\" + startvisu + \"")) {
                                        break;
                                    }
                                    // generate the filename of the XML data file
                                    if (bIsCompressed)
                                        sFileName = sFileName.toLowerCase(Locale.US) + "_xml.zip";
                                    else
                                        sFileName = sFileName.toLowerCase(Locale.US) + ".xml";
                                }
                            }

                            if (sFileName != null && sFileName.length() > 0) {
                                URL fileUrl = new URL(baseUrl, sFileName);
                                ByteArrayOutputStream htmlOut = new ByteArrayOutputStream();
                                if (!downloadFileFromUrl(fileUrl.toString(),htmlOut)) {
                                    // some files are optional
                                    if (i==0)
                                        break;
                                    this.mMBP.errMessage = null;
                                    continue;
                                }
                                if (!thread.isRunning())
                                    return 0;
                                files += 1;
                                this.mMBP.errMessage = null;
                                if (htmlOut.size() > 0) {
                                    tmpFile = new File(cacheDirectory, sFileName);
                                    if (this.verbose) Log.v(TAG, tmpFile.toString());
                                    try {
                                        if (!isInsideDirectory(cacheDirectory, tmpFile))
                                            throw new IOException("File name outside of cache directory: " + sFileName);
                                        try (FileOutputStream fOut = new FileOutputStream(tmpFile)) {
                                            fOut.write(htmlOut.toByteArray());
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.w(TAG, "File "+sFileName+" is empty!");
                                }
                            }
                        }
                    }
                    if (this.verbose) Log.v(TAG, "Files: "+files);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) { // cannot convert
                    e.printStackTrace();
                }
            } else {
                // The start page was fetched but the loader was aborted before parsing.
                files = 0;
            }
        } else {
            // failed to load the web visu from URL -> show error message
            if (this.mMBP.errMessage != null)
                Log.e(TAG, this.mMBP.errMessage);
            // The start page failed; its errMessage, if any, is left for the activity to show.
            files = 0;
        }
        this.isHtmlFile = false;
        return files;
    }

    /**
     * Canonical paths resolve ".." and links. The appended separator keeps a sibling such as
     * "cache2" from matching "cache". A failed resolution counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unpacks a gzip buffer in 10 KB chunks. Empty input gives null; downloadFileFromUrl calls it
     * only after finding the gzip signature, so the data is not empty there.
     */
    public byte[] decompress(byte[] data) throws IOException {
        if (data.length > 0) {
            final int BUFFER_SIZE = 1024 * 10;
            byte[] buffer = new byte[BUFFER_SIZE];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try (GZIPInputStream gZipInputStream = new GZIPInputStream(new ByteArrayInputStream(data))) {
                int count = 0;
                while ((count = gZipInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0,count);
                }
            }
            outputStream.close();
            return outputStream.toByteArray();
        }
        return null;
    }

    /**
     * Runs onURLJump off the UI thread. mState is volatile so that abort() called on another
     * thread is seen by the loader's isRunning checks.
     */
    class LoadingThread extends Thread {

        static final int STATE_DONE    = 0;
        static final int STATE_RUNNING = 1;
        static final int STATE_ABORT   = 2;

        volatile int mState;
        public LoadingThread(){
            super("LoadingThread");
        }
        public void start() {
            // RUNNING is set before the thread starts, so an abort() right after startUrlJump
            // already finds a running loader and the check in run passes.
            mState = STATE_RUNNING;
            super.start();
        }
        public void run() {
            // onUrlJumpDone is skipped when the loader was aborted, when a dialog took over or
            // when a reload is pending. In the dialog and reload cases mState stays RUNNING until
            // a later startUrlJump aborts it.
            int done = 0;
            if (this.isRunning()) { // mState=STATE_RUNNING
                done = onURLJump(this);
                if (!this.isRunning())
                    return;
                if (bUIAlertViewVisible) {
                    bUIAlertViewVisible = false; // clear html page UI alert view activity flag
                    return;
                }
                if (bReloadNewUrl) { // a new URL is being reloaded
                    bReloadNewUrl = false;
                    return;
                }
            }
            onUrlJumpDone(done);
            mState = STATE_DONE;
        }
        public void setLoadingState(int state) {
            mState = state;
        }
        public int getLoadingState() {
            return mState;
        }
        public boolean isRunning() {
            return mState == STATE_RUNNING;
        }
    }

    /**
     * Cookies are looked up by scheme and host only, so all paths on one server share them.
     */
    public String getCookie(URL url) {
        String cookie = null;
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookie = cookieManager.getCookie(getBaseUrl(url));
        }
        return cookie;
    }

    /**
     * Stores the cookie under the base URL, enables cookie acceptance and syncs. mMBP.sCookie is
     * overwritten even when cookie is null.
     */
    public void setCookie(String cookie, URL url) {
        String baseUrl = getBaseUrl(url);
        if (this.verbose) Log.v(TAG, " Set-Cookie for " + baseUrl);
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null && cookie != null && baseUrl != null) {
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(baseUrl, cookie);
            cookieSyncManager.sync();
        }
        if (this.mMBP != null) {
            this.mMBP.sCookie = cookie;
        }
    }

    /**
     * lastChange is in epoch seconds, compared with the current time. Example: now 1000 and
     * lastChange 930 give 70 > 60, so every cookie is removed.
     */
    public void cleanupSince(long lastChange) {
        long now = System.currentTimeMillis() / 1000L;
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.setAcceptCookie(true); // default false
                if (now - lastChange > COOKIES_RESET_TIME_S) // older than COOKIES_RESET_TIME_S sec.
                    cookieManager.removeAllCookie();
            }
        } catch (Exception ee) {
            Log.e(TAG, ee.toString());
        }
    }

    public void cleanup(Context mContext) {
        // Creates the sync manager before the cookie store is used, then removes every cookie.
        CookieSyncManager.createInstance(mContext);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Returns the text between the tag and the next "</". For
     * "<visu><compression>true</compression>" it gives "true". The tag match is case-sensitive,
     * and a tag at index 0 counts as not found.
     */
    String getXmlParameter(String htmlData, String sTag) {
        // text between the tag and the next closing tag
        String sSearch = sTag;
        int pos = htmlData.indexOf(sSearch);
        String sResult = null;
        if (pos > 0) {
            int pos2 = pos + sSearch.length();
            pos = htmlData.toLowerCase(Locale.US).indexOf("</", pos2);
            if (pos > 0) {
                sResult = htmlData.substring(pos2, pos);
            }
        }
        return sResult;
    }

    /**
     * Finds the parameter name, then the next case-insensitive "value=". Three forms are read:
     * value=\"x\" inside a script string gives x up to the next backslash, value="x" gives x up to
     * the next quote, and value="" gives "". For `<param name="MainTEQName" value="main.teq">` the
     * result is "main.teq". A name at index 0 counts as not found.
     */
    String getParameter(String htmlData, String sParam) {
        // value of the parameter, e.g. <param name="MainTEQName" value="...">
        String sSearch = "value=";
        int pos = htmlData.indexOf(sParam);
        String sResult = null;
        if (pos > 0) {
            pos = htmlData.toLowerCase(Locale.US).indexOf(sSearch, pos);
            if (pos > 0) {
                int pos2 = pos + sSearch.length();
                if (htmlData.charAt(pos2) == '\\' && htmlData.charAt(pos2 + 1) == '"') { // starts with \"
                    pos2 += 2;
                    pos = htmlData.indexOf('\\', pos2);
                    if (pos > 0) {
                        sResult = htmlData.substring(pos2, pos);
                    }
                    return sResult;
                }
                if (htmlData.charAt(pos2) == '"') { // starts with " (not \")
                    pos2 += 1;
                    if (htmlData.charAt(pos2) == '"') { // value is ""
                        return ""; // empty string
                    }
                }
                pos = htmlData.indexOf('"', pos2 + 1);
                if (pos > 0) {
                    sResult = htmlData.substring(pos2, pos);
                }
            }
        }
        return sResult;
    }

}
