/*
 * Reconciles each playlist item's cache entry on a background thread and reports whether anything
 * was set. It reads the owner's playlist and services, drops availability of files that vanished,
 * re-submits queued downloads and moves playing or streaming states off items that are no longer
 * current. The current item takes the service's playback state. onPostExecute refreshes the list
 * adapter only on a true result.
 */
package com.lannenix.waletsuper;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache states of the playlist items in line with the player
 * and refreshes the list if anything changed.
 */
final class CacheRefreshTask extends AsyncTask {
    
    /**
     * Has no constructor parameter, so it must be assigned before execute; doInBackground
     * dereferences it at once.
     */
    Audio160727 owner;

    CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        boolean updated = false;
        // With no playlist or cache service there is nothing to reconcile, so the adapter is not
        // refreshed.
        if (owner.playlist == null || owner.cacheService == null) {
            return new Boolean(false);
        }
        // Storage and network state are read once, so every item in this pass sees the same values.
        boolean storageAvailable = NetworkUtils.isStorageAvailable();
        boolean networkAvailable = NetworkUtils.isAvailable();
        // A full pass needs the audio service to tell which item is current and what its playback
        // state is.
        if (owner.audioService != null) {
            boolean playingList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
            // When the service plays another playlist, current is the empty item, and later checks
            // also test playingList, so no item counts as current.
            AudioItem current = playingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
            int count = owner.playlist.size();
            // A cancel stops the loop early; updated then reflects only the items already visited.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = owner.playlist.getItem(i);
                if (item == null) continue;
                String path = item.getUri();
                boolean isCurrentSong = item.isSameAs(current);
                // Items without a cache entry skip these checks but can still be marked below if
                // they are the current song.
                if (owner.cacheService.contains(path)) {
                    CacheItem cached = owner.cacheService.getItem(path);
                    if (cached.isAvailable()) {
                        // Available entries become unavailable while external storage is not
                        // mounted or when isCached finds no file.
                        boolean stale = !storageAvailable || !owner.isCached(path);
                        if (stale) {
                            owner.cacheService.setAvailable(path, false);
                            updated = true;
                        }
                    }
                    CacheState state = cached.getState();
                    // A queued download of a cacheable remote item is submitted again once the
                    // network is there.
                    if (networkAvailable && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getType().isLocal()) {
                            owner.cacheService.download(item.getUri(), false, false);
                        }
                    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingList || !isCurrentSong)) {
                        owner.cacheService.setStatus(path, CacheState.STOPPED);
                        updated = true;
                    }
                }
                // Only the current item of the playing list gets past here.
                if (!playingList || !isCurrentSong) continue;
                // Each state write sets updated even if unchanged, so the list refreshes on every
                // pass while playing or paused; stopped playback writes nothing.
                if (owner.audioService.isPlaying()) {
                    if (owner.audioService.isStreaming()) {
                        owner.cacheService.setStatus(path, CacheState.STREAMING);
                        updated = true;
                    } else {
                        owner.cacheService.setStatus(path, CacheState.PLAYING);
                        updated = true;
                    }
                    
                } else if (owner.audioService.isPaused()) {
                    owner.cacheService.setStatus(path, CacheState.PAUSED);
                    updated = true;
                }
              
            }
        } else {
            // Without an audio service only availability is checked; cache states are left
            // untouched.
            int count = owner.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = owner.playlist.getItem(i);
                if (item == null) continue;
                String path = item.getUri();
                if (!owner.cacheService.contains(path)) continue;
                CacheItem cached = owner.cacheService.getItem(path);
                if (cached.isAvailable()) {
                    boolean stale = !storageAvailable || !owner.isCached(path);
                    if (stale) {
                        owner.cacheService.setAvailable(path, false);
                        updated = true;
                    }
                }
               
            }
        }
        return new Boolean(updated);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean bResult = (Boolean) result;
        // Runs on the main thread, so touching the adapter is allowed here.
        if (!isCancelled() && bResult.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
