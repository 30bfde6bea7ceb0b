package com.telverel.sms;

import android.content.Context;
import android.provider.Settings;

public class DevicesUtils {

    /**
     * The device's ANDROID_ID, which identifies the customer to the server. It may be null.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
