/*
 * Passes the result of a stream metadata load back to its screen. On success, the item given at
 * construction and its info go straight to showTrackInfo. On error, the message may be stored, and
 * then the failure runnable is queued.
 */
package com.pelverel.greendaylagu;

/**
 * Receives the track info for an item, or keeps the message of certain errors.
 */
final class Audio309896_ShoutcastLoadListener implements StreamMetadataTask.LoadListener
{
   @Override
   public final void onLoaded(ShoutcastInfo info)
   {
      outer.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String errMsg, int errCode)
   {
      // Only these two codes keep the message in lastBadHtml. Every error ends the loading
      // dialog with the failure toast.
      if(errCode == -3 || errCode == -1)
      {
         outer.lastBadHtml = errMsg;
      }
      // The runnable removes a dialog and shows a toast, so it is posted through runOnUiThread
      // rather than run here.
      outer.runOnUiThread(new Audio309896_TrackInfoErrorRunnable(outer));
   }
   
   final Audio309896 outer;
   final AudioItem item;
   
   Audio309896_ShoutcastLoadListener(Audio309896 _outer, AudioItem _item)
   {
      outer = _outer;
      item = _item;
   }
}
