/*
 * Plain holder for one cache entry; empty() gives state NONE, saved false, a null filename and
 * progress 0.
 */
package com.pelverel.greendaylagu;

/**
 * One entry of the audio cache: its state, whether its file is saved, the file and the playback
 * position.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean saved;
	public String filename;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
