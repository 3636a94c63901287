package com.lannenix.waletsuper;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings cache entries in line with storage and the playback service. The
 * result says whether anything changed.
 */
final class CacheSyncTask extends AsyncTask
{

@Override
protected final Object doInBackground(Object[] params)
{
    boolean changed = false;
    boolean storageAvailable;
    boolean cancelQueued;
    // Without a playlist or cache service nothing is checked and the result is false.
    if(audio.playlist != null && audio.audioCacheService != null)
    {
        storageAvailable = DeviceStatus.isStorageAvailable();
        cancelQueued = DeviceStatus.shouldCancelQueued();
        if(audio.audioService != null)
        {
            // isCurrent matters only when the service holds this same playlist. Otherwise
            // currentItem is an empty item.
            boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
            AudioItem currentItem;
            int k;
            int j;
            if(samePlaylist)
                currentItem = audio.audioService.getCurrentItem();
            else
                currentItem = AudioItem.createEmpty();
            j = audio.playlist.size();
            k = 0;
            // isCancelled is checked per item, so a cancelled pass stops early and keeps the
            // changes already made.
            while(k < j && !isCancelled()) 
            {
                AudioItem item = audio.playlist.get(k);
                if(item != null)
                {
                    String s = item.getKey();
                    boolean isCurrent = item.isSameAs(currentItem);
                    if(audio.audioCacheService.contains(s))
                    {
                        CacheItem cacheItem = audio.audioCacheService.get(s);
                        // a cached entry whose file can't be confirmed is marked uncached
                        if(cacheItem.isCached() && (!storageAvailable || !Audio160728.access$3400(audio, s)))
                        {
                            audio.audioCacheService.setCached(s, false);
                            changed = true;
                        }
                        CacheState state = cacheItem.getState();
                        // Local or uncacheable items stay queued. Unqueuing leaves changed unset,
                        // so it causes no list refresh on its own.
                        if(cancelQueued && state == CacheState.QUEUED)
                        {
                            if(item.isCacheable() && !item.getSource().isLocal())
                            {
                                audio.audioCacheService.setQueued(item.getKey(), false, false);
                            }
                        } else
                        if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                        {
                            // An entry marked playing or streaming that isn't the service's
                            // current item is reset to STOPPED.
                            audio.audioCacheService.setState(s, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // For the current item, changed is set whenever the service plays or is
                    // paused, even if the state already matched.
                    if(samePlaylist && isCurrent)
                        if(audio.audioService.isPlaying())
                        {
                            if(audio.audioService.isStreaming())
                            {
                                audio.audioCacheService.setState(s, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                audio.audioCacheService.setState(s, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if(audio.audioService.isPaused())
                        {
                            audio.audioCacheService.setState(s, CacheState.PAUSED);
                            changed = true;
                        }
                }
                k++;
            }
        } else
        {
            // With no playback service, only the cached flag is checked.
            int i = audio.playlist.size();
            for(int l = 0; l < i && !isCancelled(); l++)
            {
                AudioItem item = audio.playlist.get(l);
                if(item != null)
                {
                    String s1 = item.getKey();
                    if(audio.audioCacheService.contains(s1) && audio.audioCacheService.get(s1).isCached() && (!storageAvailable || !Audio160728.access$3400(audio, s1)))
                    {
                        audio.audioCacheService.setCached(s1, false);
                        changed = true;
                    }
                }
            }
        }
    } else
    {
        if(audio.playlist != null)
        {
            AudioCacheService cacheService = audio.audioCacheService;
        }
    }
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
    // The list is redrawn only after an uncancelled pass that changed something.
    if(!isCancelled() && result.booleanValue())
    {
        BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }
}

Audio160728 audio;
}
