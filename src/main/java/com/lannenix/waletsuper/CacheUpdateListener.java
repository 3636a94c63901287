package com.lannenix.waletsuper;

/**
 * Passes state changes of the service's cache map on as its STATUS_CHANGE broadcast.
 */
final class CacheUpdateListener implements CacheListener {

    final AudioCacheService service;

    CacheUpdateListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        service.sendStatusBroadcast(uri, status);
    }
}
