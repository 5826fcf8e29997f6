/*
 * Checks the engine's HTTP path against a LocalServer. A queued request reaches the engine's
 * result callback, and a row of failures closes the app. loadFileInCache stores only successful
 * answers, and the version check compares build numbers.
 */
package net.dravonia.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EngineHttpTest extends AppTestSupport {

    @Test
    public void queuedEngineRequestIsLoadedAndItsResultHandedBack() throws Exception {
        try (LocalServer server = new LocalServer().page("/data.xml", "<v>1</v>")) {
            launch();
            HttpReq req = new HttpReq(server.url("/data.xml"));
            // Each queued request carries an engine handle; here a plain object.
            req.nativeHttpReq = new Object();
            HttpQueue.getInstance().addRequest(req);
            waitFor(() -> !ShadowMicroBrowser.httpResults.isEmpty());
            // The very same request object comes back, with status 200 and the body bytes in data.
            assertSame(req, ShadowMicroBrowser.httpResults.get(0));
            assertEquals(200, (int) ShadowMicroBrowser.httpResultCodes.get(0));
            assertEquals("<v>1</v>", new String(req.data, "UTF-8"));
        }
    }

    @Test
    public void moreThanTwentyFailuresInARowSendTheCloseEvent() throws Exception {
        // A static flag, put back in finally so later tests start without it.
        MicroBrowser.useAndroidUI = true;
        try {
            MicroBrowserActivity activity = launch();
            // 21 requests go to port 1 on the loopback address, and the test expects each of them
            // to fail. The close event is sent only after more than twenty failures in a row.
            for (int i = 0; i < 21; i++) {
                HttpReq req = new HttpReq("http://127.0.0.1:1/x");
                req.nativeHttpReq = new Object();
                HttpQueue.getInstance().addRequest(req);
            }
            waitFor(() -> ShadowMicroBrowser.httpResults.size() == 21);
            assertTrue(activity.isFinishing());
        } finally {
            MicroBrowser.useAndroidUI = false;
        }
    }

    @Test
    public void loadFileInCacheStoresOnly200AndRefusesReservedNames() throws Exception {
        try (LocalServer server = new LocalServer().page("/logo.png", "PNGDATA")) {
            launch();
            MBUpdParam upd = new MBUpdParam();
            // The return value is 7, the length of PNGDATA, and the cached file holds those bytes.
            assertEquals(7, MicroBrowser.loadFileInCache(server.url("/logo.png"), "logo.png", (Object) upd));
            assertEquals("PNGDATA", new String(Files.readAllBytes(new File(MicroBrowser.cacheDir, "logo.png").toPath())));
            assertEquals(200, upd.httpCode);

            // The server answers 404 for a path that has no context, and nothing is written.
            assertEquals(0, MicroBrowser.loadFileInCache(server.url("/none.png"), "none.png", upd));
            assertEquals(404, upd.httpCode);
            assertFalse(new File(MicroBrowser.cacheDir, "none.png").exists());

            int before = server.requests.size();
            // The name @PPO_1 is refused before any request is sent. The server's request count
            // stays the same, and httpCode reads 404.
            assertEquals(0, MicroBrowser.loadFileInCache(server.url("/logo.png"), "@PPO_1", upd));
            assertEquals(404, upd.httpCode);
            assertEquals(before, server.requests.size());
        }
    }

    @Test
    public void versionCheckTellsANewerBuildFromTheSameBuild() throws Exception {
        try (LocalServer server = new LocalServer().page("/new.txt", "BUILD_NR=131\nVERSION=1.8.0\n")
                .page("/same.txt", "BUILD_NR=130\nVERSION=1.7.0\n")) {
            MicroBrowserActivity activity = launch();
            // Build 131 is reported as a new version with its VERSION text; 130 counts as no
            // update.
            activity.new DownloadTask().execute(server.url("/new.txt"));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("New version available: 1.8.0", ShadowToast.getTextOfLatestToast());
            activity.new DownloadTask().execute(server.url("/same.txt"));
            waitFor(() -> activity.getString(R.string.update_no).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
