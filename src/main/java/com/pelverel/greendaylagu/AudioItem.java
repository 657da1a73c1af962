/*
 * Holds one track's texts, URI and source kind, and carries it between components as a Parcelable.
 * Two tracks count as the same by URI and title alone, and a bundled asset never counts as having
 * a shareable URI.
 */
package com.pelverel.greendaylagu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its URI and the kind of source it plays from.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track, named as the playlists' track types arrays name them.
	 */
	public enum Source {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Source fromType(String type) {
			// Spaces around the name and its case are ignored, so " stream " gives STREAM; a name
			// outside the four kinds makes valueOf throw IllegalArgumentException.
			return valueOf(type.trim().toUpperCase(java.util.Locale.US));
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Source source = Source.FILE;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		// Empty strings with source FILE, so hasUri is false for it.
		return new AudioItem("", "", "", Source.FILE);
	}

	/**
	 * A track with a URI that can be shared and downloaded: not a bundled one.
	 */
	public boolean hasUri() {
		return uri != null && uri.length() > 0 && !isAsset();
	}

	public boolean isDownloadable() {
		return hasUri();
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		// Description, source and the extra fields are not compared; TextUtils.equals counts two
		// null URIs or two null titles as equal.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls, or one instance twice, are the same; a null first item with a non-null second
		// is not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in createFromParcel exactly, since a
		// Parcel holds no field names.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
