/*
 * Runs the app end to end as its host would and reports what the engine ended up with. Launch
 * properties become extras on a MainActivity intent, the activity that MainActivity starts is
 * driven through its lifecycle, and its window is drawn before the results are printed.
 */
package net.dravonia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would: -Dstart.url and -Dstation.name go to MainActivity, then a few
 * frames are drawn and the first (the loading screen) is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestSupport {

    @Test
    public void run() throws Exception {
        Intent extras = new Intent();
        String url = System.getProperty("start.url");
        // An empty or absent start.url adds no extra, so the engine uses its own start page as
        // printed below; station.name is always sent, defaulting to an empty string.
        if (url != null && !url.isEmpty()) extras.putExtra(MicroBrowserActivity.X_MB_START_URL, url);
        extras.putExtra(MicroBrowserActivity.STATION_NAME_KEY, System.getProperty("station.name", ""));
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // MainActivity passes the launch on by starting another activity; that started intent is
        // taken from the shadow queue and used to build MicroBrowserActivity step by step.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MicroBrowserActivity activity = Robolectric.buildActivity(MicroBrowserActivity.class, next)
                .create().start().postCreate(null).resume().get();
        View window = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 640 so that draw fills the
        // bitmaps, which have the same size.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 640);
        Bitmap screen = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // Each frame draws into a fresh bitmap and then idle() lets queued work run before the
        // next draw; only frame 0 is kept, so the PNG shows the first drawn state.
        for (int frame = 0; frame < 3; frame++) {
            Bitmap shot = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            if (frame == 0) screen = shot;
            idle();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Engine start URL:      " + ShadowMicroBrowser.startUrl
                + (ShadowMicroBrowser.startUrl == null ? " (its own start page)" : ""));
        System.out.println("Web server status:     " + MicroBrowser.getWebServerStatus());
        System.out.println("Init code:             " + MicroBrowser.initCode
                + (MicroBrowser.initCode == MicroBrowser.INIT_LIC_ERROR ? " (INIT_LIC_ERROR: licence refused)" : ""));
        System.out.println("Screen saved:          target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }
}
