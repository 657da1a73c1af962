/*
 * Checks the Audio309890 screen, which has three rows and no expanded list. The tests cover its
 * row count, playing a bundled row, and the tags in the track-info dialog for bundled and remote
 * rows. They also cover the toast after a failed stream-info load and that autoplay never
 * overrides a track already playing. Each test gets its own Host, which tearDown finishes.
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
import org.robolectric.shadows.ShadowToast;

/**
 * Audio309890 from the launcher. Its rows: 0, 1 bundled, 2 remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309890Test {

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
	public void opensPlaysAndShowsTrackInfoThroughItsHelpers() {
		Audio309890 screen = host.open(Audio309890.class);
		// Three rows, 0 and 1 bundled and 2 the remote file; no remote list entries are added on
		// this screen.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		host.play(screen, 1);
		assertEquals("Second Song", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("First Song", Host.text(dialog, R.id.title_text));
		assertEquals("Album 309890", Host.text(dialog, R.id.album_text));
		// The year is checked only here, against the first bundled track's tags.
		assertEquals("2004", Host.text(dialog, R.id.year_text));
		dialog.dismiss();

		dialog = host.trackInfo(screen, 2);
		assertEquals("Stub Artist", Host.text(dialog, R.id.artist_text));
		assertEquals("A file on the server", Host.text(dialog, R.id.description_text));
	}

	@Test
	public void aFailedStreamInfoEndsWithTheFailureToast() {
		Audio309890 screen = host.open(Audio309890.class);
		// Calling onError directly on a listener built around an empty item produces the failure
		// path without any lookup; the null and -2 are passed as they stand.
		new ShoutcastLoadListener(screen, AudioItem.empty()).onError(null, -2);
		// Queued work is run before the latest toast is read.
		host.settle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		// The launch intent asks to autoplay row 0, then row 1 is played by hand; recreating the
		// screen and opening another launch must leave row 1 current and playing.
		ActivityController<Audio309890> screen = Robolectric.buildActivity(Audio309890.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309890.class).putExtra("AutoPlayTrack", 0)).setup();
		host.play(screen.get(), 1);
		host.settle();
		screen.recreate();
		host.open(Audio309890.class);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// Once the service is stopped through its STOP action, recreating the same screen, whose
		// intent still carries AutoPlayTrack, must not start playback again.
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		screen.recreate();
		host.settle();
		assertTrue(host.audioService.isStopped());
		// The controller was built here rather than through host, so the test takes it down
		// itself.
		screen.pause().stop().destroy();
	}
}
