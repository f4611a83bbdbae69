/*
 * Lists the steps of loading, expanding and saving a playlist and how each ended; since values
 * travel by name, renaming a constant changes what is stored and sent.
 */
package com.galbenia.app884013;

/**
 * What a playlist manager last did with its playlist. Kept in preferences and sent in the STATUS
 * extra by name.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
