/*
 * Keeps an audio cache map inside an Android service and answers AudioDatabase item queries and
 * updates by forwarding them to that map. Downloads, cache saves and cache loads run in separate
 * services started by intent. Three receivers registered in onCreate turn the results of those
 * services into item state changes and AudioCache broadcasts. The service and its receivers share
 * the map, the file it was loaded from, and the names of the save and load in progress.
 * requestLoad saves the loaded file before loading a different one, and that load starts only
 * after the saver reports back.
 */
package com.lannenix.waletsuper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioDatabase {

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Swapped for the map the loader sends back after a load and set to null in onDestroy, so each
     * AudioDatabase method below checks it for null first.
     */
    AudioDatabase cache = new AudioCacheMap();
    /**
     * Name of the file the current map was loaded from, empty until a load succeeds; it is saved
     * back to that file before requestLoad loads a different file, and again in onDestroy.
     */
    String pendingSave = "";
    /**
     * File to load once the save of pendingSave ends; requestLoad sets it and the saver receiver
     * consumes it.
     */
    String pendingLoad = "";

    /**
     * Names of the save and load in progress, or empty when idle; save and loadCache refuse a
     * second request for the same name, and the receivers act only on results whose filename
     * matches.
     */
    String savingFile;
    String loadingFile;
    /**
     * Set when a save or load starts, and cleared when its result arrives, in onCreate and in
     * onDestroy.
     */
    boolean saving;
    boolean loading;
    private final Handler handler = new Handler();

    /**
     * Stored by setCallback; the cache map is given its own listener in onCreate, not this one.
     */
    CacheListener callback;

    ///////////////////////////////

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps do not reach it; older releases lack that overload and use the two-argument
        // form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    private void save(String file)
    {
        // Skips empty names, a missing map and a name already being saved, so repeated requests
        // for the same file while its save runs start only one saver.
        if(file != null && file.length() > 0 && cache != null && !file.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver receives the map itself as an extra, so this cast requires cache to be an
            // AudioCacheMap.
            AudioCacheMap map = (AudioCacheMap) cache;
            intent.putExtra("com.lannenix.waletsuper.extra.AUDIO_CACHE", map);
            intent.putExtra("com.lannenix.waletsuper.extra.FILENAME", file);
            // savingFile is set before the saver starts, because AudioCacheSaverReceiver matches
            // the SAVED, CANCELLED and ERROR results against it.
            saving = true;
            savingFile = file;
            startService(intent);
        }
    }


    final void loadCache(String file)
    {
        // Uses the same guards as save, keyed on loadingFile, so a load already running for this
        // file is not started twice.
        if(file != null && file.length() > 0 && cache != null && !file.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lannenix.waletsuper.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(intent);
            // The queued load is being served now, so the pending entry is cleared; a load of a
            // different file leaves pendingLoad unchanged.
            if(file.equals(pendingLoad))
                pendingLoad = "";
        }
    }

    ////////////////////////////////

    /**
     * Stores an outside {@code CacheListener} for this service.
     *
     * @param listener a {@code CacheListener} implementation.
     */
    @Override
    public final void setCallback(CacheListener listener) {
        callback = listener;
    }

    /**
     * Each AudioDatabase method from here to setAvailable forwards to cache. When cache is null,
     * as after onDestroy, reads return CacheItem.empty(), an empty string, false or
     * CacheState.NONE, and writes do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";

    }

    @Override
    public final boolean contains(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    @Override
    public final CacheState getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheState.NONE;
    }

    @Override
    public final void setStatus(String key, CacheState value) {
        if(cache != null)
            cache.setStatus(key, value);
    }

    @Override
    public final void setPath(String key, String path) {
        if(cache != null)
            cache.setPath(key, path);
    }

    @Override
    public final void setProgress(String key, int value) {
        if(cache != null)
            cache.setProgress(key, value);
    }

    @Override
    public final void setProgress(String key, int value, CacheState status) {
        if(cache != null)
            cache.setProgress(key, value, status);
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    @Override
    public final String createPath(String key) {
        return cache != null ? cache.createPath(key) : "";
    }

    @Override
    public final void setAvailable(String key, boolean value) {
        if(cache != null)
            cache.setAvailable(key, value);
    }

    ////////////////////////////////

    /**
     * Downloads an audio file from its URI. If successfully downloaded, the absolute path
     * to the file will be available on the item at the given URI.
     *
     * @param uri     the audio's URI to download.
     * @param replace whether or not to replace an existing file if it exists.
     * @return {@code true} if the audio is already cached or was queued properly, {@code false} otherwise.
     */
    public final boolean download(String uri, boolean replace, boolean autoStart) {
        if(cache != null)
        {
            // A null or empty URI is refused before the cache or the network is consulted.
            if(uri == null || uri.length() < 1)
                return false;

            //If we're not replacing, then if we have the item,
            // it is a valid reference, and we can play it, return.
            if(!replace && cache.isCached(uri))
            {
                String filePath = cache.getPath(uri);
                // A cached entry counts only if its file is still on disk. In that case the item
                // is marked READY, and ALREADY_IN_CACHE carries its path and the autoplay flag,
                // with no network use. A cached item whose file is gone falls through to a fresh
                // download.
                if(new File(filePath).exists())
                {
                    cache.setStatus(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri);
                    intent.putExtra("com.lannenix.waletsuper.extra.TO_PATH", filePath);
                    intent.putExtra("com.lannenix.waletsuper.extra.AUTOPLAY", autoStart);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // With no network, or with cache null, the method returns false and leaves the item's
            // status unchanged.
            if(NetworkUtils.isAvailable())
            {
                // QUEUED marks the item until the downloader's DOWNLOADING broadcast moves it on.
                // A true return means only that the request was queued; the outcome arrives later
                // through FileDownloaderReceiver.
                cache.setStatus(uri, CacheState.QUEUED);

                // The cache directory is created first so the downloader can write into it.
                // createPath derives the target path for the URI and setPath records it on the
                // item, which is why TO_PATH is read back with getPath.
                new File(cache.getCacheDirPath()).mkdirs();
                String to = cache.createPath(uri);
                cache.setPath(uri, to);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri);
                intent.putExtra("com.lannenix.waletsuper.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.lannenix.waletsuper.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lannenix.waletsuper.extra.AUTOPLAY", autoStart);
                // With replace set the downloader overwrites a file already at the path.
                intent.putExtra("com.lannenix.waletsuper.extra.OVERWRITE", replace);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.lannenix.waletsuper.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels a download process given the audio's URI.
     *
     * @param uri the audio's URI to download.
     */
    public final void cancelDownload(String uri) {
        if(cache != null && uri != null && uri.length() > 0)
        {
            // Only an item in DOWNLOADING gets a CANCEL intent sent to FileDownloader; QUEUED and
            // every other state are left alone. The item becomes CANCELLED only when the
            // downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
            CacheState state = cache.getStatus(uri);
            if(state != CacheState.QUEUED)
                if(state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.lannenix.waletsuper.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri);
                    startService(intent);
                }
        }
    }


    /**
     * Deletes the cached file of an audio. If the file doesn't exist on disk,
     * the item is simply marked as not available. Otherwise the file is deleted
     * in a background task.
     *
     * @param uri the audio's URI to perform the delete.
     * @return {@code true} if the request was accepted, {@code false} otherwise.
     */
    public final boolean deleteAudio(String uri) {
        // The request is accepted only for a non-empty URI of a cached item while NetworkUtils
        // reports the network available. It then returns true even when the stored path is empty
        // and nothing is done.
        if(cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(uri))
        {
            String filePath = cache.getPath(uri);
            if(filePath != null && filePath.length() > 0)
            {
                if(new File(filePath).exists())
                {
                    // The listener receives the service, the URI and the path, so the result of
                    // the background delete is handled outside this method.
                    DeleteTask deleteTask = new DeleteTask(new DeleteTaskListener(this, uri, filePath));
                    deleteTask.execute(filePath);
                }
                else
                {
                    // When the file is already gone, the item is marked unavailable and READY at
                    // once, and no task runs.
                    cache.setAvailable(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void requestLoad(String file)
    {
        if(file != null && file.length() > 0)
        {
            // There are three cases. With nothing loaded yet, the file loads at once. With another
            // file loaded, the new file waits in pendingLoad while the loaded file is saved, and
            // the load starts when the saver reports. A request for the file already loaded clears
            // the queue and does nothing. Example: with pendingSave "a.dat", requestLoad("b.dat")
            // sets pendingLoad to "b.dat" and saves "a.dat"; the SAVED broadcast for "a.dat" then
            // calls loadCache("b.dat").
            if(pendingSave == null || pendingSave.length() == 0)
                loadCache(file);
            else if(!file.equals(pendingSave))
            {
                pendingLoad = file;
                save(pendingSave);
            }
            else
                pendingLoad = "";
        }
    }

    ///////////////////////////////

    void sendFileError(String message)
    {
        // The three error senders share the ERROR action and differ only in their extras. Here the
        // given text goes under FILE; sendErrorMessage adds ERROR_MESSAGE next to FILE;
        // sendErrorBroadcast sends an empty FILE.
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.FILE", message);
        sendBroadcast(intent);
    }

    void sendErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lannenix.waletsuper.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    void sendErrorBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.FILE", "");
        sendBroadcast(intent);
    }

    void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void sendLoadedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void sendStatusBroadcast(String filename, CacheState newState)
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so a receiver can turn it back into a value with
        // CacheState.valueOf.
        intent.putExtra("com.lannenix.waletsuper.extra.STATUS", newState.name());
        intent.putExtra("com.lannenix.waletsuper.extra.FILE", filename);
        sendBroadcast(intent);
    }

    void sendCancelledBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void sendDownloadingBroadcast(String uri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri);
        intent.putExtra("com.lannenix.waletsuper.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }


    void sendDeletedBroadcast(String uri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri);
        intent.putExtra("com.lannenix.waletsuper.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    void sendDownloadedBroadcast(String uri, String filePath, boolean autoStart)
    {
        Intent intent = new Intent();
        intent.setAction("com.lannenix.waletsuper.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri);
        intent.putExtra("com.lannenix.waletsuper.extra.TO_PATH", filePath);
        // autoStart comes from the downloader's AUTOPLAY extra, which echoes the flag passed to
        // download.
        intent.putExtra("com.lannenix.waletsuper.extra.AUTOPLAY", autoStart);
        sendBroadcast(intent);
    }


    ///////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // onCreate runs before any onStartCommand or onBind, so NetworkUtils holds the application
        // context before download or deleteAudio can be reached through them.
        NetworkUtils.appContext = getApplicationContext();
        //use a fresh cache map if none or only the shared default one is set.
        if(cache == null || cache == AudioCacheMap.DEFAULT)
            cache = new AudioCacheMap();
        // The map reports item changes to a CacheUpdateListener for this service; a map loaded
        // later gets a LoadListener instead.
        cache.setCallback(new CacheUpdateListener(this));

        // Each receiver is created and registered only while its field is null. Registering the
        // saver and loader receivers also resets saving and loading to idle.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannenix.waletsuper.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lannenix.waletsuper.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lannenix.waletsuper.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lannenix.waletsuper.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannenix.waletsuper.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lannenix.waletsuper.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lannenix.waletsuper.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannenix.waletsuper.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lannenix.waletsuper.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lannenix.waletsuper.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.lannenix.waletsuper.AudioCache.action.START"))
        {
            //nothing to do, the service is already running
        }
        else if(action.equals("com.lannenix.waletsuper.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
            if(file == null || file.length() == 0)
                file = "com.lannenix.waletsuper_cache.dat";
            save(file);
        }
        else if(action.equals("com.lannenix.waletsuper.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
            if(file == null || file.length() == 0)
                file = "com.lannenix.waletsuper_cache.dat";
            loadCache(file);
        }
        else if(action.equals("com.lannenix.waletsuper.AudioCache.action.SET_ITEM"))
        {
          //not handled
        }
        else if(action.equals("com.lannenix.waletsuper.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE and AUTOPLAY default to false when absent, and the boolean results of
            // download and deleteAudio are dropped here.
            download(intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI"), intent.getBooleanExtra("com.lannenix.waletsuper.extra.OVERWRITE", false), intent.getBooleanExtra("com.lannenix.waletsuper.extra.AUTOPLAY", false));
        }
        else if(action.equals("com.lannenix.waletsuper.AudioCache.action.DELETE"))
        {
            deleteAudio(intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI"));
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // start intents are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The loaded file is saved before cache is set to null, because save does nothing without
        // a map. With nothing loaded, pendingSave is empty and no save starts.
        save(pendingSave);

        if(cache != null)
            cache.setCallback(null);
        cache = null;
    }

    /**
     * Turns FileDownloader results into item states and AudioCache broadcasts; broadcasts for URIs
     * the map does not contain are ignored.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lannenix.waletsuper.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
                // DOWNLOADING moves the item out of QUEUED and passes the target path on to
                // listeners.
                if(uri != null && uri.length() > 0 && service.cache.contains(uri))
                {
                    String filePath = intent.getStringExtra("com.lannenix.waletsuper.extra.TO_PATH");
                    service.cache.setStatus(uri, CacheState.DOWNLOADING);
                    service.sendDownloadingBroadcast(uri, filePath);
                }
            }
            // DOWNLOADED marks the file available before setting the status, then rebroadcasts
            // with the autoplay flag the downloader echoed back.
            if("com.lannenix.waletsuper.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && service.cache.contains(uri))
                {
                    String filePath = intent.getStringExtra("com.lannenix.waletsuper.extra.TO_PATH");
                    service.cache.setAvailable(uri, true);
                    service.cache.setStatus(uri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lannenix.waletsuper.extra.AUTOPLAY", false);
                    service.sendDownloadedBroadcast(uri, filePath, autoplay);
                }
            }
            else if("com.lannenix.waletsuper.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
                // A cancelled download only changes the status; no AudioCache broadcast is sent.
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
                    // A non-empty message is passed on through sendFileError; otherwise the
                    // generic error with an empty FILE is sent.
                    if(msg != null && msg.length() > 0)
                        service.sendFileError(msg);
                    else
                        service.sendErrorBroadcast();
                }
            }
        }
    }

    /**
     * Ends a save on SAVED, CANCELLED or ERROR, but only for the file in savingFile. Each outcome
     * clears the save state and then starts the load that requestLoad queued, so that load goes
     * ahead even when the save did not complete.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service)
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
                    if(service.pendingLoad != null && service.pendingLoad.length() > 0)
                    {
                        // loadCache already clears pendingLoad when the names match; the
                        // assignment after it leaves it empty in every case.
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

    /**
     * Handles AudioCacheLoader results only for the file in loadingFile; cancelled and failed
     * loads clear the load state and keep the current map.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service)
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
                    // The loaded file becomes pendingSave, so it is saved back before requestLoad
                    // loads another file, and in onDestroy.
                    service.pendingSave = filename;
                    // The map sent by the loader replaces the current one along with all its
                    // items; the cast requires the extra to be an AudioCacheMap.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.lannenix.waletsuper.extra.AUDIO_CACHE");
                    if(filename.equals(service.pendingLoad))
                        service.pendingLoad = "";
                    // The new map's listener is a LoadListener built on this receiver, not the
                    // CacheUpdateListener set in onCreate.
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
                    service.sendErrorBroadcast();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}
