/*
 * Stores the cache service's instance on the owning activity, marks it bound and asks it to load
 * this activity's own cache file. Disconnection only clears the bound flag and leaves the stored
 * reference in place.
 */
package com.lannenix.waletsuper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the cache service and loads its cache file.
 */
final class AltCacheServiceConnection implements ServiceConnection {
    
    final Audio160728 owner;

    AltCacheServiceConnection(Audio160728 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast needs the binder to be a ServiceBinder wrapping an AudioCacheService; any other
        // binder throws ClassCastException.
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.cacheServiceBound = true;
        owner.audioCacheService.requestLoad("Audio160728_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        owner.cacheServiceBound = false;
    }
}
