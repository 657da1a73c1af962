/*
 * Drives Audio309976 through Host the way a user would. It opens the screen from the launcher,
 * taps playlist rows, picks the track-info item from a row's context menu and reads the resulting
 * dialog, or builds the screen directly with an autoplay extra or a restored state. Each test gets
 * a fresh Host, whose one bound AudioService holds the playback state the assertions read.
 * Host.finish then ends whatever that test opened.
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
 * Audio309976 from the launcher. Its rows: 0, 1 bundled, 2 remote file, 3 and 4 the remote list's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309976Test {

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
	public void opensExpandedPlaysAListEntryAndShowsTrackInfo() {
		Audio309976 screen = host.open(Audio309976.class);
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		host.play(screen, 4);
		// play returns as soon as anything plays, so this also waits until the playing item is the
		// clicked row's track.
		host.runUntil(() -> host.audioService.isPlaying() && "List Song Two".equals(host.audioService.getCurrentItem().title));

		Dialog dialog = host.trackInfo(screen, 1);
		assertEquals("Album Artist", Host.text(dialog, R.id.artist_text));
		assertEquals("Album 309976", Host.text(dialog, R.id.album_text));
		dialog.dismiss();

		dialog = host.trackInfo(screen, 2);
		assertEquals("Stub Artist", Host.text(dialog, R.id.artist_text));
		assertEquals("A file on the server", Host.text(dialog, R.id.description_text));
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		// The screen is built directly rather than from the launcher, so the intent can carry the
		// autoplay extra for track 0 and the controller can be recreated.
		ActivityController<Audio309976> screen = Robolectric.buildActivity(Audio309976.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309976.class).putExtra("AutoPlayTrack", 0)).setup();
		// Row 1 plays instead, so if autoplay started track 0 again the index would fall back to
		// 0.
		host.play(screen.get(), 1);
		host.settle();
		screen.recreate();
		host.open(Audio309976.class);
		assertTrue(host.audioService.isPlaying());
		// Index 1 after both a recreation and a second launch shows that neither restarted track
		// 0.
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		// Once playback is stopped, recreating the screen must still not start autoplay.
		screen.recreate();
		host.settle();
		assertTrue(host.audioService.isStopped());
		// This controller is not in Host's list, so it has to be ended here.
		screen.pause().stop().destroy();
	}

	/** A lookup restored with the screen starts before its list has loaded. */
	@Test
	public void aRestoredLookupOfABundledTrackShowsItsTags() {
		// The restored item is a bundled asset, so its tags are found under the key Host builds
		// from the file's first bytes.
		Dialog dialog = host.recreatedTrackInfo(Audio309976.class, new AudioItem("track1.mp3", "First Song", "", AudioItem.Source.ASSET));
		assertEquals("Album 309976", Host.text(dialog, R.id.album_text));
	}
}
