/*
 * Turns playlist manager broadcasts into changes on the one activity passed to the constructor,
 * which registers this receiver in onStart and unregisters it in onStop. The new list is read from
 * the manager's static current playlist, not from the intent, so when none is published the
 * activity keeps its list. NOT_LOADED leads to an expand request whose EXPANDED broadcast returns
 * here, and the spinner shown for it is hidden by EXPANDED or by an ERROR_EXPANDING status.
 */
package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists delivered by the manager service. LOADED and EXPANDED replace the activity's
 * list, reapply the stored modes, sync the service and redraw. NOT_LOADED falls back to expanding.
 */
public class Audio160735$PlaylistManagerReceiver extends BroadcastReceiver
{

	/**
	 * Every read and write goes through this activity's package-level fields and static bridges,
	 * so the receiver must stay in the same package.
	 */
	final Audio160735 activity;

    public Audio160735$PlaylistManagerReceiver(Audio160735 audioactivity)
    {
        super();
        activity = audioactivity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before the list is replaced, so it compares the service with the old list.
            // A service with no list also qualifies.
            boolean updateService = false;
            
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                updateService = true;
            }
            
            // Read before the swap, so if preferences are missing the fallback takes its modes
            // from the old list; they then overwrite whatever the saved list carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist saved = Audio160735_PlaylistManager.getCurrentPlaylist();
            
            if (saved != null)
            {
                activity.playlist = saved;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // Keeps the service's current track selected in the new list, but returns without
                // handing it over when the service holds a different playlist.
                Audio160735.syncServicePlaylist(activity, activity.playlist);
                Audio160735.refreshList(activity, activity.getListView());
                Audio160735.updateModeIcons(activity);
                // Only the loaded branch saves the list from here.
                activity.savePlaylist();
                
                // A service that was playing another playlist keeps it; only an empty service or
                // one on the old list is given the new one.
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.commitPlaylist();
                }
                
                // Redraws position, time and buttons now that isPlayingPlaylist may have changed
                // with the new list.
                activity.updateSeekBar();
                
                // A paused service starts the time blink again.
                if (activity.audioService != null && activity.isPlayingPlaylist())
                {
                    PlaybackState state = activity.audioService.getState();
                    
                    if (state == PlaybackState.Paused)
                    {
                        if (activity.fadeController != null)
                        {
                            activity.fadeController.startBlinking();
                        }
                    }
                }
            }
            
        }
        else if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved list was usable, so it is rebuilt from the resource arrays; the spinner
            // this shows is cleared by the EXPANDED branch.
            activity.expandPlaylist();
        }
        
        else if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same check as the loaded branch. Unlike that branch, this one does not save here,
            // because the expand request already asks the manager to save after expanding.
            boolean updateService = false;
            
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                updateService = true;
            }
            
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist saved = Audio160735_PlaylistManager.getCurrentPlaylist();
            
            if (saved != null)
            {
                activity.playlist = saved;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio160735.syncServicePlaylist(activity, activity.playlist);
                Audio160735.refreshList(activity, activity.getListView());
                Audio160735.updateModeIcons(activity);
                
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.commitPlaylist();
                }
            }
            
            // Hidden even when no playlist came back.
            activity.hideProgress();
        }
        else if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            
        }
        else if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // The extra holds a PlaylistStatus constant name.
            String status = intent.getStringExtra("com.lannenix.waletsuper.PlaylistManager.extra.STATUS");
            
            if (status != null)
            {
                // valueOf throws on an unknown status name. Only an expansion failure clears the
                // spinner.
                PlaylistStatus reason = PlaylistStatus.valueOf(status);
                
                switch (reason)
                {
                case ERROR_EXPANDING:
                    activity.hideProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
