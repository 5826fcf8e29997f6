/*
 * Base of the Robolectric tests. Before each test it puts the app's static fields, settings and
 * request queue back to their defaults, and after each test it ends every activity that launch
 * started. launch goes the launcher's way, through MainActivity into MicroBrowserActivity. The
 * helpers draw a frame or run the main looper until a condition holds.
 */
package net.dravonia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Resets the app's static state and starts the app as its launcher does. */
public abstract class AppTestSupport {

    /**
     * Controllers of the activities launched in the current test, newest last; lastLaunched relies
     * on that order.
     */
    static final List<ActivityController<MicroBrowserActivity>> launched = new ArrayList<>();

    /** Ends the activities of a test, so that no RefreshTask of theirs takes the next test's requests. */
    @After
    public void destroyLaunched() {
        for (ActivityController<MicroBrowserActivity> c : launched) {
            // Only activities not yet destroyed are taken down, so a test may finish or destroy
            // one itself.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        launched.clear();
    }

    @Before
    public void resetStaticState() throws Exception {
        ShadowMicroBrowser.reset();
        MicroBrowser.staticVarInitialized = false;
        MicroBrowser.initCode = -1;
        MicroBrowser.runInBackgroundEnabled = false;
        MicroBrowser.useAndroidUI = false;
        MicroBrowser.mUSBPath = null;
        MicroBrowserActivity.loadDataDone = false;
        resetSettings();
        Target.lastMBUpdParam = null;
        // firstInit and startCalled are private statics, so they are reset through reflection.
        Field firstInit = MicroBrowser.class.getDeclaredField("firstInit");
        firstInit.setAccessible(true);
        firstInit.setBoolean(null, true);
        Field startCalled = MicroBrowserActivity.class.getDeclaredField("startCalled");
        startCalled.setAccessible(true);
        startCalled.setBoolean(null, false);
        // HttpQueue is one instance for the whole process, so requests left by an earlier test are
        // drained until it returns null.
        while (HttpQueue.getInstance().getNextRequest() != null) { }
    }

    /** The settings' defaults: a test's own changes do not reach the next test. */
    static void resetSettings() {
        MicroBrowserActivity.mIsFullScreen = true;
        MicroBrowserActivity.mImmersive = false;
        MicroBrowserActivity.mIsAutoScale = true;
        MicroBrowserActivity.mIsPanZoomEna = true;
        MicroBrowserActivity.mUSBEnabled = false;
        MicroBrowserActivity.mFileCounter = 0;
        MicroBrowserActivity.mSIP = 1;
    }

    /** Launches MainActivity with the given extras and follows it into MicroBrowserActivity. */
    static MicroBrowserActivity launch(Intent extras) {
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) launcher.putExtras(extras);
        // setup runs MainActivity through create, start and resume. Its onCreate starts
        // MicroBrowserActivity with the extras and then finishes.
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Robolectric does not start the next activity by itself, so the intent MainActivity
        // started is read from the application's record and built into its own controller.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MicroBrowserActivity> c = Robolectric.buildActivity(MicroBrowserActivity.class, next);
        c.setup();
        launched.add(c);
        return c.get();
    }

    static ActivityController<MicroBrowserActivity> lastLaunched() {
        return launched.get(launched.size() - 1);
    }

    static MicroBrowserActivity launch() {
        return launch(null);
    }

    /** Lays the view out at 400x300 and draws one frame. */
    static Bitmap drawFrame(View view) {
        // Only a view without a size is measured, so a view already laid out keeps its size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 400, 300);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles, then sleeps 10 ms so background threads get time to post. The last
        // idle runs whatever was posted as the condition came true.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
