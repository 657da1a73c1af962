/*
 * Checks two things the screens rely on. The first is how a playlist steps through its tracks
 * under each repeat mode and under shuffle. The second is the load age check in
 * Audio309749_PlaylistManager, which saves the static current playlist to a file and loads it
 * back. Each playlist starts with three tracks and sits on the last one, so the wrap-around cases
 * are reached in a single step. onHandleIntent is called directly, so the status and the static
 * playlist can be read as soon as it returns.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the screens rest on: how a playlist moves on, and the manager's load age check.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Action prefix; "SAVE" or "LOAD" is appended.
	 */
	private static final String MANAGER = "com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.";
	/**
	 * Extra prefix for FILENAME and MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA = "com.pelverel.greendaylagu.PlaylistManager.extra.";

	private static Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		for (int i = 0; i < 3; i++) {
			builder.tracks.add(new AudioItem("http://localhost/" + i, "Track " + i, "", AudioItem.Source.FILE));
		}
		Playlist playlist = builder.build();
		playlist.repeatMode = repeatMode;
		// Index 2 is the last of the three tracks.
		playlist.setCurrentIndex(2);
		return playlist;
	}

	@Test
	public void nextFollowsTheRepeatAndShuffleModes() {
		Playlist off = playlist(Playlist.RepeatMode.OFF);
		// With repeat off, the automatic step at the end is refused, but a manual step wraps from
		// 2 to 0.
		assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
		assertTrue(off.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, off.getCurrentIndex());

		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats the current track automatically, yet a manual step still moves on,
		// from 2 to 0.
		assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, one.getCurrentIndex());
		one.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, one.getCurrentIndex());

		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
		assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
		// ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());

		// Shuffled, a round plays every track once, in the drawn order.
		Playlist shuffled = playlist(Playlist.RepeatMode.ALL_TRACKS);
		shuffled.playMode = Playlist.PlayMode.SHUFFLE;
		shuffled.shuffle();
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			shuffled.next(Playlist.AdvanceMode.AUTOMATIC);
			played.add(shuffled.getCurrentIndex());
		}
		// Three automatic steps give three distinct indexes, so no track repeats within a round.
		assertEquals(3, played.size());
	}

	@Test
	public void managerSavesAndLoadsOnlyAFreshEnoughFile() {
		// Only created; the test thread calls onHandleIntent itself instead of the service's
		// worker.
		Audio309749_PlaylistManager manager = Robolectric.buildService(Audio309749_PlaylistManager.class).create().get();
		Playlist saved = playlist(Playlist.RepeatMode.OFF);
		Audio309749_PlaylistManager.setCurrentPlaylist(saved);
		manager.onHandleIntent(new Intent(MANAGER + "SAVE").putExtra(EXTRA + "FILENAME", "test.json"));
		assertEquals(PlaylistStatus.SAVED, Audio309749_PlaylistManager.getStatus(manager));

		// Cleared, so a FRESH status must come from reading the file.
		Audio309749_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(load("test.json", 60000));
		assertEquals(PlaylistStatus.FRESH, Audio309749_PlaylistManager.getStatus(manager));
		assertTrue(saved.matches(Audio309749_PlaylistManager.getCurrentPlaylist()));

		Audio309749_PlaylistManager.setCurrentPlaylist(null);
		// A file aged 120 s is older than the 60 s allowed, so it is rejected and nothing is set.
		manager.getFileStreamPath("test.json").setLastModified(System.currentTimeMillis() - 120000);
		manager.onHandleIntent(load("test.json", 60000));
		assertEquals(PlaylistStatus.STALE, Audio309749_PlaylistManager.getStatus(manager));
		assertNull(Audio309749_PlaylistManager.getCurrentPlaylist());
		// An age of 0 takes the file whatever its age.
		manager.onHandleIntent(Audio309749_PlaylistManager.createLoadIntent(manager, "test.json"));
		assertEquals(PlaylistStatus.FRESH, Audio309749_PlaylistManager.getStatus(manager));

		manager.onHandleIntent(load("missing.json", 60000));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio309749_PlaylistManager.getStatus(manager));
	}

	/**
	 * Builds a LOAD intent with an explicit maximum age in milliseconds.
	 */
	private static Intent load(String filename, long maxAge) {
		return new Intent(MANAGER + "LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}
}
