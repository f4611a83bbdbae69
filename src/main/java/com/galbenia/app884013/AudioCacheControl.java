/*
 * Declares the callback an AudioCacheMap invokes, outside its lock, after each setStatus.
 */
package com.galbenia.app884013;

/**
 * Implemented by AudioCacheService; StatusListener is told of every item status change.
 */
public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState status);
    }
}
