/*
 * Stores, per host name and in private shared preferences, whether an invalid certificate was
 * accepted for good.
 */
package net.dravonia.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's "always" answer to an invalid certificate, kept per host.
 */
public class SSLBypass {

    static final String PREFERENCES = "ssl_bypass";

    private final SharedPreferences preferences;

    public SSLBypass(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isBypassForUrlEnabled(String url) {
        // False for a null URL, a URL without a host, or a host never stored.
        String host = url != null ? Target.getHostname(url) : null;
        return host != null && preferences.getBoolean(host, false);
    }

    public void setBypassForUrl(String url, boolean enabled) {
        String host = url != null ? Target.getHostname(url) : null;
        // apply writes in the background. A null URL or host stores nothing.
        if (host != null)
            preferences.edit().putBoolean(host, enabled).apply();
    }
}
