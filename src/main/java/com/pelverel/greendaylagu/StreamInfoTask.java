/*
 * On the AsyncTask worker it sets the URL as the data source, reads the tags with
 * AssetInfoTask.readTags, always releases the retriever, and then calls back unless the task was
 * cancelled.
 */
package com.pelverel.greendaylagu;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL and hands them to the callback from the background
 * thread (null when they can't be read).
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	private final TrackInfoCallback callback;

	public StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo info = null;
		try {
			// Only the first argument is used. The header map is empty, and any failure here is a
			// RuntimeException that leaves info null.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			info = AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			// reported as null
		} finally {
			try {
				// Runs even after a failed setDataSource, so the retriever is always released.
				retriever.release();
			} catch (IOException e) {
				// nothing left to do
			}
		}
		// A cancelled task makes no callback at all, not even a null one.
		if (!isCancelled()) {
			callback.onTrackInfo(info);
		}
		return null;
	}
}
