package com.lannenix.waletsuper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the audio cache.
 */
final class NetworkUtils {

    /** The application context, set by AudioCacheService.onCreate. */
    static Context appContext;

    private NetworkUtils() {
    }

    /** True while the active network is connected; false before AudioCacheService has started. */
    static boolean isAvailable() {
        if(appContext == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True while external storage, which holds the cached files, is mounted. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
