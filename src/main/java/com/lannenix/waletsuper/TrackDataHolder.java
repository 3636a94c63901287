/*
 * Mutable record tied to a TrackOwner. Its four text fields start as empty strings and its item
 * list starts empty, so readers need no null checks until something assigns null.
 */
package com.lannenix.waletsuper;

import java.util.ArrayList;
import java.util.List;

final class TrackDataHolder {
    
    String label;
    
    String subtitle;
    
    String album;
    
    String source;
    
    List items;
    
    final TrackOwner owner;

    private TrackDataHolder(TrackOwner owner) {
        this.owner = owner;
        this.label = "";
        this.subtitle = "";
        this.album = "";
        this.source = "";
        this.items = new ArrayList();
    }

    // Lets the owner create instances through the private constructor.
    TrackDataHolder(TrackOwner owner, byte unused) {
        this(owner);
    }
}
