package com.lannenix.waletsuper;

/**
 * Listener of a map that replaced the service's cache on load: passes its state changes on as
 * the service's STATUS_CHANGE broadcast, as CacheUpdateListener does for the first map.
 */
final class LoadListener implements CacheListener {

    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        receiver.service.sendStatusBroadcast(uri, status);
    }
}
