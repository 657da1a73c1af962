/*
 * StreamInfoTask calls it from its worker thread, and only when not cancelled.
 */
package com.pelverel.greendaylagu;

/**
 * Receives a track's tags; null when the track has none or they could not be read.
 */
public interface TrackInfoCallback {

	void onTrackInfo(TrackInfo info);
}
