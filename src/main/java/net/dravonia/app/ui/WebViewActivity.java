package net.dravonia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dravonia.app.MicroBrowserActivity;

/**
 * Shows a page that is no web visualization (event 305) in a WebView. Links stay in this view;
 * an invalid certificate is accepted only when the user already trusted it for the visu.
 */
public class WebViewActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (getIntent().getBooleanExtra(MicroBrowserActivity.X_MB_TRUST_CERT, false))
                    handler.proceed();
                else
                    handler.cancel();
            }
        });
        setContentView(webView);
        loadStartUrl(getIntent());
    }

    /**
     * Loads the intent's start URL in the view.
     */
    void loadStartUrl(Intent intent) {
        String url = intent.getStringExtra(MicroBrowserActivity.X_MB_START_URL);
        if (url != null)
            webView.loadUrl(url);
    }
}
