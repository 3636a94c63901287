/*
 * Connects Audio160735 to the playback service and brings the two sides into line. It stores the
 * service, updates the seek bar and starts the time blink if playback is paused. It then
 * reconciles the screen's playlist with the service's and finally starts the cache sync. On
 * disconnect it clears only the bound flag.
 */
package com.lannenix.waletsuper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection
    implements ServiceConnection
{

    PlaybackServiceConnection(Audio160735 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // Assumes the binder is a ServiceBinder wrapping an AudioService.
        audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        if(audio.audioService.getState() == PlaybackState.Paused)
            Audio160735.startTimeBlink(audio);
        if(audio.playlist != null && audio.audioService != null)
        {
            Playlist playlist = audio.audioService.getPlaylist();
            // A service with no playlist takes the screen's playlist. If both hold the same
            // playlist, the screen and its adapter adopt the service's instance, so all three
            // share one object. A different non-empty playlist in the service is left untouched.
            if(playlist == null || playlist.size() == 0)
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.commitPlaylist();
                audio.audioService.setAutoAdvance(Audio160735.autoAdvance);
            } else
            if(audio.playlist.isSamePlaylist(playlist))
            {
                audio.playlist = playlist;
                audio.audioService.commitPlaylist();
                audio.audioService.setAutoAdvance(Audio160735.autoAdvance);
                PlaylistAdapter playlistadapter = (PlaylistAdapter)audio.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            // Checked after the reconciliation whichever branch ran, so the first track can play
            // even when the service keeps its own different playlist.
            if(audio.needsListRefresh)
                Audio160735.playFirstTrack(audio);
        }
        // Runs even when there is no playlist, so the cache sync sees whatever state the
        // reconciliation left.
        Audio160735.startCacheSync(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        audio.serviceBound = false;
    }

    final Audio160735 audio;
}
