package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns downloader broadcasts into cache states for URIs the map contains. Others are ignored, for
 * example entries lost when a load replaced the map.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.lannenix.waletsuper.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String uri = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
            // Dereferences cache without a null check. This relies on onDestroy unregistering this
            // receiver before nulling cache.
            if(uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                String filePath = intent.getStringExtra("com.lannenix.waletsuper.extra.TO_PATH");
                service.cache.setStatus(uri, CacheState.DOWNLOADING);
                service.sendDownloadingBroadcast(uri, filePath);
            }
        }
        if("com.lannenix.waletsuper.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String uri = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                String filePath = intent.getStringExtra("com.lannenix.waletsuper.extra.TO_PATH");
                // The item is marked available before its status becomes DOWNLOADED.
                service.cache.setAvailable(uri, true);
                service.cache.setStatus(uri, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.lannenix.waletsuper.extra.AUTOPLAY", false);
                service.sendDownloadedBroadcast(uri, filePath, autoplay);
            }
        }
        else if("com.lannenix.waletsuper.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String uri = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.contains(uri))
                service.cache.setStatus(uri, CacheState.CANCELLED);
        }
        else if("com.lannenix.waletsuper.FileDownloader.broadcast.ERROR".equals(action))
        {
            String uri = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                service.cache.setStatus(uri, CacheState.ERROR);
                String msg = intent.getStringExtra("com.lannenix.waletsuper.extra.ERROR_MESSAGE");
                // With a message, the message is sent in the FILE extra. Without one, a generic
                // error with an empty FILE is sent. The URI is in neither.
                if(msg != null && msg.length() > 0)
                    service.sendFileError(msg);
                else
                    service.sendErrorBroadcast();
            }
        }
    }
}
