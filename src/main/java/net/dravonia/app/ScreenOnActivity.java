package net.dravonia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started while the app is paused and the engine asks for the screen: turns the screen on over
 * the lock screen and finishes, so that MicroBrowserActivity comes back.
 */
public class ScreenOnActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
    }
}
