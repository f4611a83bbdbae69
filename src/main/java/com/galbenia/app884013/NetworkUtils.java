/*
 * Answers connectivity and storage questions through static methods, using a context stored once
 * by init; before init, the network checks report false. Download permission combines the
 * connection check with a metered test, so a connected metered link yields false.
 */
package com.galbenia.app884013;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache layer. It holds the application context, set by init, which
 * AudioCacheService calls from onCreate.
 */
public final class NetworkUtils {
    /**
     * Holds the application context, not the caller's, so a passed activity is not kept alive by
     * this static field.
     */
    static volatile Context appContext;

    private NetworkUtils() {}

    public static void init(Context context) {
        // A null argument leaves any earlier context in place.
        if (context != null)
            appContext = context.getApplicationContext();
    }

    /** False before init or when no network is connected. */
    public static boolean isNetworkAvailable() {
        Context context = appContext;
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True while the shared storage that holds cached files is mounted. */
    public static boolean isStorageAllowed() {
        // Only the exact MOUNTED state passes; a read-only mount reports false.
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /** Downloads run only on a connected network that is not metered, such as Wi-Fi. */
    public static boolean isDownloadAllowed() {
        Context context = appContext;
        if (context == null || !isNetworkAvailable()) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !cm.isActiveNetworkMetered();
    }
}
