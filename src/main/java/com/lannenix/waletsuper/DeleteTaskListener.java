package com.lannenix.waletsuper;

/**
 * Result of a DeleteTask for one cache entry: a deleted file leaves the entry unavailable in state
 * READY, as a file that was already missing does, and is announced by DELETED.
 */
final class DeleteTaskListener {

    final AudioCacheService service;
    final String uri;
    final String path;

    DeleteTaskListener(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if(deleted) {
            service.setAvailable(uri, false);
            service.setStatus(uri, CacheState.READY);
            service.sendDeletedBroadcast(uri, path);
        }
        else
            service.sendErrorMessage(uri, "Could not delete " + path);
    }
}
