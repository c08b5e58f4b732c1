package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for code that has no Context at hand. The application context is
 * set by AudioCacheService.onCreate; every caller runs with that service created.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context c) {
        // The static field keeps the application context, not the service, so it never holds on to
        // the service after it ends.
        context = c.getApplicationContext();
    }

    /** True when a network connection is up; false when it cannot be told (no context yet). */
    public static boolean isOnline() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network. isConnected is false while a
        // connection is still being set up.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when external storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        // Storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
