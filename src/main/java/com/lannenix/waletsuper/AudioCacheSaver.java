/*
 * Writes a parcelled cache map to a private app file on the service's worker thread, then
 * broadcasts the outcome. onHandleIntent takes the FILENAME and AUDIO_CACHE extras, stores the map
 * with AudioCacheMap.write, and sends SAVED or ERROR only to this package, echoing the file name
 * so receivers can match the reply to their request.
 */
package com.lannenix.waletsuper;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An {@link IntentService} that writes the AUDIO_CACHE map to the FILENAME file in the app's
 * storage (format: AudioCacheMap.write).
 * <p>
 * Broadcasts, with FILENAME:
 *      com.lannenix.waletsuper.AudioCacheSaver.broadcast.SAVED
 *      com.lannenix.waletsuper.AudioCacheSaver.broadcast.ERROR
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String filename = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.lannenix.waletsuper.extra.AUDIO_CACHE");
        // Stays ERROR when the file name is null or empty, the map extra is missing, or writing
        // throws.
        String result = "ERROR";
        if(filename != null && filename.length() > 0 && map != null) {
            try {
                // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    map.write(out);
                }
                finally {
                    // Closing flushes the buffer, so a failure here also leaves ERROR, because
                    // result is only set after close returns.
                    out.close();
                }
                result = "SAVED";
            }
            catch(IOException e) {
                // result stays ERROR
            }
        }
        Intent done = new Intent("com.lannenix.waletsuper.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.setPackage(getPackageName());
        done.putExtra("com.lannenix.waletsuper.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
