/*
 * A plain holder with public fields and no behaviour.
 */
package com.pelverel.greendaylagu;

/**
 * A track's tags, as read from its file.
 */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
}
