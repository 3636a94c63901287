/*
 * Binds Audio160735 to the audio cache service. On connect it stores the service, sets the bound
 * flag and asks the service to load a named cache file. On disconnect it clears only the flag and
 * leaves the service reference set.
 */
package com.lannenix.waletsuper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
    implements ServiceConnection
{

    CacheServiceConnection2(Audio160735 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // Assumes the binder is a ServiceBinder wrapping an AudioCacheService. Any other binder
        // throws ClassCastException here.
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.requestLoad("Audio160735_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        audio.cacheServiceBound = false;
    }

    final Audio160735 audio;
}
