/*
 * Declares the callback through which a change in a track's cache state is reported, keyed by the
 * track's fromUri string.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * What listens to an AudioCacheMap (AudioCacheService does); the map reports each change of a
 * track's state through a StatusCallback.
 */
public interface CacheListener {
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
