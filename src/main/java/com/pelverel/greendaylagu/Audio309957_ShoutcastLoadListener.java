/*
 * Bridges a StreamMetadataTask result for one AudioItem into Audio309957: success calls
 * onTrackInfoLoaded with that item and the ShoutcastInfo, and only two error statuses keep the
 * returned html.
 */
package com.pelverel.greendaylagu;

/**
 * Forwards download results for one item to its owner.
 */
final class Audio309957_ShoutcastLoadListener implements StreamMetadataTask.LoadListener
{ 
	@Override
	public final void onLoaded(ShoutcastInfo result)
    {
        // received track info
        this.owner.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only statuses -3 and -1 keep the html. Other error statuses are dropped.
        if (status == -3 || status == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    Audio309957_ShoutcastLoadListener(Audio309957 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Declared after the constructor, which Java permits; both are assigned there exactly once.
     */
    final Audio309957 owner;
    final AudioItem item;
}
