/*
 * Background tag reader for a bundled audio file. doInBackground points a MediaMetadataRetriever
 * at the descriptor's byte range, copies four tags into a TrackInfo through readTags, and always
 * releases the retriever and closes the descriptor. The callback then gets the result, or null
 * after a runtime failure, unless the task was cancelled.
 */
package com.pelverel.greendaylagu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags and hands them to the callback from the background thread (null
 * when they can't be read). The task closes the file descriptor it is given.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo info = null;
		try {
			// An asset sits inside a larger file, so the start offset and length bound the region
			// the retriever reads.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			info = readTags(retriever);
		} catch (RuntimeException e) {
			// reported as null
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
		// A cancelled task still frees its resources above but does not report.
		if (!isCancelled()) {
			callback.onTrackInfo(info);
		}
		return null;
	}

	/**
	 * The title, artist, album and year tags of the retriever's source.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
