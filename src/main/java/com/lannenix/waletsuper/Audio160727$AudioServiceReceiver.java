/*
 * Turns the audio service's broadcasts into updates on the activity passed to the constructor.
 * State changes switch the play and pause buttons, the seek bar and the time display. Position
 * broadcasts move the seek bar, and text and error broadcasts set the track title. Every branch is
 * skipped unless the activity's playlist is the one the service holds, so broadcasts about another
 * list leave this screen unchanged. The activity registers the receiver in onStart and unregisters
 * it in onStop.
 */
package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio160727$AudioServiceReceiver extends BroadcastReceiver {

	final Audio160727 activity;

	public Audio160727$AudioServiceReceiver(Audio160727 audio160727) {
		activity = audio160727;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingThisPlaylist()) {
			if ("com.lannenix.waletsuper.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent
						.getStringExtra("com.lannenix.waletsuper.extra.STATE");

				// Enum.valueOf throws if the state extra is missing or names no PlaybackState
				// constant, so a sender has to include a valid name.
				PlaybackState state = PlaybackState.valueOf(playerState);
				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						String trackName = activity.audioService.getNowPlayingText();
						activity.setTrackTitle(trackName);
					}
					activity.updatePlayPauseButtons(true);
					activity.showCurrentTime();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;

				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.showCurrentTime();
					if (activity.statusText != null) {
						// A stop blanks the title, but a title that already shows the no-track
						// string is left as it is.
						if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
					}
					break;

				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.showCurrentTime();
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.fadeCurrentTime();
					break;

				default:
					break;
				}

				// The adapter is told its data changed after every state broadcast, including a
				// state with no case above, so the rows are redrawn.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lannenix.waletsuper.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position defaults to 0 when the extra is absent. The same value sets
					// both the seek bar progress and the formatted current time.
					int position = intent.getIntExtra(
							"com.lannenix.waletsuper.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.lannenix.waletsuper.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.lannenix.waletsuper.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no-track string. A non-empty text is replaced
				// by "" when the service reports Stopped, unless the title already shows the
				// no-track string.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					// blank the text while playback is stopped
					if (activity.audioService != null) {
						if (activity.audioService.getState() == PlaybackState.Stopped) {
							if (activity.statusText != null) {
								if (!activity.statusText
										.equals(activity.getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.lannenix.waletsuper.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.lannenix.waletsuper.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.lannenix.waletsuper.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title unchanged.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
