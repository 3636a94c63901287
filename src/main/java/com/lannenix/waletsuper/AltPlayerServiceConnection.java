/*
 * On connect, stores the audio service, refreshes the seek bar and starts the time blink if
 * playback is paused. It then reconciles playlists: an empty service takes the activity's list,
 * and a service already holding the same playlist has its copy adopted. If needsListRefresh is
 * set, the first track plays, and a cache sync always starts at the end. Disconnection only clears
 * serviceBound.
 */
package com.lannenix.waletsuper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the audio service and syncs its playlist.
 */
final class AltPlayerServiceConnection implements ServiceConnection {
    
    final Audio160728 owner;

    AltPlayerServiceConnection(Audio160728 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        owner.serviceBound = true;
        owner.updateSeekBar();
        if (owner.audioService.getState() == PlaybackState.Paused) {
            Audio160728.startTimeBlink(owner);
        }
        if (owner.playlist != null && owner.audioService != null) {
            Playlist newList = owner.audioService.getPlaylist();
            // An empty service playlist takes the activity's list, which is committed to the service.
            if (newList == null || newList.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.commitPlaylist();
                owner.audioService.setAutoAdvance(Audio160728.autoAdvance);
            } else if (owner.playlist.isSamePlaylist(newList)) {
                owner.playlist = newList;
                owner.audioService.commitPlaylist();
                owner.audioService.setAutoAdvance(Audio160728.autoAdvance);
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newList);
                }
            }
            // This runs after reconciliation, so playback starts from whichever list the service
            // now holds.
            if (owner.needsListRefresh) {
                Audio160728.playFirstTrack(owner);
            }
        }
        Audio160728.startCacheSync(owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        owner.serviceBound = false;
    }
}
