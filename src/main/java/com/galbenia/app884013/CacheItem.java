/*
 * Holds one cache entry as volatile public fields, so a write from one thread is seen by reads on
 * another; empty() returns a new entry on each call, in state NONE, uncached, with no file and
 * progress 0.
 */
package com.galbenia.app884013;

/**
 * One entry of an AudioCacheMap: the state of a track's cache entry, whether its file is kept,
 * the absolute path of that file, and the stored playback position.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED }

    public volatile CacheItemState state = CacheItemState.NONE;
    /** True once the file has been downloaded and is kept; cleared when it is deleted. */
    public volatile boolean cached;
    /** Absolute path of the cached file, or "" when none has been assigned. */
    public volatile String fileName = "";
    /** Stored playback position. */
    public volatile int progress;

    public static CacheItem empty() { return new CacheItem(); }
}
