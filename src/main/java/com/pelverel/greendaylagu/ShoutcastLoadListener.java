package com.pelverel.greendaylagu;

/** Handles shoutcast load events. */
final class ShoutcastLoadListener implements StreamMetadataTask.LoadListener
{
	final Audio309890 outer;
	final AudioItem item;
	
	ShoutcastLoadListener(Audio309890 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	/** Called whenever metadata has been fetched from a Shoutcast stream. */
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo)
	{
		// The item passed along is the one this listener was created for.
		outer.postTrackInfo(item, shoutcastInfo);
	}
	
	/** Called whenever a stream's metadata loading fails. */
	@Override
	public final void onError(String html, int code)
	{
		// For these codes, keep the returned page so that it can be shown later.
		if (code == -3 || code == -1)
		{
			// Only these two codes keep the returned page; any other failure leaves
			// lastBadHtml as it was.
			outer.lastBadHtml = html;
		}
		// Every failure ends the loading dialog with the failure toast.
		outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
	}
}
