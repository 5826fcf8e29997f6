package net.dravonia.app.ui;

import android.content.Intent;

/**
 * The WebView of a named link target. Declared singleTop: a new link to the target is loaded in
 * the running view instead of opening another one.
 */
public class SingleTopActivity extends WebViewActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadStartUrl(intent);
    }
}
