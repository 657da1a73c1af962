/*
 * A single station: the index is always 0, and the name is always the app_name string, whatever
 * index is passed.
 */
package com.pelverel.greendaylagu;

import android.content.Context;

/**
 * The app's station: the app itself, named by its name.
 */
public class AppUtils {

	public static int getStationIndex(Context context) {
		return 0;
	}

	public static String getStationName(Context context, int stationIndex) {
		return context.getString(R.string.app_name);
	}
}
