/*
 * Drives URL jumps in MicroBrowserActivity against a LocalServer and checks what follows from
 * each. A test starts the activity, sets the href on the view's mMBP, and raises START_URL_JUMP.
 * It then waits either for a dialog or for ShadowMicroBrowser.newUrl, which the assertions read as
 * the URL handed to the engine. Depending on the test, the server serves applet pages, errors,
 * login challenges, redirects or a self-signed certificate. The last test turns on the Android UI
 * and follows the WebView activities that pages without an applet open.
 */
package net.dravonia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import net.dravonia.app.ui.SingleTopActivity;
import net.dravonia.app.ui.WebViewActivity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class UrlJumpTest extends AppTestSupport {

    /**
     * The MainTEQName parameter names main.teq, so tests serving this page also serve /main.teq
     * for the jump to fetch and cache.
     */
    static final String APPLET_PAGE = "<html><body><APPLET code=\"x\"><PARAM name=\"MainTEQName\" value=\"main.teq\"></APPLET></body></html>";

    MicroBrowserActivity activity;

    /**
     * Launches the activity, keeps it in the field for later calls such as getCacheDir, and draws
     * one frame of its native view before the view is returned.
     */
    MicroBrowser startedView(Intent extras) {
        activity = launch(extras);
        drawFrame(activity.m_nativeView);
        return activity.m_nativeView;
    }

    /** Starts a URL jump as the engine does, after its licence check refused. */
    void jump(MicroBrowser view, String url) {
        view.mMBP.sHref = url;
        activity.onMicroBrowserEvent(MicroBrowser.START_URL_JUMP);
    }

    /**
     * The latest dialog must be showing as well as present, because a dialog from an earlier step
     * stays the latest one after it is dismissed.
     */
    static AlertDialog waitForDialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void urlJumpLoadsTheAppletFilesAndHandsTheUrlToTheEngine() throws Exception {
        try (LocalServer server = new LocalServer().page("/visu.htm", APPLET_PAGE).page("/main.teq", "TEQ")) {
            MicroBrowser view = startedView(null);
            jump(view, server.url("/visu.htm"));
            waitFor(() -> ShadowMicroBrowser.newUrl != null);
            assertEquals(server.url("/visu.htm"), ShadowMicroBrowser.newUrl);
            // Both the page and the file it names are expected to have been copied into the
            // activity's cache directory before the URL is handed over.
            File cache = activity.getCacheDir();
            assertTrue(new File(cache, "visu.htm").exists());
            assertTrue(new File(cache, "main.teq").exists());
            assertFalse(view.isLoading());
        }
    }

    @Test
    public void urlJumpToAnXmlVisuLoadsVisuIniAndTheStartVisu() throws Exception {
        // The STARTVISU value Plant is expected to be fetched as /plant.xml, in lower case,
        // together with /visu_ini.xml.
        String page = "<html> <applet code=\"x\"><param name=\"STARTVISU\" value=\"Plant\"></applet></html>";
        try (LocalServer server = new LocalServer().page("/webvisu.htm", page)
                .page("/visu_ini.xml", "<v><compression>false</compression></v>").page("/plant.xml", "<visu/>")) {
            MicroBrowser view = startedView(null);
            jump(view, server.url("/webvisu.htm"));
            waitFor(() -> ShadowMicroBrowser.newUrl != null);
            assertTrue(new File(activity.getCacheDir(), "visu_ini.xml").exists());
            assertTrue(new File(activity.getCacheDir(), "plant.xml").exists());
        }
    }

    @Test
    public void urlJumpErrorsShowTheMatchingMessage() throws Exception {
        try (LocalServer server = new LocalServer().page("/plain.htm", "<html>hello</html>")
                .page("/v3.htm", "<html> <SCRIPT src=\"webvisu.js\"></SCRIPT></html>")) {
            MicroBrowser view = startedView(null);
            // Each case pairs a URL with the text its dialog must contain. Port 1 on loopback is
            // expected to refuse the connection, a 404 and a page without an applet both count as
            // no web visu, and a page loading webvisu.js counts as the unsupported version 3.
            String[][] cases = {
                    {"http://127.0.0.1:1/visu.htm", HttpReq.errNoConnection},
                    {server.url("/missing.htm"), HttpReq.errNoWebVisu},
                    {server.url("/plain.htm"), HttpReq.errNoWebVisu},
                    {server.url("/v3.htm"), HttpReq.errWebVisu3NotSupported}};
            for (String[] c : cases) {
                jump(view, c[0]);
                AlertDialog dialog = waitForDialog();
                assertTrue(c[0], message(dialog).contains(c[1]));
                // Confirming the dialog must end loading, so the next case starts from an idle
                // view.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                assertFalse(view.isLoading());
            }
            // None of the failed jumps may reach the engine.
            assertNull(ShadowMicroBrowser.newUrl);
        }
    }

    @Test
    public void basicLoginAsksForCredentialsSavesThemAndReloads() throws Exception {
        try (LocalServer server = new LocalServer().page("/main.teq", "TEQ")) {
            server.on("/visu.htm", ex -> {
                // Only this exact Authorization header earns the applet page. Anything else gets a
                // 401 with a Basic challenge whose realm the dialog must show.
                if ("Basic dXNlcjpwYXNz".equals(ex.getRequestHeaders().getFirst("Authorization")))
                    LocalServer.send(ex, 200, APPLET_PAGE);
                else {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"PLC\"");
                    LocalServer.send(ex, 401, "denied");
                }
            });
            MicroBrowser view = startedView(null);
            jump(view, server.url("/visu.htm"));
            AlertDialog dialog = waitForDialog();
            // Saved credentials are keyed by host and port, which is the key checked after the
            // login succeeds.
            String host = "127.0.0.1:" + server.server.getAddress().getPort();
            assertTrue(message(dialog).contains(host));
            LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
            assertEquals("PLC", ((android.widget.TextView) form.getChildAt(0)).getText().toString());
            // Cancelling the login must stop loading without retrying.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(view.isLoading());

            jump(view, server.url("/visu.htm"));
            dialog = waitForDialog();
            ((EditText) form.getChildAt(1)).setText("user");
            ((EditText) form.getChildAt(2)).setText("pass");
            ((CheckBox) form.getChildAt(3)).setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowMicroBrowser.newUrl != null);
            assertEquals("user", activity.getSharedPreferences(Target.credentialsFile, 0).getString("http_uname@" + host, null));
        }
    }

    @Test
    public void credentialsOfTheLaunchingIntentGoWithTheFirstRequest() throws Exception {
        try (LocalServer server = new LocalServer().page("/visu.htm", APPLET_PAGE).page("/main.teq", "TEQ")) {
            MicroBrowser view = startedView(new Intent().putExtra("http_user", "user").putExtra("http_password", "pass"));
            jump(view, server.url("/visu.htm"));
            waitFor(() -> ShadowMicroBrowser.newUrl != null);
            // The intent's http_user and http_password must already go with request 0, with no 401
            // round trip first.
            assertEquals("Basic dXNlcjpwYXNz", server.requests.get(0).getRequestHeaders().getFirst("Authorization"));
        }
    }

    @Test
    public void vpiLoginLogsInAndReloads() throws Exception {
        // The one-element arrays let the handler lambdas change state that the test reads later.
        boolean[] loggedIn = {false};
        try (LocalServer server = new LocalServer().page("/remote/plc1/servlet/main.teq", "TEQ")) {
            server.on("/remote/plc1/servlet/vpihome", ex -> {
                // The X-Vpi-Tag header marks the page as needing a VPI login until the login
                // request has arrived with the expected query.
                if (!loggedIn[0]) ex.getResponseHeaders().add("X-Vpi-Tag", "VPI-Login required");
                LocalServer.send(ex, 200, APPLET_PAGE);
            });
            server.on("/servlet/vpilogin", ex -> {
                // The login goes to /servlet/vpilogin at the server root, not under /remote/plc1.
                // The & and # typed into the password must arrive percent-encoded so they do not
                // split or cut off the query.
                loggedIn[0] = "user=op&password=p%26w%231".equals(ex.getRequestURI().getRawQuery());
                LocalServer.send(ex, 200, "welcome");
            });
            // This gives a request to the root-level vpihome path an answer as well.
            server.page("/servlet/vpihome", "home");
            MicroBrowser view = startedView(null);
            jump(view, server.url("/remote/plc1/servlet/vpihome"));
            AlertDialog dialog = waitForDialog();
            LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
            ((EditText) form.getChildAt(1)).setText("op");
            ((EditText) form.getChildAt(2)).setText("p&w#1");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowMicroBrowser.newUrl != null);
            assertTrue(loggedIn[0]);
        }
    }

    @Test
    public void sbcLoginPostsThePasswordAndReloads() throws Exception {
        String[] posted = {null};
        try (LocalServer server = new LocalServer().page("/main.teq", "TEQ")) {
            // The page shows the login form until a password has been posted and the applet page
            // afterwards, so the reload after login finds an applet.
            server.on("/index.htm", ex -> LocalServer.send(ex, 200, posted[0] == null
                    ? "<html><FORM Action=\"login.cgi\" method=\"post\"><input name=\"pwd\"></FORM></html>" : APPLET_PAGE));
            server.on("/login.cgi", ex -> {
                posted[0] = new String(ex.getRequestBody().readAllBytes(), "Cp1252");
                LocalServer.send(ex, 200, "ok");
            });
            MicroBrowser view = startedView(null);
            jump(view, server.url("/index.htm"));
            AlertDialog dialog = waitForDialog();
            LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
            // The user-name field is hidden because this form posts only a password.
            assertEquals(android.view.View.GONE, form.getChildAt(1).getVisibility());
            ((EditText) form.getChildAt(2)).setText("secret");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowMicroBrowser.newUrl != null);
            // The typed password is expected in upper case in the posted body.
            assertEquals("pwd=SECRET", posted[0]);
        }
    }

    @Test
    public void httpAndMetaRedirectsAreFollowed() throws Exception {
        try (LocalServer server = new LocalServer().page("/visu.htm", APPLET_PAGE).page("/main.teq", "TEQ")
                .page("/meta.htm", "<html><META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=visu.htm\"></html>")) {
            server.on("/old.htm", ex -> {
                ex.getResponseHeaders().add("Location", "/visu.htm");
                LocalServer.send(ex, 302, "");
            });
            MicroBrowser view = startedView(null);
            for (String start : new String[] {"/old.htm", "/meta.htm"}) {
                // newUrl is still set from the previous iteration, so without this reset the wait
                // would pass at once.
                ShadowMicroBrowser.newUrl = null;
                jump(view, server.url(start));
                waitFor(() -> ShadowMicroBrowser.newUrl != null);
                assertEquals(server.url("/visu.htm"), ShadowMicroBrowser.newUrl);
                // After an HTTP 302 or a meta refresh, both the engine's URL and the view's href
                // must be the final page.
                assertEquals(server.url("/visu.htm"), view.mMBP.sHref);
            }
        }
    }

    @Test
    public void invalidCertificateAsksAndYesAlwaysIsKeptPerHost() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "self-signed-" + System.nanoTime() + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "plc", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The JVM-wide defaults are saved so the test can check later that the per-host bypass
        // leaves them unchanged.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try (LocalServer server = new LocalServer(https).page("/visu.htm", APPLET_PAGE).page("/main.teq", "TEQ")) {
            MicroBrowser view = startedView(null);
            jump(view, server.url("/visu.htm"));
            AlertDialog dialog = waitForDialog();
            assertEquals(activity.getString(R.string.confirm_bypass_ssl), message(dialog));
            // Declining must end the jump before any HTTP request is recorded, because the TLS
            // handshake fails first.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(view.isLoading());
            assertTrue(server.requests.isEmpty());

            jump(view, server.url("/visu.htm"));
            // The neutral button accepts the certificate for good. The bypass is then checked on
            // another path of the same host, and the engine's own HttpReq must get a 200 there.
            waitForDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            waitFor(() -> ShadowMicroBrowser.newUrl != null);
            assertTrue(new SSLBypass(activity).isBypassForUrlEnabled(server.url("/other.htm")));
            assertEquals("the engine's requests to that host", 200, new HttpReq(server.url("/main.teq")).loadDataFromUrl());
            assertSame("other connections keep the checks", defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(defaultVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // The finally block undoes any change to certificate validation and deletes the
            // keystore, even when an assertion fails.
            Target.restoreDefaultSslCertificateValidation();
            store.delete();
        }
    }

    static Intent waitForStartedActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the one found is kept in the
        // array instead of being fetched a second time.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static WebView webViewOf(ActivityController<? extends WebViewActivity> controller) {
        // The WebView is taken to be the first child of the activity's content frame.
        return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Hands the view's client an invalid certificate: true when it proceeds, false when it cancels. */
    static boolean proceedsOnInvalidCertificate(WebView web) {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        // Exactly one of proceed and cancel must have been called; the result reports which.
        assertNotEquals(shadowOf(handler).wasProceedCalled(), shadowOf(handler).wasCancelCalled());
        return shadowOf(handler).wasProceedCalled();
    }

    @Test
    public void pageWithoutAppletOpensInTheWebViewWhenTheAndroidUiIsOn() throws Exception {
        // With the Android UI on, a page without an applet opens in a WebView activity instead of
        // producing the no-web-visu error.
        MicroBrowser.useAndroidUI = true;
        try (LocalServer server = new LocalServer().page("/plain.htm", "<html>hello</html>")) {
            MicroBrowser view = startedView(null);
            jump(view, server.url("/plain.htm"));
            Intent started = waitForStartedActivity();
            assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
            // The intent has to resolve through the package manager, so the activity must be
            // declared for the app.
            assertNotNull(started.resolveActivityInfo(activity.getPackageManager(), 0));
            WebView web = webViewOf(Robolectric.buildActivity(WebViewActivity.class, started).setup());
            assertEquals(server.url("/plain.htm"), shadowOf(web).getLastLoadedUrl());
            // Without X_MB_TRUST_CERT, the plain WebView cancels on an invalid certificate.
            assertFalse(proceedsOnInvalidCertificate(web));

            // A named href target routes the page to SingleTopActivity, whose declared launch mode
            // is single top.
            view.mMBP.sHrefTarget = "detail";
            jump(view, server.url("/plain.htm"));
            started = waitForStartedActivity();
            assertEquals(SingleTopActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, started.resolveActivityInfo(activity.getPackageManager(), 0).launchMode);
            started.putExtra(MicroBrowserActivity.X_MB_TRUST_CERT, true);
            ActivityController<SingleTopActivity> single = Robolectric.buildActivity(SingleTopActivity.class, started).setup();
            web = webViewOf(single);
            assertEquals(server.url("/plain.htm"), shadowOf(web).getLastLoadedUrl());
            // A new intent to the running instance must load its start URL in the same WebView.
            // The X_MB_TRUST_CERT extra copied from the first intent makes that view proceed past
            // an invalid certificate.
            single.newIntent(new Intent(started).putExtra(MicroBrowserActivity.X_MB_START_URL, "http://127.0.0.1:1/next.htm"));
            assertEquals("http://127.0.0.1:1/next.htm", shadowOf(web).getLastLoadedUrl());
            assertTrue(proceedsOnInvalidCertificate(web));
        }
    }
}
