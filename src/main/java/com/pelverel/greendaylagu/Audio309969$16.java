package com.pelverel.greendaylagu;

final class Audio309969$16 implements ShoutcastInfoLoader.LoadListener
{
	/*synthetic*/ final Audio309969 owner;
	
	/*synthetic*/ final AudioItem item;
	
	/*synthetic*/ Audio309969$16(final Audio309969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo)
	{
		Audio309969.access$2900(this.owner, this.item, shoutcastInfo);
	}
	
	@Override
	public final void onFailure(final String s, final int badHtml)
	{
		// Only codes -3 and -1 store the message; other codes leave lastBadHtml unchanged.
		if (badHtml == -3 || badHtml == -1)
			this.owner.lastBadHtml = s;
	}
}
