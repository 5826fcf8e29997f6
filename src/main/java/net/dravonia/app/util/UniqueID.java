package net.dravonia.app.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id.
 */
public class UniqueID {

    private final Context context;

    public UniqueID(Context context) {
        this.context = context;
    }

    /**
     * @return Settings.Secure.ANDROID_ID, or null when there is none
     */
    public String getSerial() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.isEmpty() ? null : id;
    }
}
