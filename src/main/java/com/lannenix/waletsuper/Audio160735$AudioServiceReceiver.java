/*
 * Turns playback broadcasts into updates of the Audio160735 screen, reaching into that activity's
 * fields for its seek bar, time view, fade controller, status text and audio service. Nothing is
 * done unless the activity reports that it is playing a playlist. STATE_CHANGED switches on the
 * PlaybackState named in its STATE extra and then refreshes the list adapter. POSITION_CHANGED
 * moves the seek bar and the time text, NOW_PLAYING_TEXT_CHANGED and ERROR set the track title,
 * and TRACK_CHANGED is ignored.
 */
package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio160735$AudioServiceReceiver extends BroadcastReceiver
{

	/**
	 * Set once at construction; every handler below reads and changes this activity's fields
	 * directly.
	 */
	final Audio160735 activity;

    public Audio160735$AudioServiceReceiver(Audio160735 audioactivity)
    {
        super();
        activity = audioactivity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // Every broadcast is dropped while the activity is not playing a playlist.
        if (activity.isPlayingPlaylist())
        {
            if ("com.lannenix.waletsuper.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.lannenix.waletsuper.extra.STATE");
                // valueOf needs the extra to hold the exact name of a PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(playerState);
                
                switch (state)
                {
                case Preparing:
                    if (activity.audioService != null)
                    {
                        // Preparing a track takes the title from the service, stops the time from
                        // blinking and shows it, and restarts the seek bar and time at 0:00.
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    
                    Audio160735.showPlaying(activity, true);
                    
                    if (activity.fadeController != null && activity.currentTimeView != null)
                    {
                        activity.fadeController.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    
                    activity.setCurrentTime("0:00");
                    break;
                    
                case Stopped:
                    // The seek bar is looked up when the field is still null, so a stop resets it
                    // even before other code has found the view.
                    if (activity.seekBar == null)
                    {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    
                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    
                    activity.setCurrentTime("0:00");
                    Audio160735.showPlaying(activity, false);
                    
                    if (activity.fadeController != null && activity.currentTimeView != null)
                    {
                        activity.fadeController.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    // The title is cleared only when statusText holds something other than the
                    // no_track text, so that message stays on screen after a stop.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;
                    
                case Playing:
                    activity.updateSeekBar();
                    Audio160735.showPlaying(activity, true);
                    
                    if (activity.fadeController != null && activity.currentTimeView != null)
                    {
                        activity.fadeController.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                case Paused:
                    Audio160735.showPlaying(activity, false);
                    
                    if (activity.fadeController != null)
                    {
                        // Paused makes the time text blink; the case falls through into default,
                        // which only breaks.
                        activity.fadeController.startBlinking();
                    }
                    
                default:
                    break;
                }
                
                // After any state change the adapter is told its data changed, so the list rows
                // are redrawn for the new state.
                BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
                
                if (baseAdapter != null)
                {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.lannenix.waletsuper.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seek bar neither the bar nor the time text is updated; a missing
                // SEEK_POSITION counts as 0.
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.lannenix.waletsuper.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormat.format(position));
                }
            }
            else
            {
                if ("com.lannenix.waletsuper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.lannenix.waletsuper.extra.NOW_PLAYING_TEXT");
                    
                    // Null or empty text shows the no_track string; while the service is stopped,
                    // other text becomes an empty title unless statusText already holds the
                    // no_track text, the same rule as in the Stopped case.
                    if (text == null || text.length() == 0)
                    {
                        text = activity.getString(R.string.no_track);
                    }
                    else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped)
                    {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    
                    activity.setTrackTitle(text);
                }
                else
                {
                    if ("com.lannenix.waletsuper.broadcast.TRACK_CHANGED".equals(action))
                    {
                        // A track change alone changes nothing on screen here.
                        return;
                    }
                    
                    if ("com.lannenix.waletsuper.broadcast.ERROR".equals(action))
                    {
                        String errorMessage = intent.getStringExtra("com.lannenix.waletsuper.extra.ERROR_MESSAGE");
                        
                        // A missing message leaves the title unchanged.
                        if (errorMessage != null)
                        {
                            activity.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }
}
