/*
 * Stores the cache service's instance on the owning activity, marks cacheServiceActive and asks it
 * to load this activity's own cache file. Disconnection only clears the flag.
 */
package com.lannenix.waletsuper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the cache service and loads its cache file.
 */
final class CacheServiceConnection
implements ServiceConnection {
    
    final Audio160727 owner;

    CacheServiceConnection(Audio160727 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast needs the binder to be a ServiceBinder wrapping an AudioCacheService, or it
        // throws ClassCastException.
        owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.cacheServiceActive = true;
        owner.cacheService.requestLoad("Audio160727_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        owner.cacheServiceActive = false;
    }
}
