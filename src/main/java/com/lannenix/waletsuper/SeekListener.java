/*
 * Applies only user-made seek bar changes, and only while an audio service is set.
 */
package com.lannenix.waletsuper;

import android.widget.SeekBar;

/**
 * Seeks the player and updates the time label when the user drags the seek bar.
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    
    final Audio160727 owner;

    SeekListener(Audio160727 owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser && owner.audioService != null) {
            // The service seeks only while the owner plays this playlist; otherwise just the label
            // follows the dragged value.
            if (owner.isPlayingThisPlaylist()) {
                owner.audioService.seekTo(progress);
            }
            owner.setTimeCurrent(TimeFormat.format(progress));
        }
    }

    /**
     * Touch start and stop need no handling because each change is applied as it arrives.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
