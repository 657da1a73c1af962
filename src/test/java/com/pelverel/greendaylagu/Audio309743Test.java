/*
 * Robolectric tests that drive Audio309743 through Host. They play a row, read the shown title,
 * open the info dialog for a bundled row and for the remote row, and check that autoplay never
 * overrides a track that is already playing. A new Host is built before each test and finished
 * after it.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio309743 from the launcher. Its rows: 0, 1 bundled, 2 remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309743Test {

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
		Audio309743 screen = host.open(Audio309743.class);
		// Row 2 is the remote file, so its title comes from the playlist entry rather than from a
		// bundled asset.
		host.play(screen, 2);
		host.settle();
		assertTrue(host.audioService.isPlaying());
		assertEquals("Remote Song", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

		// Row 0 is bundled, and its dialog shows the title and album read from the asset's tags.
		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("First Song", Host.text(dialog, R.id.title_text));
		assertEquals("Album 309743", Host.text(dialog, R.id.album_text));
		dialog.dismiss();

		dialog = host.trackInfo(screen, 2);
		assertEquals("Stub Artist", Host.text(dialog, R.id.artist_text));
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		// Launches with AutoPlayTrack set to row 0, then plays row 1 by hand.
		ActivityController<Audio309743> screen = Robolectric.buildActivity(Audio309743.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309743.class).putExtra("AutoPlayTrack", 0)).setup();
		host.play(screen.get(), 1);
		host.settle();
		// Neither the recreation nor a second launch may switch the track back to row 0, so row 1
		// must still be current and playing.
		screen.recreate();
		host.open(Audio309743.class);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// After stopping through the STOP action, a further recreation must also leave the service
		// stopped.
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		screen.recreate();
		host.settle();
		assertTrue(host.audioService.isStopped());
		// This controller was built here rather than by Host, so its screen is torn down here.
		screen.pause().stop().destroy();
	}
}
