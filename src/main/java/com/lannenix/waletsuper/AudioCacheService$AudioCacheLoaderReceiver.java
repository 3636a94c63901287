package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles loader results. Replies for any file other than loadingFile are ignored, so a stale load
 * cannot replace the cache.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.lannenix.waletsuper.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile))
            {
                // The loaded file becomes the one saved back on the next switch and in onDestroy.
                service.pendingSave = filename;
                // Replaces the whole map, dropping earlier entries along with the callback set in
                // onCreate. That is why a new callback is set below.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.lannenix.waletsuper.extra.AUDIO_CACHE");
                if(filename.equals(service.pendingLoad))
                    service.pendingLoad = "";
                service.cache.setCallback(new LoadListener(this));
                service.sendLoadedBroadcast(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if("com.lannenix.waletsuper.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile))
            {
                service.sendCancelledBroadcast(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if("com.lannenix.waletsuper.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile))
            {
                // The error broadcast carries no file name.
                service.sendErrorBroadcast();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
