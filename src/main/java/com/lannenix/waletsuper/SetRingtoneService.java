/*
 * Reads the track, its asset folder and the sound kind from the intent, builds the MediaStore
 * column values, and then takes one of two paths by API level. From Android Q on, it inserts a row
 * in the public folder first and writes the copy through that row. Before Q, it writes the file
 * into the public directory and then inserts a row pointing at its path. Both paths end by making
 * the new row the default sound and broadcasting RINGTONE_SET. Any IOException or RuntimeException
 * ends in an ERROR broadcast instead.
 */
package com.lannenix.waletsuper;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link IntentService} that makes AUDIO_ITEM the default sound of RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track is copied into the
 * matching public folder of external storage, from the assets under AUDIO_FOLDER or over HTTP,
 * added to MediaStore as a sound of that kind and set as the default.
 * <p>
 * Broadcasts the outcome over:
 *      com.lannenix.waletsuper.SetRingtoneService.RINGTONE_SET
 *      com.lannenix.waletsuper.SetRingtoneService.ERROR
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        AudioItem item = intent.getParcelableExtra("com.lannenix.waletsuper.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.lannenix.waletsuper.SetRingtoneService.AUDIO_FOLDER");
        // A missing RINGTONE_TYPE extra falls back to the phone ringtone.
        int type = intent.getIntExtra("com.lannenix.waletsuper.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // The file name is the URI's last segment, so "clips/bell.mp3" gives "bell.mp3". A
            // null item or a URI without segments fails with IOException.
            String name = item == null ? null : Uri.parse(item.getUri()).getLastPathSegment();
            if(name == null)
                throw new IOException("No file to set as ringtone");
            String title = item.getTitle();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            ContentValues values = new ContentValues();
            // An empty or null title shows the file name instead.
            values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            // For the three known types exactly one flag is true. Any other type sets all three
            // false, yet publicFolder still files it under ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A row left by an earlier copy of the same file is replaced.
            ContentResolver resolver = getContentResolver();
            Uri sound;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder, and the copy is
                // written through the new row.
                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String relativePath = publicFolder(type) + "/";
                String where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                String[] args = { name, relativePath };
                // The query only decides whether a matching row exists; the delete uses the same
                // name and folder filter.
                Cursor old = resolver.query(table, new String[] { MediaStore.MediaColumns._ID }, where, args, null);
                if(old != null) {
                    if(old.getCount() > 0)
                        resolver.delete(table, where, args);
                    old.close();
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // The insert creates the file entry before any bytes exist, so a null result stops
                // here before copying.
                sound = resolver.insert(table, values);
                if(sound == null)
                    throw new IOException("MediaStore did not add " + relativePath + name);
                try {
                    copy(item, folder, resolver.openOutputStream(sound));
                }
                catch(IOException | RuntimeException e) {
                    // Drops the half-written row, so a failed copy leaves no empty sound behind,
                    // then rethrows to reach the ERROR broadcast.
                    resolver.delete(sound, null, null);
                    throw e;
                }
            }
            else {
                File target = new File(Environment.getExternalStoragePublicDirectory(publicFolder(type)), name);
                File parent = target.getParentFile();
                // The mkdirs result is ignored; a missing folder surfaces as an exception from
                // FileOutputStream.
                if(parent != null)
                    parent.mkdirs();
                copy(item, folder, new FileOutputStream(target));
                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // Rows with this exact path are removed before the insert, so each copied file has
                // one row.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                sound = resolver.insert(table, values);
                if(sound == null)
                    throw new IOException("MediaStore did not add " + path);
            }
            // Runs only after a row exists and the copy has succeeded on either path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            broadcast("RINGTONE_SET");
        }
        catch(IOException | RuntimeException e) {
            // No detail travels with the error; receivers only learn that setting the sound
            // failed.
            broadcast("ERROR");
        }
    }

    /**
     * Maps the sound kind to the public directory name; any unrecognised type lands in Ringtones.
     */
    private static String publicFolder(int type) {
        switch(type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies a bundled asset (folder/uri) or the remote file at the item's URI into out, and
     * closes it.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // out is closed in the finally block even when opening the source fails, so the caller's
        // stream is always released.
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if(item.isAsset())
                in = getAssets().open(folder + "/" + item.getUri());
            else {
                connection = (HttpURLConnection) new URL(item.getUri()).openConnection();
                // Connecting and each read may wait up to 30 seconds before failing with an
                // exception.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                // Any status other than 200, such as 404, is treated as a failed copy.
                if(code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + item.getUri());
                in = connection.getInputStream();
            }
            byte[] buffer = new byte[8192];
            int n;
            while((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        finally {
            out.close();
            if(in != null)
                in.close();
            if(connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String event) {
        Intent intent = new Intent("com.lannenix.waletsuper.SetRingtoneService." + event);
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
