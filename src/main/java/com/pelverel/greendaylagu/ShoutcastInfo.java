/*
 * Holds the counters and song title read from one status line. parse fills a new instance each
 * time, while empty() always hands back the same instance, with zero counters and an empty title.
 */
package com.pelverel.greendaylagu;

/**
 * A live stream's status, as its server's status page (/7.html) tells it.
 */
public class ShoutcastInfo {

	/**
	 * Never modified by this class, so it can be shared as the single placeholder.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/**
	 * The one "no stream details" value; screens compare it by identity.
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a status page, whose text is one line "current,status,peak,max,unique,bitrate,title"
	 * wrapped in html tags. Returns null when the page is not such a line.
	 */
	public static ShoutcastInfo parse(String html) {
		// Tags are stripped before splitting. The limit of 7 keeps commas inside the title, so
		// "3,1,9,32,5,128,Hey, You" gives title "Hey, You". Note that field 1 is the online flag
		// and field 0 is the current listener count.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas means the text is not a status line, and an empty page splits into
		// a single field.
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		// A single non-numeric counter rejects the whole line, rather than leaving that counter at
		// zero.
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
