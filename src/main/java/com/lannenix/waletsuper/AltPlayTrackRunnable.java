package com.lannenix.waletsuper;

final class AltPlayTrackRunnable implements Runnable {
    
    final Audio160728 owner;
    
    final AudioItem track;
    
    final IcecastMetadata callback;

    AltPlayTrackRunnable(Audio160728 owner, AudioItem track, IcecastMetadata callback) {
        this.owner = owner;
        this.track = track;
        this.callback = callback;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio160728.access$3200(owner, track, callback);
        Audio160728.access$4600(owner);
        // Set before showDialog(2), so the flag is already true while the dialog is built and
        // shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Audio160728.access$4100(owner, track.getPath());
    }
}
