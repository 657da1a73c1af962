/*
 * Returns STREAM whatever the context, so callers never receive any other player type.
 */
package com.pelverel.greendaylagu;

import android.content.Context;

/**
 * The audio settings. The app offers one player type.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
