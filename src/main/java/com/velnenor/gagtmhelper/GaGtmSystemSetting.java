package com.velnenor.gagtmhelper;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The device-wide setting by which the user allows usage data to be sent. Until the user has
 * allowed it, Google Analytics is kept opted out.
 */
public class GaGtmSystemSetting {

    /** Settings.System key; 1 allows sending, anything else or no value forbids it. */
    static final String GA_ENABLED = "gagtm_ga_enabled";

    private GaGtmSystemSetting() {
    }

    static Uri getUri() {
        return Settings.System.getUriFor(GA_ENABLED);
    }

    static boolean isGaEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), GA_ENABLED, 0) == 1;
    }

    /**
     * Reads the setting and opts Google Analytics in or out to match it.
     */
    public static void readAndSetGaEnabled(Context context) {
        GoogleAnalytics.getInstance(context).setAppOptOut(!isGaEnabled(context));
    }
}
