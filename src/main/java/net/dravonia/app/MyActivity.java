package net.dravonia.app;

import android.app.Activity;

/**
 * What Target needs from the one that hosts it: the activity, its UI thread and the callbacks of
 * a URL jump.
 */
public interface MyActivity {

    boolean isFinishing();

    void runOnUiThread(Runnable runnable);

    boolean isVerbose();

    Activity getMyActivity();

    void onReloadUrl();

    void onUserAbortUrlJump();

    void onHtmlFileDone();

    void onUrlJumpDone(int resultCode);
}
