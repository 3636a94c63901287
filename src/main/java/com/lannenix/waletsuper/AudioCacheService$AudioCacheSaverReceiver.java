package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles saver results for savingFile only. On SAVED, CANCELLED or ERROR alike, the load deferred
 * by requestLoad is then started, so a failed save does not block the switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.lannenix.waletsuper.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String filename = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile))
            {
                service.sendSavedBroadcast(filename);
                service.saving = false;
                service.savingFile = "";
                // loadCache clears pendingLoad only when it starts the load. Clearing it here also
                // drops a load that loadCache ignored because that file was already loading.
                if(service.pendingLoad != null && service.pendingLoad.length() > 0)
                {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        }
        else if("com.lannenix.waletsuper.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile))
            {
                service.sendCancelledBroadcast(filename);
                service.saving = false;
                service.savingFile = "";
                if(service.pendingLoad != null && service.pendingLoad.length() > 0)
                {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        }
        else if("com.lannenix.waletsuper.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile))
            {
                service.sendErrorBroadcast();
                service.saving = false;
                service.savingFile = "";
                if(service.pendingLoad != null && service.pendingLoad.length() > 0)
                {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        }
    }
}
