package com.lannenix.waletsuper;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the map stored by AudioCacheSaver from the FILENAME file in
 * the app's storage. A file that does not exist yet gives an empty map.
 * <p>
 * Broadcasts, with FILENAME:
 *      com.lannenix.waletsuper.AudioCacheLoader.broadcast.LOADED (and the map in AUDIO_CACHE)
 *      com.lannenix.waletsuper.AudioCacheLoader.broadcast.ERROR
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String filename = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
        AudioCacheMap map = null;
        if(filename != null && filename.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    map = AudioCacheMap.read(in);
                }
                finally {
                    in.close();
                }
            }
            catch(FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            catch(IOException e) {
                // map stays null and ERROR is sent
            }
        }
        Intent done = new Intent("com.lannenix.waletsuper.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.setPackage(getPackageName());
        done.putExtra("com.lannenix.waletsuper.extra.FILENAME", filename);
        if(map != null)
            done.putExtra("com.lannenix.waletsuper.extra.AUDIO_CACHE", map);
        sendBroadcast(done);
    }
}
