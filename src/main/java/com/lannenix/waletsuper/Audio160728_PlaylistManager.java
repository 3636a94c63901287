/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. LOAD reads a stored playlist, rejects it when it is too
 * old, and puts it in the static currentPlaylist. EXPAND and SAVE work on that static value, so
 * they need an earlier successful LOAD or EXPAND, or a setCurrentPlaylist call. Each step writes
 * its PlaylistStatus to a field and to private SharedPreferences, which the static readStatus
 * helpers poll. CANCEL is caught on the main thread in onStartCommand, which flags the instance,
 * cancels the active storage and builder, and stops the service.
 */
package com.lannenix.waletsuper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 * <p>
 * Broadcasts events over:
 *      com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.PLAYLIST_LOADED
 *      com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 *      com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 *      com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.PLAYLIST_SAVED
 *      com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.ERROR
 */
public class Audio160728_PlaylistManager extends IntentService {
    /** Always stores a reference to the latest loaded or expanded playlist. */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile. Holds the storage object that the latest load
     * or save created.
     */
    private volatile PlaylistStorage storage = null;
    /**
     * Builder from the latest EXPAND. It is kept after the expand ends, so a later LOAD in the
     * same instance also checks whether it was cancelled.
     */
    private volatile PlaylistBuilder expander = null;

    /**
     * Set on the main thread by a CANCEL intent and never cleared, so every later LOAD or EXPAND
     * handled by this instance reports a cancelled status. A new instance starts false.
     */
    private volatile boolean cancelled = false;
    /**
     * Last status this instance set. It starts as UNKNOWN even when the persisted value differs,
     * and broadcastError and PLAYLIST_NOT_LOADED copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio160728_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio160728_PlaylistManager");
    }

    /**
     * Shared by all instances because it is static. LOAD and EXPAND replace it before
     * broadcasting.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // While saving, the storage is not marked cancelled here, so a save still underway when
        // the service is destroyed is not flagged.
        if(status != PlaylistStatus.SAVING) {
            if(storage != null) {
                if(storage.isInProgress() || storage.isRunning()) {
                    storage.state = StorageState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            // Only a builder that is still building or waiting is cancelled; a finished one keeps
            // its state.
            if(expander.isBuilding() || expander.isWaiting()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a LOAD or
     * EXPAND is still running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.lannenix.waletsuper.Audio160728.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(storage != null) {
                    storage.state = StorageState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent gives it no work.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent An intent used to start this service and perform a specific playlist
     *               action in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.lannenix.waletsuper.Audio160728.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Extra keys use the com.lannenix.waletsuper.PlaylistManager prefix without the
                // class part, unlike the action strings.
                final String filename = intent.getStringExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME");
                // A value of 0 or less disables the age check in loadPlaylist.
                final long MAX_AGE_MILLISECS = intent.getLongExtra("com.lannenix.waletsuper.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // default max age: 1 day
                // A missing or empty filename skips storage and is reported as ERROR_LOADING
                // through an ERROR broadcast. The FILENAME extra is left out when the filename is
                // null.
                if(filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, MAX_AGE_MILLISECS);
                    // Checked even when loaded is non-null, so a cancel that lands after reading
                    // wins. The builder checked here is the one left from an earlier EXPAND in
                    // this instance, if there was one.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if(loaded != null) {
                            Intent loaded_intent = new Intent();
                            loaded_intent.setAction("com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so that a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loaded;
                            loaded_intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loaded_intent);
                        }
                        else {
                            Intent failed_intent = new Intent();
                            failed_intent.setAction("com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            failed_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why nothing was loaded, for example STALE for
                            // an old file or NOT_FOUND for a missing one, as set in loadPlaylist.
                            failed_intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.STATUS", status.name());
                            failed_intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(failed_intent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.lannenix.waletsuper.Audio160728.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expand works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    final String playlist_id = playlist.getId();
                    // Each ID defaults to 0 when its extra is missing, and expand then fails and
                    // reports ERROR_EXPANDING.
                    final int FILES_RES_ID = intent.getIntExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RES_ID = intent.getIntExtra("com.lannenix.waletsuper.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.lannenix.waletsuper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TYPES_RES_ID = intent.getIntExtra("com.lannenix.waletsuper.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs the SAVE_AFTER_EXPANDING flag and a filename
                    // that is not empty.
                    final boolean save_after = !"".equals(filename) && intent.getBooleanExtra("com.lannenix.waletsuper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expanded;
                    // A CANCEL that arrived before this point skips building altogether.
                    if(cancelled) {
                        expanded = null;
                    }
                    else {
                        expanded = expand(playlist, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TYPES_RES_ID);
                    }
                    // Checks the CANCEL flag and the builder's own, so a cancel during build() wins
                    // over a non-null result.
                    if(cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else {
                        if(expanded != null) {
                            // EXPANDED is written before the broadcast and before any save. A save
                            // then moves the status on to SAVING, and then to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            Intent expanded_intent = new Intent();
                            expanded_intent.setAction("com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expanded_intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(expanded_intent);
                            if(save_after) { savePlaylist(expanded, filename); }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There was no playlist to expand, so the ERROR broadcast carries neither a
                    // filename nor a playlist ID.
                    broadcastError(null, null);
                }
            }
            else if("com.lannenix.waletsuper.Audio160728.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well as in savePlaylist, which sets SAVING only after its null and
                // empty checks pass.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last LOAD or EXPAND left, or one given to
                // setCurrentPlaylist. A null playlist ends in ERROR_SAVING.
                final Playlist stored = currentPlaylist;
                final String filename = intent.getStringExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME");
                savePlaylist(stored, filename);
            }
            else if("com.lannenix.waletsuper.Audio160728.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Performs the actual loading of playlist data from a data source.
     * @param filename A data source filename.
     * @param max_age_millisecs The maximum age of cached data in milliseconds.
     * @return The loaded playlist, if successful, or {@code null} otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist loaded = null;
        storage = new PlaylistStorage();
        if(storage != null) {
            try {
                // Taken before load, so the time spent loading does not count towards the age.
                final long now_millisecs = System.currentTimeMillis();
                storage.load(this, filename);
                // When the storage ends cancelled but not failed, no status is set here.
                // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                if(!storage.isCancelled() && !storage.isFailed()) {
                    final long age_millisecs = now_millisecs - storage.timestamp;
                    // Example: with a maximum age of 86,400,000 (one day) and a timestamp
                    // 90,000,000 ms before now, the age is 90,000,000, over the limit, so the
                    // status is STALE and nothing is read. A timestamp in the future gives a
                    // negative age, which is also STALE. A maximum of 0 or less skips the test.
                    if((max_age_millisecs > 0L) && ((age_millisecs < 0L) || (age_millisecs > max_age_millisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is read. If read returns null, the status is still
                        // FRESH and onHandleIntent sends PLAYLIST_NOT_LOADED.
                        loaded = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException x) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Expands a playlist with the tracks described by the given resource arrays.
     * @param playlist The playlist to expand.
     * @param files_id The resource ID of the array of filenames.
     * @param titles_id The resource ID of the array of titles.
     * @param descriptions_id The resource ID of the array of descriptions.
     * @param track_types_id The resource ID of the array of track types.
     * @return The expanded playlist, or {@code null} if it could not be built.
     */
    private Playlist expand(final Playlist playlist, final int files_id, final int titles_id
            , final int descriptions_id, final int track_types_id) {
        Playlist expanded_playlist = null;
        if(playlist != null) {
            Resources res = getResources();
            if (res != null) {
                // Stored in the field before building so that onStartCommand and onDestroy can
                // cancel it mid-build.
                expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                if(expander != null) {
                    // Resources.getStringArray throws Resources.NotFoundException for an ID that
                    // names no array, including the default 0. The playlist is then not expanded.
                    try {
                        final String[] files = res.getStringArray(files_id);
                        final String[] titles = res.getStringArray(titles_id);
                        final String[] descriptions = res.getStringArray(descriptions_id);
                        final String[] track_types = res.getStringArray(track_types_id);
                        // Starts from the playlist's existing tracks, adds its title, description
                        // and type as fields, then adds the four resource arrays as tracks.
                        // Whatever build returns is passed back to onHandleIntent.
                        expanded_playlist = expander.begin(playlist.getTracks())
                                .addField(playlist.getTitle())
                                .addField(playlist.getDescription())
                                .addField(playlist.getType())
                                .setTracks(files, titles, descriptions, track_types)
                                .build();
                    }
                    catch (final Resources.NotFoundException x) {
                        x.printStackTrace();
                    }
                }
            }
        }
        return expanded_playlist;
    }

    /**
     * Performs the actual saving of playlist data to a data source.
     * @param playlist The playlist to save.
     * @param filename A data source filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all skip saving and fall through
        // to ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load storage in the field, so a CANCEL during the save marks this one
            // cancelled.
            storage = new PlaylistStorage(playlist);
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved_intent = new Intent();
                saved_intent.setAction("com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved_intent.addCategory(Intent.CATEGORY_DEFAULT);

                saved_intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saved_intent);
                // Returning here keeps a successful save from reaching the error report below.
                return;
            }
            catch (final IOException x) {
                x.printStackTrace();
            }
        }
        // Reached after an IOException or a rejected argument. The ERROR broadcast carries the
        // filename when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus new_status) {
        // The field feeds the broadcast STATUS extras. The preference lets other components read
        // the status through readStatus even when no instance exists.
        status = new_status;
        SharedPreferences prefs = this.getSharedPreferences("com.lannenix.waletsuper.Audio160728.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", new_status.name());
                // commit writes synchronously, so the value is stored and visible to readStatus
                // once setStatus returns. Every call runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns the status that any instance of this class last stored, or UNKNOWN when none has
     * been stored yet. The string was written with name(), so valueOf maps it back to the same
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus curr_status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lannenix.waletsuper.Audio160728.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                curr_status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return curr_status;
    }

    /**
     * These report the last persisted status, not whether a request is running right now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void broadcastError(String filename, String playlist_id) {
        Intent error_intent = new Intent();
        error_intent.setAction("com.lannenix.waletsuper.Audio160728.PlaylistManager.broadcast.ERROR");
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so every caller sets the failing status just before calling.
        error_intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.STATUS", status.name());
        // A null filename or ID is left out, so receivers must treat both extras as optional.
        if(filename != null) {
            error_intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlist_id != null) {
            error_intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(error_intent);
    }
}
