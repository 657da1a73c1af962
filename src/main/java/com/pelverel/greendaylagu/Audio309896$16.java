package com.pelverel.greendaylagu;

/**
 * Receives the track info for an item, or keeps the message of certain errors.
 */
final class Audio309896$16 implements TrackInfoRequest.Listener
{
   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      outer.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String errMsg, int errCode)
   {
      // Only these two codes keep the message in lastBadHtml. Other errors are ignored.
      if(errCode == -3 || errCode == -1)
      {
         outer.lastBadHtml = errMsg;
      }
   }
   
   final Audio309896 outer;
   final AudioItem item;
   
   Audio309896$16(Audio309896 _outer, AudioItem _item)
   {
      outer = _outer;
      item = _item;
   }
}
