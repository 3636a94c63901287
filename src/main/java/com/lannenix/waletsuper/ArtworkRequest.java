package com.lannenix.waletsuper;

/**
 * Asks for the drawable with resource id key on behalf of listener.
 */
final class ArtworkRequest {

    final int key;

    final ArtworkListener listener;

    ArtworkRequest(int key, ArtworkListener listener) {
        this.key = key;
        this.listener = listener;
    }
}
