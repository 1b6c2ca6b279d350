// Stand-in for Google Play services' availability check: always available, so the app's own ad
// code runs against the AdView stand-in.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, ignoring the context, unlike the real check of the device.
        return ConnectionResult.SUCCESS;
    }
}
