/*
 * Relays a StreamMetadataTask result for one AudioItem to Audio309969: a loaded ShoutcastInfo goes
 * to loadTrackInfo with that item, and an error can at most record its html.
 */
package com.pelverel.greendaylagu;

final class Audio309969_ShoutcastLoadListener implements StreamMetadataTask.LoadListener
{
	final Audio309969 owner;
	
	final AudioItem item;
	
	Audio309969_ShoutcastLoadListener(final Audio309969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo)
	{
		this.owner.loadTrackInfo(this.item, shoutcastInfo);
	}
	
	@Override
	public final void onError(final String html, final int code)
	{
		// Only codes -3 and -1 store the message; other codes leave lastBadHtml unchanged.
		if (code == -3 || code == -1)
			this.owner.lastBadHtml = html;
	}
}
