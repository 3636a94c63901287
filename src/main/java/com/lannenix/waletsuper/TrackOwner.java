package com.lannenix.waletsuper;

/**
 * What a TrackDataHolder belongs to.
 */
final class TrackOwner {
}
