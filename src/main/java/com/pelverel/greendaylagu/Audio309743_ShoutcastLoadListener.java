/*
 * Bridges a stream metadata task to the outer Audio309743 activity. A successful load is passed,
 * with the stored item, to loadTrackInfo. An error may leave its message in lastBadHtml, depending
 * on its code.
 */
package com.pelverel.greendaylagu;

final class Audio309743_ShoutcastLoadListener
        implements StreamMetadataTask.LoadListener
{
    final Audio309743 outer;
    final AudioItem item;

    Audio309743_ShoutcastLoadListener(Audio309743 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result)
    {
        outer.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // The message is kept only for codes -3 and -1. Other error codes are dropped.
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = message;
        }
    }
}
