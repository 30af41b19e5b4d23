/*
 * Stand-in for Google Play services' ProviderInstaller (not served here): the platform's own security
 * provider is used as it is, so it reports the provider installed.
 */
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

public class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        // Calls back at once, not asynchronously.
        listener.onProviderInstalled();
    }
}
