/*
 * Copies the service's playback position into the seek bar and time label. It reposts itself
 * through the seek bar after 1000 ms only while the service reports playing, so the loop ends once
 * playback stops.
 */
package com.lannenix.waletsuper;

/**
 * Updates the seek bar and time label, repeating every second while playing.
 */
final class AltProgressUpdater implements Runnable {
    
    final Audio160728 owner;

    AltProgressUpdater(Audio160728 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.audioService == null) return;
        if (owner.seekBar != null) {
            int current = owner.audioService.getPosition();
            // A position of -1 is still written to the seek bar, but the label shows 0:00 instead
            // of a formatted -1.
            if (current != -1) {
                owner.seekBar.setProgress(current);
                owner.setCurrentTime(TimeFormat.format(current));
            } else {
                owner.seekBar.setProgress(current);
                owner.setCurrentTime("0:00");
            }
            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.progressRunnable, 1000);
            }
        }
       
    }
}
