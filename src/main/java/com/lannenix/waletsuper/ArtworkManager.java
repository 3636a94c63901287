package com.lannenix.waletsuper;

/**
 * Owns the artwork cache that ArtworkLoader reads.
 */
final class ArtworkManager {

    final ArtworkCache cache;

    ArtworkManager(ArtworkCache cache) {
        this.cache = cache;
    }
}
