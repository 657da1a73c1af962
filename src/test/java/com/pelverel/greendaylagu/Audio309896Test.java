/*
 * Checks the Audio309896 screen, whose playlist is expanded with a remote list saved to a file in
 * app storage. The tests check the row count, that the saved file exists, and that a refresh from
 * the menu ends with the manager's status back at SAVED. They also check playing an expanded row,
 * the track-info dialog, the failure toast and autoplay across recreation. The last test recreates
 * the screen while a lookup of a bundled track is still pending.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio309896 from the launcher. Its rows: 0, 1 bundled, 2 remote file, 3 and 4 the remote list's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309896Test {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.finish();
	}

	@Test
	public void opensExpandedPlaysAndShowsTrackInfoThroughItsHelpers() {
		Audio309896 screen = host.open(Audio309896.class);
		// Five rows: two bundled tracks, the remote file, and the remote list's two entries.
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// The expanded list is kept in this file, named after the screen, before any refresh is
		// asked for.
		assertTrue(screen.getFileStreamPath("Audio309896_playlist.json").exists());
		// A refresh started from the options menu must, after queued work runs, leave the status
		// read from the manager at SAVED.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio309896_PlaylistManager.readStatus(screen));
		// Row 3 is the remote list's first entry, so this play depends on the expansion checked
		// above.
		host.play(screen, 3);
		assertEquals("List Song One", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

		Dialog dialog = host.trackInfo(screen, 1);
		assertEquals("Second Song", Host.text(dialog, R.id.title_text));
		assertEquals("Album 309896", Host.text(dialog, R.id.album_text));
		dialog.dismiss();

		// The remote file's dialog shows both the artist and the description from the remote item.
		dialog = host.trackInfo(screen, 2);
		assertEquals("Stub Artist", Host.text(dialog, R.id.artist_text));
		assertEquals("A file on the server", Host.text(dialog, R.id.description_text));
	}

	@Test
	public void aFailedStreamInfoEndsWithTheFailureToast() {
		Audio309896 screen = host.open(Audio309896.class);
		// Calling onError directly with an empty item produces the failure path; the null and -2
		// are passed as they stand.
		new Audio309896_ShoutcastLoadListener(screen, AudioItem.empty()).onError(null, -2);
		host.settle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		// Row 0 is autoplayed from the intent, then row 1 is played by hand; neither recreation
		// nor another launch may move the service off row 1.
		ActivityController<Audio309896> screen = Robolectric.buildActivity(Audio309896.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309896.class).putExtra("AutoPlayTrack", 0)).setup();
		host.play(screen.get(), 1);
		host.settle();
		screen.recreate();
		host.open(Audio309896.class);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// After STOP, recreating the screen with its AutoPlayTrack extra still present must leave
		// the service stopped.
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		screen.recreate();
		host.settle();
		assertTrue(host.audioService.isStopped());
		screen.pause().stop().destroy();
	}

	/** A lookup restored with the screen starts before its list has loaded. */
	@Test
	public void aRestoredLookupOfABundledTrackShowsItsTags() {
		// The restored lookup names the bundled file track1.mp3 with source ASSET, and the album
		// must still be found even though the lookup begins before the list is loaded.
		Dialog dialog = host.recreatedTrackInfo(Audio309896.class, new AudioItem("track1.mp3", "First Song", "", AudioItem.Source.ASSET));
		assertEquals("Album 309896", Host.text(dialog, R.id.album_text));
	}
}
