/*
 * Runs a background pass that checks each playlist item's cache entry against storage, network and
 * playback state. If any entry changed, it refreshes the list once on the UI thread. With a bound
 * audio service, it also gives the current item its playing, streaming or paused status and stops
 * stale playing entries. Without one, it only clears availability for files it can't confirm.
 * Cancellation is checked before each item and again before the refresh.
 */
package com.lannenix.waletsuper;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Uses the raw AsyncTask type, so doInBackground returns a boxed Boolean and onPostExecute casts
 * it back. The audio field must be set before execute is called.
 */
final class CacheSyncTask extends AsyncTask
{

@Override
protected final Object doInBackground(Object[] params)
{
    boolean changed = false;
    boolean storageAvailable;
    boolean networkAvailable;
    // With no playlist or no cache service, nothing is checked and false is returned, so the list
    // isn't refreshed.
    if(audio.playlist != null && audio.audioCacheService != null)
    {
        storageAvailable = NetworkUtils.isStorageAvailable();
        networkAvailable = NetworkUtils.isAvailable();
        if(audio.audioService != null)
        {
            // Playback state only counts when the service holds this same playlist. Otherwise
            // AudioItem.empty() is used as the item to compare against.
            boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
            AudioItem currentItem;
            int index;
            int count;
            if(samePlaylist)
                currentItem = audio.audioService.getCurrentItem();
            else
                currentItem = AudioItem.empty();
            count = audio.playlist.size();
            index = 0;
            while(index < count && !isCancelled()) 
            {
                AudioItem item = audio.playlist.getItem(index);
                if(item != null)
                {
                    String uri = item.getUri();
                    boolean isCurrent = item.isSameAs(currentItem);
                    if(audio.audioCacheService.contains(uri))
                    {
                        CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                        // a cached entry whose file can't be confirmed is marked uncached
                        if(cacheItem.isAvailable() && (!storageAvailable || !Audio160728.isCached(audio, uri)))
                        {
                            audio.audioCacheService.setAvailable(uri, false);
                            changed = true;
                        }
                        CacheState state = cacheItem.getState();
                        // A queued cacheable remote item is submitted again once the network is
                        // there. That leaves changed unset, so it causes no list refresh on its own.
                        if(networkAvailable && state == CacheState.QUEUED)
                        {
                            if(item.isCacheable() && !item.getType().isLocal())
                            {
                                audio.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else
                        if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                        {
                            audio.audioCacheService.setStatus(uri, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // Runs after the reset above, so the current item ends with its live status. A
                    // service that is neither playing nor paused sets nothing here.
                    if(samePlaylist && isCurrent)
                        if(audio.audioService.isPlaying())
                        {
                            if(audio.audioService.isStreaming())
                            {
                                audio.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                audio.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if(audio.audioService.isPaused())
                        {
                            audio.audioCacheService.setStatus(uri, CacheState.PAUSED);
                            changed = true;
                        }
                }
                index++;
            }
        } else
        {
            // Without a playback service, only availability is checked, and playing or queued
            // states are left as they are.
            int count = audio.playlist.size();
            for(int index = 0; index < count && !isCancelled(); index++)
            {
                AudioItem item = audio.playlist.getItem(index);
                if(item != null)
                {
                    String uri = item.getUri();
                    if(audio.audioCacheService.contains(uri) && audio.audioCacheService.getItem(uri).isAvailable() && (!storageAvailable || !Audio160728.isCached(audio, uri)))
                    {
                        audio.audioCacheService.setAvailable(uri, false);
                        changed = true;
                    }
                }
            }
        }
    }
    // Boxed because the raw AsyncTask returns Object, which onPostExecute casts back.
    return new Boolean(changed);
}

@Override
protected final void onCancelled()
{
}

@Override
protected final void onPostExecute(Object obj)
{
    Boolean result = (Boolean)obj;
    // A task cancelled after doInBackground finished still skips the refresh.
    if(!isCancelled() && result.booleanValue())
    {
        // Assumes the list adapter is a BaseAdapter. A null adapter is skipped.
        BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }
}

Audio160728 audio;
}
