/*
 * Renaming or removing a constant makes valueOf throw IllegalArgumentException on names that were
 * stored earlier.
 */
package com.pelverel.greendaylagu;

/**
 * The state of a playlist manager's last request. Names are stored in preferences and sent in
 * broadcasts, then read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
