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

	final Audio160735 activity;

    public Audio160735$PlaylistManagerReceiver(Audio160735 audioactivity)
    {
        super();
        activity = audioactivity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        
        if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
        {
            // Computed before the list is replaced, so it compares the service with the old list.
            // A service with no list also qualifies.
            boolean flag = false;
            
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                flag = true;
            }
            
            RepeatMode repeatmode = activity.getRepeatMode();
            PlayOrder playorder = activity.getShuffleMode();
            Playlist playlist1 = Audio160735_PlaylistManager.getCurrentPlaylist();
            
            if (playlist1 != null)
            {
                activity.playlist = playlist1;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlayOrder(playorder);
                Audio160735.syncServicePlaylist(activity, activity.playlist);
                Audio160735.refreshList(activity, activity.getListView());
                Audio160735.updateModeIcons(activity);
                // Only the loaded branch saves the list from here.
                activity.savePlaylist();
                
                if (flag)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.commitPlaylist();
                }
                
                activity.updateSeekBar();
                
                // A paused service starts the time blink again.
                if (activity.audioService != null && activity.isPlayingPlaylist())
                {
                    PlaybackState playbackstate = activity.audioService.getState();
                    
                    if (playbackstate == PlaybackState.Paused)
                    {
                        if (activity.fadeController != null)
                        {
                            activity.fadeController.startBlinking();
                        }
                    }
                }
            }
            
        }
        else if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
        {
            activity.expandPlaylist();
        }
        
        else if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
        {
            boolean flag = false;
            
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                flag = true;
            }
            
            RepeatMode repeatmode = activity.getRepeatMode();
            PlayOrder playorder = activity.getShuffleMode();
            Playlist playlist1 = Audio160735_PlaylistManager.getCurrentPlaylist();
            
            if (playlist1 != null)
            {
                activity.playlist = playlist1;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlayOrder(playorder);
                Audio160735.syncServicePlaylist(activity, activity.playlist);
                Audio160735.refreshList(activity, activity.getListView());
                Audio160735.updateModeIcons(activity);
                
                if (flag)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.commitPlaylist();
                }
            }
            
            // Hidden even when no playlist came back.
            activity.hideProgress();
        }
        else if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s))
        {
            
        }
        else if ("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.ERROR".equals(s))
        {
            String s2 = intent.getStringExtra("com.lannenix.waletsuper.PlaylistManager.extra.STATUS");
            
            if (s2 != null)
            {
                // valueOf throws on an unknown status name. Only an expansion failure clears the
                // spinner.
                PlaylistStatus playliststatus = PlaylistStatus.valueOf(s2);
                
                switch (playliststatus)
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
