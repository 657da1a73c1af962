/*
 * Holds a screen's tracks and the current index, and works out which track comes next from the
 * play mode and the repeat mode; AudioService moves through it with next and previous and plays
 * getCurrentItem. The play order is either the track indices in sequence or a kept shuffled list,
 * which is redrawn whenever its size no longer matches the tracks. PlaylistBuilder makes playlists
 * from a screen's resource arrays or by fetching remote lists, and PlaylistLoader stores a
 * playlist as JSON in private files and reads it back.
 */
package com.pelverel.greendaylagu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play order and the repeat mode.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlayMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is a next or previous asked for by the user; AUTOMATIC is the end of a track.
	 */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	/**
	 * The class name of the screen that shows this playlist.
	 */
	String id;
	String name;
	/**
	 * The assets folder of the bundled tracks.
	 */
	String folder;
	/**
	 * The playlist's file name, "folder/name".
	 */
	String path;
	String url;
	List<AudioItem> tracks = new ArrayList<AudioItem>();
	LoadMode loadMode = LoadMode.AUTOMATIC;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayMode playMode = PlayMode.SEQUENTIAL;
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;
	/**
	 * The shuffled play order: track indices, used while playMode is SHUFFLE.
	 */
	private List<Integer> order = new ArrayList<Integer>();

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, so with no current track no index matches.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (TextUtils.equals(tracks.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist with the same tracks, whatever the instance, order or current track.
	 */
	public boolean matches(Playlist other) {
		// Tracks are compared pairwise by position, by URI and title only.
		if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Identity only: another instance with equal content is not the same; matches compares
	 * content.
	 */
	public boolean isSameAs(Object other) {
		return this == other;
	}

	/**
	 * Nothing needs preparing before a playlist is merged into the service's: playlists share no
	 * state.
	 */
	public static void prepareMerge() {
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the shuffle orders only; two playlists never shuffled both hold an empty order
		// and so compare equal.
		return other != null && order.equals(other.order);
	}

	/**
	 * Draws a new random play order.
	 */
	public void shuffle() {
		order = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
	}

	private List<Integer> playOrder() {
		if (playMode == PlayMode.SHUFFLE) {
			// The order is redrawn when it is empty or out of step with the track count, as after
			// tracks were added; otherwise the same shuffled order is reused.
			if (order.size() != tracks.size()) {
				shuffle();
			}
			return order;
		}
		// A fresh identity list on each call: 3 tracks give [0, 1, 2].
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			sequential.add(i);
		}
		return sequential;
	}

	/**
	 * Moves to the next track in play order. At a track's end ONE_TRACK repeats it, and OFF ends
	 * after the last track (false); otherwise the order wraps around.
	 */
	public boolean next(AdvanceMode mode) {
		if (tracks.isEmpty()) {
			return false;
		}
		// ONE_TRACK keeps the current index at a track's end, but only when there is a current
		// track; a manual next moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> playOrder = playOrder();
		// indexOf gives -1 when there is no current track, so position becomes 0 and the first
		// track in play order plays. With 3 tracks in sequence and current 2, position is 3:
		// AUTOMATIC with OFF returns false, anything else wraps to 0. In shuffle order [2, 0, 1]
		// with current 0, position 2 gives track 1.
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position >= playOrder.size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping to the last.
	 */
	public void previous() {
		if (tracks.isEmpty()) {
			return;
		}
		List<Integer> playOrder = playOrder();
		// With current 0 in sequence, or -1 for none, position falls below 0 and wraps to the
		// last; in shuffle order [2, 0, 1] with current 2, it wraps to track 1.
		int position = playOrder.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = playOrder.size() - 1;
		}
		currentIndex = playOrder.get(position);
	}

	/**
	 * True when one of the tracks is a remote list that expands into tracks.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Only up to the shorter array; a list entry with an empty file doesn't count, and an
		// unknown type makes fromType throw.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist: from the screen's resource arrays (withTracks), or from an unexpanded
	 * playlist whose remote lists are fetched and expanded into their tracks (addTracks).
	 */
	static class PlaylistBuilder {
		String path;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		PlayMode playMode = PlayMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String className;

		String id;
		String name;
		String url;
		String folder;
		List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * The flags are volatile so another thread can cancel addTracks and watch its progress.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		/**
		 * The context is not kept; every field stays at its default until set.
		 */
		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// The arrays are parallel by index: titles, descriptions and types must be at least as
			// long as files, or the index goes out of bounds.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the arrays, each remote list replaced by its entries. It reads the
		 * network, so it runs on a worker thread; a list that can't be read adds nothing.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			// Cancel is checked only between entries, so a list being read is finished first;
			// tracks added so far stay.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.Source source = AudioItem.Source.fromType(types[i]);
				if (source == AudioItem.Source.PLAYLIST) {
					try {
						// A remote list's own title is not used: its entries take titles from the
						// list and this entry's description.
						tracks.addAll(readList(files[i], descriptions[i]));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], source));
				}
			}
			running = false;
			return this;
		}

		/**
		 * Reads an M3U list: each entry's title comes from its #EXTINF line.
		 */
		private static List<AudioItem> readList(String listUrl, String description) throws IOException {
			List<AudioItem> items = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(listUrl).openConnection();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String title = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// "#EXTINF:215,Song A" gives the title "Song A" to the next entry line.
					if (line.startsWith("#EXTINF:")) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// An entry with no #EXTINF before it is titled by its own line; the title
						// is cleared after each entry so it never carries to the next. Other #
						// lines are skipped.
						items.add(new AudioItem(line, title != null ? title : line, description, AudioItem.Source.FILE));
						title = null;
					}
				}
			} finally {
				// The reader is closed by try-with-resources, and the connection is disconnected
				// even when reading fails.
				connection.disconnect();
			}
			return items;
		}

		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * A screen's builder names the playlist by its class name and its file name ("folder/name"),
		 * whose folder holds the bundled tracks.
		 */
		Playlist build() {
			Playlist playlist = new Playlist();
			// A screen's class name wins over id, so the playlist id names the screen.
			playlist.id = className != null ? className : id;
			playlist.name = name;
			playlist.folder = folder;
			if (className != null && path != null) {
				int slash = path.indexOf('/');
				// "music/list" gives folder "music" and name "list"; "list" with no slash (-1) or
				// "/list" (slash at 0) gives folder "" and name "list".
				playlist.folder = slash > 0 ? path.substring(0, slash) : "";
				playlist.name = path.substring(slash + 1);
			}
			playlist.path = path;
			playlist.url = url;
			playlist.loadMode = loadMode;
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			// The tracks are copied, so the builder and the playlist don't share a list.
			playlist.tracks = new ArrayList<AudioItem>(tracks);
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the file's time.
	 */
	static class PlaylistLoader {
		enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile so another thread can read it, or set it while load or save runs.
		 */
		volatile LoadState state = LoadState.PENDING;
		/**
		 * The time the file was written, in ms since the epoch.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == LoadState.PENDING;
		}

		boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoadState.FAILED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			// getFileStreamPath resolves the name in the app's private files directory, where save
			// writes.
			File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				state = LoadState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			timestamp = file.lastModified();
			try {
				JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				playlist = fromJson(json);
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			// Only a RUNNING state moves to DONE, so a state set elsewhere meanwhile, such as
			// CANCELLED, is kept.
			if (state == LoadState.RUNNING) {
				state = LoadState.DONE;
			}
		}

		/**
		 * Gives the loaded playlist, the one passed to the constructor, or null; the context is
		 * not used.
		 */
		Playlist getPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			// Read after the stream has closed, so the time covers the write.
			timestamp = context.getFileStreamPath(filename).lastModified();
			if (state == LoadState.RUNNING) {
				state = LoadState.DONE;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// org.json's put removes a key for a null value, so null fields are left out and read
			// back as null by optString with a null fallback.
			json.put("id", playlist.id).put("name", playlist.name)
					.put("folder", playlist.folder).put("path", playlist.path).put("url", playlist.url)
					.put("repeatMode", playlist.repeatMode.name()).put("playMode", playlist.playMode.name());
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("source", item.source.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return json.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// loadMode, the current index and the shuffle order are not stored, so a loaded
			// playlist starts with AUTOMATIC, no current track (-1) and an empty order.
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.folder = json.optString("folder", null);
			playlist.path = json.optString("path", null);
			playlist.url = json.optString("url", null);
			// repeatMode, playMode, tracks and each track's source are required; a missing one
			// throws JSONException, and an unknown enum name throws IllegalArgumentException.
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.tracks.add(item);
			}
			return playlist;
		}
	}
}
