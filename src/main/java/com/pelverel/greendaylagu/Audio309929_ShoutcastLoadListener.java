/*
 * Listens to the stream metadata task for the Audio309929 screen. A load passes the item and its
 * ShoutcastInfo to loadTrackInfo, while an error stores the data for two codes only.
 */
package com.pelverel.greendaylagu;

final class Audio309929_ShoutcastLoadListener implements StreamMetadataTask.LoadListener {

	/**
	 * Set once at construction, so each listener serves a single item.
	 */
	final Audio309929 outer;
	final AudioItem item;

	Audio309929_ShoutcastLoadListener(final Audio309929 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		outer.loadTrackInfo(item, info);
	}

	@Override
	public final void onError(String shoutcastData, int statusCode) {
		// Only status codes -3 and -1 keep the returned data in lastBad7Html. Other codes are
		// ignored.
		if ((statusCode == -3) ||
			(statusCode == -1))
			outer.lastBad7Html = shoutcastData;
	}
}
