/*
 * On connect, stores the audio service, refreshes the seek bar and fades the time label if
 * playback is paused. It then reconciles playlists: an empty service takes the activity's list,
 * and a service holding the same playlist has its copy adopted. If restorePending is set, track 0
 * plays, and a cache refresh always starts at the end. Disconnection only clears serviceBound.
 */
package com.lannenix.waletsuper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the audio service and syncs its playlist.
 */
final class PlayerServiceConnection
implements ServiceConnection {
    
    final Audio160727 owner;

    PlayerServiceConnection(Audio160727 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        owner.serviceBound = true;
        owner.updateSeekBar();
        if (owner.audioService.getState() == PlaybackState.Paused) {
            owner.fadeCurrentTime();
        }
        if (owner.playlist != null && owner.audioService != null) {
            Playlist newList = owner.audioService.getPlaylist();
            // An empty service playlist takes the activity's list, which is committed to the service.
            if (newList == null || newList.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.commitPlaylist();
                owner.audioService.setAutoAdvance(Audio160727.autoAdvance);
            } else if (owner.playlist.isSamePlaylist(newList)) {
                // Adopting the service's instance makes activity, adapter and service share one
                // object. A different non-empty service playlist is left untouched.
                owner.playlist = newList;
                owner.audioService.commitPlaylist();
                owner.audioService.setAutoAdvance(Audio160727.autoAdvance);
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newList);
                }
            }
            // This runs after reconciliation, so track 0 is taken from the list the service now
            // holds.
            if (owner.restorePending) {
                owner.playTrack(0);
            }
        }
        owner.startCacheRefresh();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        owner.serviceBound = false;
    }
}
