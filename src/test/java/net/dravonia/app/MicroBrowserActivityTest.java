package net.dravonia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MicroBrowserActivityTest extends AppTestSupport {

    @Test
    public void launchOpensTheViewAndHandsTheEngineItsStart() {
        Intent extras = new Intent().putExtra("startURL", "http://127.0.0.1:9/visu.htm").putExtra("station_name", "Line 1");
        MicroBrowserActivity activity = launch(extras);
        LinearLayout layout = activity.findViewById(R.id.layout);
        assertSame(activity.m_nativeView, layout.getChildAt(1));
        assertEquals(1, ShadowMicroBrowser.webServerStatus);
        assertEquals(activity.getCacheDir().toString(), ShadowMicroBrowser.cacheDir);
        assertEquals(activity.getFilesDir().toString(), ShadowMicroBrowser.filesDir);
        drawFrame(activity.m_nativeView);
        assertEquals("http://127.0.0.1:9/visu.htm", ShadowMicroBrowser.startUrl);
        assertEquals(MicroBrowser.INIT_LIC_ERROR, MicroBrowser.initCode);
    }
}
