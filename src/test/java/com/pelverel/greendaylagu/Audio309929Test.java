/*
 * Checks the Audio309929 screen, which has five rows after expansion and shows a fixed artist and
 * description for bundled tracks. One test points the playlist shared by the screen and the
 * service at a folder that does not exist. It checks that the info dialog still shows the item's
 * own title and description. The other tests cover autoplay across recreation and a restored
 * lookup of a bundled track.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * Audio309929: rows 0, 1 bundled, 2 remote file, 3 and 4 the remote list's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309929Test {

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
	public void opensExpandedPlaysATrackAndShowsTrackInfo() {
		Audio309929 screen = host.open(Audio309929.class);
		// Two bundled rows, the remote file and the remote list's two entries.
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		host.play(screen, 1);
		assertEquals("Second Song", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("First Song", Host.text(dialog, R.id.title_text));
		// Bundled rows show "Album Artist" as their artist and a fixed description rather than a
		// per-file one.
		assertEquals("Album Artist", Host.text(dialog, R.id.artist_text));
		assertEquals("Bundled with the app", Host.text(dialog, R.id.description_text));
		dialog.dismiss();
		// Row 2, the remote file, gets its artist from the remote item.
		assertEquals("Stub Artist", Host.text(host.trackInfo(screen, 2), R.id.artist_text));
	}

	@Test
	public void aBundledTrackThatCannotBeOpenedShowsItsOwnInfo() {
		Audio309929 screen = host.open(Audio309929.class);
		host.play(screen, 0);
		// The screen shares its playlist with the service; its tracks now lie in no folder.
		host.audioService.getPlaylist().folder = "Missing";
		// The dialog must still be built from the item's title and description although its file
		// cannot be opened; no album is asserted.
		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("First Song", Host.text(dialog, R.id.title_text));
		assertEquals("Bundled with the app", Host.text(dialog, R.id.description_text));
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		ActivityController<Audio309929> screen = Robolectric.buildActivity(Audio309929.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309929.class).putExtra("AutoPlayTrack", 0)).setup();
		// Row 0 was autoplayed from the intent; row 1 is played by hand and must remain current
		// and playing after the recreation and the second launch.
		host.play(screen.get(), 1);
		host.settle();
		screen.recreate();
		host.open(Audio309929.class);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// Stopping through the service's STOP action, then recreating with the autoplay extra
		// still present, must keep it stopped.
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		screen.recreate();
		host.settle();
		assertTrue(host.audioService.isStopped());
		screen.pause().stop().destroy();
	}

	/** A lookup restored with the screen starts before its list has loaded. */
	@Test
	public void aRestoredLookupOfABundledTrackShowsItsTags() {
		// A bundled item recreated with the screen must still yield its album tag.
		Dialog dialog = host.recreatedTrackInfo(Audio309929.class, new AudioItem("track1.mp3", "First Song", "", AudioItem.Source.ASSET));
		assertEquals("Album 309929", Host.text(dialog, R.id.album_text));
	}
}
