/*
 * Reads theme attributes through TypedValue and works out contrast and blended colours from plain
 * ARGB ints. No state is kept between calls.
 */
package com.pelverel.greendaylagu;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from the themes, for the music controls.
 */
public class ThemeUtils {

	/**
	 * The resource that a theme attribute points at, 0 when it is not set.
	 */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs set to true follows attribute references down to the final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The primary colour of the given theme laid over the context's theme.
	 */
	public static int themeColor(Context context, int themeResId) {
		// The wrapper lays themeResId over the context's theme, so colorPrimary is read from that
		// overlay.
		return themeColorAttr(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	public static int themeColorAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// When the attribute is not resolved, the new TypedValue's data is still 0, so 0 is
		// returned.
		return value.data;
	}

	/**
	 * Black on a light colour, white on a dark one.
	 */
	public static int getPrimaryColor(int color) {
		// A weighted sum of channels in the range 0..255, where 127.5 is half of 255. Yellow
		// (255,255,0) scores about 226 and gets black, while pure blue scores about 29 and gets
		// white.
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 127.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The colour halfway between the two.
	 */
	public static int blendColor(int color1, int color2) {
		// Each half rounds down and alpha is dropped. Red 0xFF0000 blended with blue 0x0000FF
		// gives an opaque (127,0,127).
		return Color.rgb((Color.red(color1) + Color.red(color2)) / 2, (Color.green(color1) + Color.green(color2)) / 2,
				(Color.blue(color1) + Color.blue(color2)) / 2);
	}
}
