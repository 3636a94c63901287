package com.lannenix.waletsuper;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache states of the playlist items in line with the player
 * and refreshes the list if anything changed.
 */
final class CacheRefreshTask extends AsyncTask {
    
    /**
     * Must be set before execute; doInBackground reads it without a null check.
     */
    Audio160727 owner;

    CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        boolean updated = false;
        // Without a playlist or cache service nothing is compared and no change is reported.
        if (owner.playlist == null || owner.cacheService == null) {
            if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(false);
        }
        // Network state is read once, so every item in this pass sees the same values.
        boolean onWifi = NetworkUtils.isOnWifi();
        boolean onMetered = NetworkUtils.isMetered();
        if (owner.audioService != null) {
            // Items count as current only while the player holds this playlist.
            boolean playingList = owner.playlist.containsPlaylist(owner.audioService.getPlaylist());
            AudioItem current = playingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
            int count = owner.playlist.size();
            // Cancellation is checked before each item, so a cancelled pass stops partway.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = owner.playlist.getItem(i);
                if (item == null) continue;
                String path = item.getPath();
                boolean isCurrentSong = item.matches(current);
                if (owner.cacheService.contains(path)) {
                    CacheItem cached = owner.cacheService.getItem(path);
                    if (cached.isAvailable()) {
                        // Available entries become unavailable off Wi-Fi or when access$3400
                        // returns false.
                        boolean stale = !onWifi || !Audio160727.access$3400(owner, path);
                        if (stale) {
                            owner.cacheService.setAvailable(path, false);
                            updated = true;
                        }
                    }
                    CacheState state = cached.getState();
                    if (onMetered && state == CacheState.QUEUED) {
                        if (item.isLocal() && !item.getPolicy().allowsDownload()) {
                            owner.cacheService.download(item.getPath(), false, false);
                        }
                    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingList || !isCurrentSong)) {
                        owner.cacheService.setState(path, CacheState.STOPPED);
                        updated = true;
                    }
                }
                // Only the current item of this playlist gets a live state below.
                if (!playingList || !isCurrentSong) continue;
                // updated is set even when the state is unchanged, so a playing or paused current
                // item redraws the list on every pass.
                if (owner.audioService.isPlaying()) {
                    if (owner.audioService.isStreaming()) {
                        owner.cacheService.setState(path, CacheState.STREAMING);
                        updated = true;
                    } else {
                        owner.cacheService.setState(path, CacheState.PLAYING);
                        updated = true;
                    }
                    
                } else if (owner.audioService.isPaused()) {
                    owner.cacheService.setState(path, CacheState.PAUSED);
                    updated = true;
                }
              
            }
        } else {
            // Without the player only availability is checked; play states stay as they are.
            int count = owner.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = owner.playlist.getItem(i);
                if (item == null) continue;
                String path = item.getPath();
                if (!owner.cacheService.contains(path)) continue;
                CacheItem cached = owner.cacheService.getItem(path);
                if (cached.isAvailable()) {
                    boolean stale = !onWifi || !Audio160727.access$3400(owner, path);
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
        // Redraws only when some entry changed.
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
