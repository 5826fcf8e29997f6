/*
 * Drives MicroBrowserActivity and its MicroBrowser view under Robolectric with the shadowed
 * engine. The tests cover launch and restart, drawing, touch and pinch zoom, the text and image
 * callbacks, the edit panel, and link handling. They also cover engine notices, the options menu,
 * saved settings, export and import, the back key, background mode and storage. Most tests hand
 * the view an UPD_ code through engineUpdate. They then read what the shadow engine recorded, the
 * window flags, the started intents or the latest toast.
 */
package net.dravonia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Native graphics, so drawing produces real pixels, which the frame, text and SVG checks count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicroBrowserActivityTest extends AppTestSupport {

    static final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next intent started through the application, or null when none is left; each call
     * removes the intent it returns.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static int windowFlags(MicroBrowserActivity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    /** Hands an UPD_ code to the view as the engine's update() would, and runs what it posts. */
    static void engineUpdate(MicroBrowser view, int code) {
        view.handleUpdateEventsFromMicroBrowser(code);
        // Running the main looper executes what the view posted to the activity.
        idle();
    }

    @Test
    public void launchOpensTheViewAndHandsTheEngineItsStart() {
        // The start URL names a port the test never serves; only its hand-over to the engine is
        // checked.
        Intent extras = new Intent().putExtra("startURL", "http://127.0.0.1:9/visu.htm").putExtra("station_name", "Line 1");
        MicroBrowserActivity activity = launch(extras);
        LinearLayout layout = activity.findViewById(R.id.layout);
        // The view is the layout's second child.
        assertSame(activity.m_nativeView, layout.getChildAt(1));
        // MicroBrowser.onStartup, called by MainActivity, has started the web server (status 1),
        // and the engine knows both app directories.
        assertEquals(1, ShadowMicroBrowser.webServerStatus);
        assertEquals(activity.getCacheDir().toString(), ShadowMicroBrowser.cacheDir);
        assertEquals(activity.getFilesDir().toString(), ShadowMicroBrowser.filesDir);
        // The start URL is checked only after a frame has been drawn, and it reached the engine
        // exactly once.
        drawFrame(activity.m_nativeView);
        assertEquals("http://127.0.0.1:9/visu.htm", ShadowMicroBrowser.startUrl);
        assertEquals(1, ShadowMicroBrowser.startUrlCalls);
        // With the shadowed engine, the init ends in INIT_LIC_ERROR.
        assertEquals(MicroBrowser.INIT_LIC_ERROR, MicroBrowser.initCode);

        // A MAIN_UI event keeps the start URL that was given.
        activity.onMicroBrowserEvent(MicroBrowser.MAIN_UI);
        assertEquals("http://127.0.0.1:9/visu.htm", ShadowMicroBrowser.startUrl);
        MicroBrowserActivity second = launch(); // no start URL: the engine's own start page
        assertNull(ShadowMicroBrowser.startUrl);
        second.onMicroBrowserEvent(MicroBrowser.MAIN_UI);
        assertNull(ShadowMicroBrowser.startUrl);
    }

    @Test
    public void lostStaticStateRestartsMainActivity() {
        // staticVarInitialized is false after the reset and MainActivity never ran. The activity
        // therefore restarts MainActivity in a new, cleared task and finishes.
        MicroBrowserActivity activity = Robolectric.buildActivity(MicroBrowserActivity.class).create().get();
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstFrameShowsLoadingThenFramesUpdateAndRender() {
        // Set by hand so the activity does not restart MainActivity, although the engine was never
        // started through it.
        MicroBrowser.staticVarInitialized = true;
        MicroBrowserActivity activity = Robolectric.buildActivity(MicroBrowserActivity.class)
                .create().start().postCreate(null).resume().get();
        Bitmap first = drawFrame(activity.m_nativeView);
        // The first frame is black with white text; more than 20 white pixels are taken as the
        // Loading... text.
        assertEquals(Color.BLACK, first.getPixel(5, 5));
        int white = 0;
        for (int x = 0; x < first.getWidth(); x++)
            for (int y = 0; y < first.getHeight(); y++)
                if (first.getPixel(x, y) == Color.WHITE) white++;
        assertTrue("Loading... text drawn", white > 20);

        // From now on each update answers UPD_REDRAW. After three frames, the engine has seen at
        // least three updates and rendered at least twice.
        ShadowMicroBrowser.updateAnswer = MicroBrowser.UPD_REDRAW;
        drawFrame(activity.m_nativeView);
        drawFrame(activity.m_nativeView);
        assertTrue(ShadowMicroBrowser.updates >= 3);
        assertTrue(ShadowMicroBrowser.renders >= 2);
    }

    /**
     * Builds a finger event with one pointer for each x,y pair in xy, with ids counting up from 0.
     * For example, (100, 100, 200, 100) gives pointer 0 at (100, 100) and pointer 1 at (200, 100).
     * The event time is downTime + 10.
     */
    static MotionEvent touch(long downTime, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(downTime, downTime + 10, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Puts two fingers on one line, spreads them from 'from' to 'to' pixels apart, then lifts
     * both; the ratio to/from drives the zoom.
     */
    static void pinch(MicroBrowser view, long t, float from, float to) {
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN and POINTER_UP name the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouch(view, touch(t, MotionEvent.ACTION_DOWN, 100, 100));
        view.onTouch(view, touch(t, MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 100 + from, 100));
        view.onTouch(view, touch(t, MotionEvent.ACTION_MOVE, 100, 100, 100 + to, 100));
        view.onTouch(view, touch(t, MotionEvent.ACTION_POINTER_UP | second, 100, 100, 100 + to, 100));
        view.onTouch(view, touch(t, MotionEvent.ACTION_UP, 100, 100));
        idle();
    }

    @Test
    public void touchesReachTheEngineInBitmapCoordinatesAndPinchZoomSnaps() {
        MicroBrowser view = launch().m_nativeView;
        drawFrame(view);
        drawFrame(view);
        // With pan and zoom off, each touch goes straight to the engine.
        view.bIsPanZoomEna = false;
        view.onTouch(view, touch(1000, MotionEvent.ACTION_DOWN, 100, 50));
        // The recorded touch is action, pointer, x, y. In these checks down is 0, up is 1 and move
        // is 2. At this point the engine gets the screen point (100, 50) unchanged.
        assertArrayEquals(new int[] {0, 0, 100, 50}, ShadowMicroBrowser.lastTouch);
        view.onTouch(view, touch(1000, MotionEvent.ACTION_UP, 100, 50));
        assertArrayEquals(new int[] {1, 0, 100, 50}, ShadowMicroBrowser.lastTouch);

        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouch(view, touch(2000, MotionEvent.ACTION_DOWN, 100, 50));
        ShadowMicroBrowser.objectAt = 0x40000000; // a draggable object under the second finger
        view.onTouch(view, touch(2000, MotionEvent.ACTION_POINTER_DOWN | second, 100, 50, 200, 50));
        // Both fingers move. With an object under the second finger, the engine receives pointer
        // 1's move at (220, 50).
        view.onTouch(view, touch(2000, MotionEvent.ACTION_MOVE, 110, 50, 220, 50));
        assertArrayEquals("the second finger drags", new int[] {2, 1, 220, 50}, ShadowMicroBrowser.lastTouch);
        view.onTouch(view, touch(2000, MotionEvent.ACTION_POINTER_UP | second, 110, 50, 220, 50));
        view.onTouch(view, touch(2000, MotionEvent.ACTION_UP, 110, 50));
        // Nothing under the fingers again for the rest of the test.
        ShadowMicroBrowser.objectAt = -1;

        view.bIsPanZoomEna = true;
        // A spread from 100 to 195 px is a ratio of 1.95, which the view snaps to a factor of 2.
        pinch(view, 5000, 100, 195);
        assertEquals(2f, view.zoomScaleFactor.x, 0.001f);
        ShadowMicroBrowser.lastTouch = null;
        // A 20-fold spread; the factor stops at 10.
        pinch(view, 9000, 100, 2000);
        assertNull("a pinch is no tap", ShadowMicroBrowser.lastTouch);
        assertEquals(10f, view.zoomScaleFactor.x, 0.001f);

        view.bIsPanZoomEna = false;
        view.onTouch(view, touch(12000, MotionEvent.ACTION_DOWN, 200, 150));
        // Refreshes scrollerX and scrollerY, from which the expected point is computed.
        view.updateMyPosition();
        float left = view.mMBP.scrollerX, top = view.mMBP.scrollerY;
        // At factor 10 the engine gets the point relative to the scrolled page, divided by 10 and
        // rounded. For example, with scrollerX at -1000, x is (200 + 1000) / 10 = 120.
        assertArrayEquals(new int[] {0, 0, Math.round((200 - left) / 10), Math.round((150 - top) / 10)}, ShadowMicroBrowser.lastTouch);
        view.onTouch(view, touch(12000, MotionEvent.ACTION_UP, 200, 150));

        view.bIsPanZoomEna = true;
        int scrollerX = view.mMBP.scrollerX;
        view.onTouch(view, touch(15000, MotionEvent.ACTION_DOWN, 200, 150));
        view.onTouch(view, touch(15000, MotionEvent.ACTION_MOVE, 150, 150));
        // Dragging 50 px to the left lowers scrollerX by 50.
        assertEquals("pan", scrollerX - 50, view.mMBP.scrollerX);
        view.onTouch(view, touch(15000, MotionEvent.ACTION_UP, 150, 150));
        // Two taps 100 ms apart and a few pixels off make a double tap; the next frame applies it.
        view.onTouch(view, touch(20000, MotionEvent.ACTION_DOWN, 200, 150));
        view.onTouch(view, touch(20000, MotionEvent.ACTION_UP, 200, 150));
        view.onTouch(view, touch(20100, MotionEvent.ACTION_DOWN, 205, 152));
        view.onTouch(view, touch(20100, MotionEvent.ACTION_UP, 205, 152));
        drawFrame(view);
        assertEquals("double tap rescales to fit", 1f, view.zoomScaleFactor.x, 0.001f);
    }

    @Test
    public void textCallbacksMeasureAndDraw() {
        // The font arguments are null, 0 and 20 throughout; the longer string measures wider.
        float hello = MicroBrowser.jniGetStringWidth("Hello", null, 0, 20);
        assertTrue(hello > 0 && hello < MicroBrowser.jniGetStringWidth("Hello World", null, 0, 20));
        // A width one pixel more than Hello holds its 5 characters; 1000 px holds all 11.
        assertEquals(5, MicroBrowser.jniGetNrOfCharWithinWidth("Hello World", null, 0, 20, (int) hello + 1));
        assertEquals(11, MicroBrowser.jniGetNrOfCharWithinWidth("Hello World", null, 0, 20, 1000));
        assertTrue(MicroBrowser.jniGetFontHeight(null, 0, 20) >= 20);
        Bitmap bmp = MicroBrowser.jniCreateBitmap(100, 40);
        // The text holds a backslash followed by n, not a line break character.
        MicroBrowser.jniDrawText(bmp, "Hi\\nyou", 100, 40, 0x20 | 1, "Arial", 1, 16, Color.RED);
        int red = 0;
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 40; y++)
                if (Color.red(bmp.getPixel(x, y)) > 200 && Color.alpha(bmp.getPixel(x, y)) > 200) red++;
        // More than 10 strongly red, opaque pixels show that text was drawn.
        assertTrue(red > 10);
    }

    @Test
    public void imagesAreDecodedAndZipsUnpackedInTheCacheDir() throws Exception {
        // Launching sets MicroBrowser.cacheDir, where the image and zip names are looked up.
        launch();
        File cache = MicroBrowser.cacheDir;
        try (FileOutputStream out = new FileOutputStream(new File(cache, "a.png"))) {
            // A 7x5 PNG written to the cache dir decodes to a bitmap 7 px wide.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap png = MicroBrowser.jniDecodeImageFile("a.png");
        assertEquals(7, png.getWidth());
        try (FileOutputStream out = new FileOutputStream(new File(cache, "b.svg"))) {
            out.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\"><rect width=\"20\" height=\"10\" fill=\"#0000ff\"/></svg>".getBytes());
        }
        // The 20x10 SVG with a blue rectangle is rendered at its own size, and its middle pixel is
        // blue.
        Bitmap svg = MicroBrowser.jniDecodeImageFile("b.svg");
        assertEquals(20, svg.getWidth());
        assertEquals(Color.BLUE, svg.getPixel(10, 5));
        assertNull(MicroBrowser.jniDecodeImageFile("none.png"));

        // -1 for a missing archive; otherwise the count of extracted entries.
        assertEquals(-1, MicroBrowser.jniUnzipFile("none.zip", 1));
        zip(new File(cache, "v.zip"), "Page.XML");
        assertEquals(1, MicroBrowser.jniUnzipFile("v.zip", 1));
        // Names are stored in lower case, so Page.XML becomes page.xml.
        assertTrue(new File(cache, "page.xml").exists());
        zip(new File(cache, "tree.zip"), "img/", "img/Logo.png");
        // A directory entry and a file inside it count as 2. The folder is created, with the
        // file's name lowercased.
        assertEquals(2, MicroBrowser.jniUnzipFile("tree.zip", 1));
        assertTrue(new File(cache, "img/logo.png").isFile());
        zip(new File(cache, "evil.zip"), "../evil.txt");
        // An entry whose name leads out of the cache dir is not extracted: the count is 0 and
        // nothing appears in the parent directory.
        assertEquals(0, MicroBrowser.jniUnzipFile("evil.zip", 0));
        assertFalse(new File(cache.getParentFile(), "evil.txt").exists());
    }

    /**
     * Writes a zip with one entry per name. Names ending in / become directory entries without
     * data; the others hold one byte.
     */
    static void zip(File file, String... names) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write("x".getBytes());
                zip.closeEntry();
            }
        }
    }

    /**
     * Puts the edit request into the view's block and sends UPD_OPEN_SIP, as the engine does to
     * open the edit panel.
     */
    void openEdit(MicroBrowserActivity activity, int type, String value) {
        MicroBrowser view = activity.m_nativeView;
        view.mMBP.iEditType = type;
        view.mMBP.sEditName = "PPO_1";
        view.mMBP.sEditValue = value;
        engineUpdate(view, MicroBrowser.UPD_OPEN_SIP);
    }

    @Test
    public void editPanelHandsTheValueOrNullToTheEngine() {
        MicroBrowserActivity activity = launch();
        openEdit(activity, MicroBrowser.T_PPO, "42");
        assertEquals(View.VISIBLE, activity.myEditBoxLayout.getVisibility());
        assertTrue(activity.m_nativeView.isEditing());
        assertEquals("42", activity.mEditText.getText().toString());
        activity.mEditText.setText("43");
        // The panel's second child holds the buttons: the first confirms with the edited text, the
        // second cancels.
        LinearLayout buttons = (LinearLayout) activity.myEditBoxLayout.getChildAt(1);
        buttons.getChildAt(0).performClick();
        // The shadow records each value the view hands back under a key made of a number and the
        // name.
        assertEquals("43", ShadowMicroBrowser.values.get("1:PPO_1"));
        assertEquals(View.GONE, activity.myEditBoxLayout.getVisibility());
        assertFalse(activity.m_nativeView.isEditing());

        openEdit(activity, MicroBrowser.T_PASSWORDPPO, "secret");
        // A password edit gets a password input type, and the keyboard's Done action confirms like
        // the first button.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, activity.mEditText.getInputType());
        activity.mEditText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("secret", ShadowMicroBrowser.values.get("9:PPO_1"));

        openEdit(activity, MicroBrowser.T_PPO, "http://");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, activity.mEditText.getInputType());
        assertEquals(7, activity.mEditText.getSelectionStart());
        buttons.getChildAt(1).performClick();
        // Cancel still calls the engine, with null as the value.
        assertTrue(ShadowMicroBrowser.values.containsKey("1:PPO_1"));
        assertNull(ShadowMicroBrowser.values.get("1:PPO_1"));
    }

    @Test
    public void visuOpensSelfCommandsLocalFilesActionsPackagesDocumentsAndUrls() throws Exception {
        MicroBrowserActivity activity = launch();
        MicroBrowser view = activity.m_nativeView;
        File doc = new File(activity.getCacheDir(), "manual.pdf");
        new FileOutputStream(doc).close();
        File note = new File(activity.getFilesDir(), "note.txt");
        new FileOutputStream(note).close();
        try (LocalServer server = new LocalServer().page("/docs/report.pdf", "PDF")) {
            String[] hrefs = {doc.getPath(), "android.settings.SETTINGS", "net.dravonia.app",
                    "tel:123", server.url("/docs/report.pdf"), "file://" + note.getPath()};
            Intent[] started = new Intent[hrefs.length];
            for (int i = 0; i < hrefs.length; i++) {
                view.mMBP.sHref = hrefs[i];
                engineUpdate(view, MicroBrowser.UPD_START_ACTIVITY);
                final int k = i;
                // Each start is awaited, because the PDF download runs in the background.
                waitFor(() -> (started[k] = nextStarted()) != null);
            }
            // A cache file goes out as a content URI of the app's provider, typed from its
            // extension and with read permission granted.
            assertEquals("content://net.dravonia.app.provider/cache/manual.pdf", started[0].getData().toString());
            assertEquals("application/pdf", started[0].getType());
            assertTrue((started[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals("android.settings.SETTINGS", started[1].getAction());
            // A package name starts that package's launcher, here MainActivity of this app.
            assertEquals(MainActivity.class.getName(), started[2].getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, started[3].getAction());
            assertEquals("tel:123", started[3].getDataString());
            // The downloaded PDF is stored in the cache under its URL path with / turned into _,
            // giving docs_report.pdf.
            assertEquals("content://net.dravonia.app.provider/cache/docs_report.pdf", started[4].getDataString());
            assertEquals("content://net.dravonia.app.provider/files/note.txt", started[5].getDataString());
        }
        // the calculator: the first package named like one that has a launcher activity
        shadowOf(app).checkActivities(true);
        // From here on Robolectric refuses intents that no activity matches. org.calculator.a is
        // installed without any activity, and org.calculator.b with a launcher activity.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo service = new PackageInfo();
        service.packageName = "org.calculator.a";
        packages.installPackage(service);
        ComponentName calculator = new ComponentName("org.calculator.b", "org.calculator.b.Main");
        packages.addActivityIfNotPresent(calculator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(calculator, launcher);
        // Event 121 starts org.calculator.b, passing over the package that has no launcher.
        activity.onMicroBrowserEvent(121);
        assertEquals(calculator, nextStarted().getComponent());

        // self.close() finishes the activity instead of starting anything.
        view.mMBP.sHref = "self.close()";
        engineUpdate(view, MicroBrowser.UPD_START_ACTIVITY);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void engineNoticesShowToastsTrialAndMessageBox() {
        MicroBrowserActivity activity = launch();
        MicroBrowser view = activity.m_nativeView;
        view.mMBP.sMessage = "Tank full";
        // Each notice reads its text from the block: sMessage, validityDays, lastErrorCode or
        // sMessageBox.
        engineUpdate(view, MicroBrowser.UPD_NOTIFY_USER);
        assertEquals("Tank full", ShadowToast.getTextOfLatestToast());
        view.mMBP.validityDays = 3;
        engineUpdate(view, MicroBrowser.UPD_SHOW_VALIDITY);
        assertEquals("Trial version will expire in 3 days", ShadowToast.getTextOfLatestToast());
        view.mMBP.lastErrorCode = 7;
        engineUpdate(view, MicroBrowser.UPD_HANDLE_ERROR);
        assertEquals("Error 7 while loading the project", ShadowToast.getTextOfLatestToast());
        view.mMBP.sMessageBox = "Pump failed";
        engineUpdate(view, MicroBrowser.UPD_SHOW_MESSAGEBOX);
        assertEquals("Pump failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A negative validity shows the expiry toast at once. The activity finishes only after a
        // delay of under 1.6 s, and the view is disabled.
        view.mMBP.validityDays = -1;
        engineUpdate(view, MicroBrowser.UPD_SHOW_VALIDITY);
        assertEquals("Trial version has expired!\nApp will close!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        assertFalse(view.isEnabled());
    }

    @Test
    public void engineNoticesSetWindowFlagsPermissionsAndFinish() {
        MicroBrowserActivity activity = launch();
        MicroBrowser view = activity.m_nativeView;
        // Showing the status bar clears FLAG_FULLSCREEN and hiding sets it; the screen-on notices
        // set and clear FLAG_KEEP_SCREEN_ON.
        engineUpdate(view, MicroBrowser.UPD_SHOW_STATUSBAR);
        assertEquals(0, windowFlags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        engineUpdate(view, MicroBrowser.UPD_HIDE_STATUSBAR);
        assertNotEquals(0, windowFlags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        engineUpdate(view, MicroBrowser.UPD_KEEP_SCREEN_ON);
        assertNotEquals(0, windowFlags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        engineUpdate(view, MicroBrowser.UPD_STOP_SCREEN_ON);
        assertEquals(0, windowFlags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The write-permission bit in notify_flags makes the activity request the permission with
        // REQ_WRITE_PERMISSION.
        view.mMBP.notify_flags = MicroBrowser.REQ_WRITE_PERMISSION_BIT;
        engineUpdate(view, MicroBrowser.UPD_NOTIFY_FLAGS);
        assertEquals(MicroBrowser.REQ_WRITE_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(MicroBrowser.REQ_WRITE_PERMISSION,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied answer reaches the engine as 0 for WRITE_EXTERNAL_STORAGE.
        assertEquals("0", ShadowMicroBrowser.values.get("99:WRITE_EXTERNAL_STORAGE"));

        // UPD_KILLME finishes the activity and raises the static killme flag.
        engineUpdate(view, MicroBrowser.UPD_KILLME);
        assertTrue(activity.isFinishing());
        assertTrue(MicroBrowser.killme);
    }

    @Test
    public void optionsMenuTogglesAndSavesSettingsAndShowsInfo() {
        MicroBrowserActivity activity = launch();
        // RoboMenu lets the real menu be inflated without a window.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // checkVersion is hidden, and autoScale shows its default of true.
        assertFalse(menu.findItem(R.id.checkVersion).isVisible());
        assertTrue(menu.findItem(R.id.autoScale).isChecked());

        // Each item is selected once, in this order: full screen goes off second, and immersive
        // turns it back on sixth.
        int[] items = {R.id.autoScale, R.id.fullscreen, R.id.panZoom, R.id.sip, R.id.usb_host, R.id.immersive, R.id.antiAlias};
        for (int id : items) activity.onOptionsItemSelected(menu.findItem(id));
        android.content.SharedPreferences prefs = activity.getSharedPreferences("preferences", 0);
        assertFalse(prefs.getBoolean("auto_scale", true));
        assertFalse(activity.m_nativeView.bIsAutoScale);
        assertFalse(prefs.getBoolean("pan_zoom_ena", true));
        // sip toggles from 1 to 0, and the view's block follows.
        assertEquals(0, prefs.getInt("sip", 1));
        assertEquals(0, activity.m_nativeView.mMBP.sip);
        assertTrue(prefs.getBoolean("usb_host_ena", false));
        // Turning USB on sets the fixed USB path.
        assertEquals("/mnt/usb_storage", MicroBrowser.mUSBPath);
        assertTrue("immersive turns full screen on again", prefs.getBoolean("full_screen", false));
        assertTrue(prefs.getBoolean("immersive", false));
        assertTrue(activity.m_nativeView.bAntiAlias);

        // The menu is prepared again so its checks show the new state. Turning full screen off now
        // also turns immersive off and clears FLAG_FULLSCREEN.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.fullscreen));
        assertFalse("no immersive without full screen", prefs.getBoolean("immersive", true));
        assertEquals(0, windowFlags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity.onOptionsItemSelected(menu.findItem(R.id.versionInfo));
        assertEquals(activity.getAppVersionInfo(), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getAppVersionInfo().contains("1.7.0.156 (45)"));
        activity.onOptionsItemSelected(menu.findItem(R.id.showAppInfo));
        // App info opens a view intent.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void savedSettingsAreReadBackByANewProcess() {
        // Every setting gets a non-default value before saveData.
        MicroBrowserActivity.mIsFullScreen = false;
        MicroBrowserActivity.mImmersive = true;
        MicroBrowserActivity.mIsAutoScale = false;
        MicroBrowserActivity.mIsPanZoomEna = false;
        MicroBrowserActivity.mUSBEnabled = true;
        MicroBrowserActivity.mFileCounter = 12;
        MicroBrowserActivity.mSIP = 0;
        MicroBrowserActivity.saveData(app);

        // Back to defaults with build_nr 0, so only loadData can bring the saved values back.
        resetSettings();
        MicroBrowserActivity.build_nr = 0;
        MicroBrowserActivity.loadData(app);

        assertFalse(MicroBrowserActivity.mIsFullScreen);
        assertTrue(MicroBrowserActivity.mImmersive);
        assertFalse(MicroBrowserActivity.mIsAutoScale);
        assertFalse(MicroBrowserActivity.mIsPanZoomEna);
        assertTrue(MicroBrowserActivity.mUSBEnabled);
        assertEquals("/mnt/usb_storage", MicroBrowser.mUSBPath);
        assertEquals(12, MicroBrowserActivity.mFileCounter);
        assertEquals(0, MicroBrowserActivity.mSIP);
        // loadData sets build_nr to the current BUILD_NR, and close_time_s to the current time in
        // seconds, within 5 s.
        assertEquals(MicroBrowserActivity.BUILD_NR, MicroBrowserActivity.build_nr);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - MicroBrowserActivity.close_time_s) < 5);
        assertTrue(MicroBrowserActivity.loadDataDone);
    }

    @Test
    public void exportAndImportCopyTheSettingsFilesAfterPermissionAndConfirmation() throws Exception {
        MicroBrowserActivity activity = launch();
        File files = activity.getFilesDir();
        // uBrowsCo.xml and notes.txt go in the files dir, mb.log.txt in the cache dir.
        new FileOutputStream(new File(files, "uBrowsCo.xml")).close();
        new FileOutputStream(new File(files, "notes.txt")).close();
        new FileOutputStream(new File(activity.getCacheDir(), "mb.log.txt")).close();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // Without the permission, export first asks for it with request code 112 and exports once
        // it is granted.
        activity.onOptionsItemSelected(menu.findItem(R.id.exportApp));
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(112, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        File storage = activity.getMyExternalStorageDirectory();
        assertTrue(new File(storage, "uBrowsCo.xml").exists());
        assertTrue(new File(storage, "mb.log.txt").exists());
        // Only the settings file and the log are exported; notes.txt stays behind, so the count is
        // 2.
        assertFalse(new File(storage, "notes.txt").exists());
        assertEquals("2 files exported into\n " + storage, ShadowToast.getTextOfLatestToast());

        // With the permission already granted, export asks for confirmation instead.
        activity.onOptionsItemSelected(menu.findItem(R.id.exportApp));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_export), shadowOf(confirm).getMessage().toString());
        // The earlier toast is cleared, so the check below sees this export's toast.
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2 files exported into\n " + storage, ShadowToast.getTextOfLatestToast());

        // The local settings file is removed and MB_STATION.xml is placed in storage, so import
        // has two files to bring back.
        new File(files, "uBrowsCo.xml").delete();
        new FileOutputStream(new File(storage, "MB_STATION.xml")).close();
        activity.onOptionsItemSelected(menu.findItem(R.id.importApp));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2 files imported from\n " + storage, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(files, "uBrowsCo.xml").exists());
        assertTrue(new File(files, "MB_STATION.xml").exists());
        // After import the engine is told to reload its configuration, MainActivity is restarted
        // and this activity finishes.
        assertEquals("1", ShadowMicroBrowser.values.get("5:MB_Config_Reload"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyCancelsAnEditShortPressGoesBackLongPressFinishes() throws Exception {
        MicroBrowserActivity activity = launch();
        // With the edit panel open, the first back closes it and hands the engine null without
        // finishing.
        openEdit(activity, MicroBrowser.T_PPO, "5");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, activity.myEditBoxLayout.getVisibility());
        assertTrue(ShadowMicroBrowser.values.containsKey("1:PPO_1"));
        assertFalse(activity.isFinishing());
        // The second back finishes the activity: with the licence refused, the default back
        // behaviour applies.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue("licence refused: default back", activity.isFinishing());

        MicroBrowserActivity second = launch();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Held for 600 ms, the press counts as long: the activity finishes and isLongBackPressed
        // is set.
        Thread.sleep(600);
        second.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(second.isFinishing());
        assertTrue(MicroBrowser.isLongBackPressed);
    }

    @Test
    public void pausedAppWritesScreenStateAndWakesTheScreen() throws Exception {
        // With background running on, the paused app keeps calling the engine's update.
        MicroBrowser.runInBackgroundEnabled = true;
        MicroBrowserActivity activity = launch();
        lastLaunched().pause();
        // Pausing tells the engine the screen is on ("1" under MB_isScreenOn), and the update
        // count keeps rising.
        waitFor(() -> "1".equals(ShadowMicroBrowser.values.get("5:MB_isScreenOn")));
        int updates = ShadowMicroBrowser.updates;
        waitFor(() -> ShadowMicroBrowser.updates > updates);

        // wakeUp starts ScreenOnActivity in a new task. Its window turns the screen on over the
        // lock screen, and it finishes at once.
        activity.m_nativeView.wakeUp();
        Intent screenOn = nextStarted();
        assertEquals(ScreenOnActivity.class.getName(), screenOn.getComponent().getClassName());
        assertTrue((screenOn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ScreenOnActivity wake = Robolectric.buildActivity(ScreenOnActivity.class, screenOn).create().get();
        int flags = wake.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertTrue(wake.isFinishing());
        // Back in the foreground, the activity keeps the screen on.
        lastLaunched().resume();
        assertNotEquals(0, windowFlags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void storageDirFollowsTheUsbSettingAndOldCacheFilesGo() throws Exception {
        MicroBrowserActivity activity = launch();
        File usb = new File(activity.getFilesDir(), "usb");
        usb.mkdirs();
        // An existing USB directory becomes the storage dir; with no USB path, the app's external
        // files dir is used.
        MicroBrowser.mUSBPath = usb.getPath();
        assertEquals(usb, MicroBrowser.getStorageDirectory(activity, "App"));
        MicroBrowser.mUSBPath = null;
        assertEquals(activity.getExternalFilesDir(""), MicroBrowser.getStorageDirectory(activity, "App"));

        File old = new File(activity.getCacheDir(), "old.xml");
        File fresh = new File(activity.getCacheDir(), "fresh.xml");
        new FileOutputStream(old).close();
        new FileOutputStream(fresh).close();
        old.setLastModified(System.currentTimeMillis() - Duration.ofDays(3).toMillis());
        // With 2 as the limit, the file dated three days back is deleted and counted, and the new
        // one stays.
        assertEquals(1, MicroBrowser.clearCacheDir(activity, 2));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
