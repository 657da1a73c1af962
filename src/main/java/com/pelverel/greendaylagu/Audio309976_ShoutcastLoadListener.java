/*
 * Forwards a StreamMetadataTask result for one AudioItem to Audio309976: loaded info goes to
 * loadTrackInfo with that item, and an error may leave its html in lastBadHtml.
 */
package com.pelverel.greendaylagu;

final class Audio309976_ShoutcastLoadListener implements StreamMetadataTask.LoadListener
{
	Audio309976_ShoutcastLoadListener(final Audio309976 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void onLoaded(final ShoutcastInfo info) {
		outer.loadTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int code) {
		// HTML is kept in lastBadHtml only for error codes -3 and -1; other codes are ignored.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = html;
		}
	}
	private final Audio309976 outer;
	private final AudioItem item;
}
