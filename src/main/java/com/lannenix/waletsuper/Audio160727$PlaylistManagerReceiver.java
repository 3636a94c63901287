/*
 * Installs the playlist manager's current playlist into the activity, and into the audio service
 * when allowed, as the manager's broadcasts arrive. A loaded or expanded list takes the activity's
 * stored repeat and shuffle modes, is bound to the list view and refreshes the mode icons. A
 * failed load starts an expansion instead. An expansion error only hides the refresh spinner.
 */
package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio160727$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio160727 activity;

	public Audio160727$PlaylistManagerReceiver(
			Audio160727 audio160727) {
		activity = audio160727;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// the service takes the new list only if it has none or plays the old one
			boolean updateService = !(activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist));

			// The modes are read before activity.playlist is replaced, so any fallback inside
			// getRepeatMode and getShuffleMode sees the old list. They are then forced onto the
			// stored list.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();

			Playlist saved = Audio160727_PlaylistManager.getCurrentPlaylist();
			if (saved != null) {
				activity.playlist = saved;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				activity.syncServicePlaylist(activity.playlist);

				activity.bindListAdapter(activity.getListView());

				activity.updateModeIndicators();

				// Only this branch sends a save request. On the expand path, expandPlaylist
				// already passes the save-after-expanding extra.
				activity.savePlaylist();

				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}
				activity.updateSeekBar();
				if ((activity.audioService != null)
						&& activity.isPlayingThisPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.fadeCurrentTime();
				}
			}
		} else if ("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();

		} else if ("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The same test as for a loaded list, computed before activity.playlist changes. It is
			// true when a service exists and either holds no list or holds one equal to the old
			// activity list.
			boolean updateService = !(activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();

			Playlist saved = Audio160727_PlaylistManager.getCurrentPlaylist();
			if (saved != null) {
				activity.playlist = saved;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				activity.syncServicePlaylist(activity.playlist);

				activity.bindListAdapter(activity.getListView());

				activity.updateModeIndicators();
				
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}
			}
			// The spinner is hidden even when the manager has no current playlist to install.
			activity.hideRefreshProgress();
		} else if ("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.lannenix.waletsuper.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on a status string that names no PlaylistStatus constant. Only
				// ERROR_EXPANDING changes the screen.
				PlaylistStatus reason = PlaylistStatus.valueOf(status);
				switch (reason) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}

}
