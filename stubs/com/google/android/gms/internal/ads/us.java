package com.google.android.gms.internal.ads;

import android.util.Log;

/**
 * Stand-in for the ad SDK's internal logger: g logs a warning.
 */
public final class us {
    public static void g(String message) {
        Log.w("Ads", message);
    }
}
