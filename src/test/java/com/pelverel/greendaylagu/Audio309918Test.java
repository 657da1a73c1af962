/*
 * Checks the Audio309918 screen, whose fourth row is a live stream instead of a file. The tests
 * cover playing the stream, the tag-based info of a bundled file, and the stream's status text in
 * its info dialog. They also cover autoplay leaving a playing track alone across recreation, and a
 * restored lookup made while the manager's stored status says a load is in progress.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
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
 * Audio309918's rows: 0, 1 bundled, 2 remote file, 3 live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309918Test {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.finish();
	}

	/** A file's info shows its tags, not a blank artist, album and year. */
	@Test
	public void opensPlaysAndShowsTheInfoOfABundledTrackAndTheStream() {
		Audio309918 screen = host.open(Audio309918.class);
		// Row 3 is the live stream; its title is shown once it plays.
		host.play(screen, 3);
		assertEquals("Stub Radio", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("First Song", Host.text(dialog, R.id.title_text));
		assertEquals("Album 309918", Host.text(dialog, R.id.album_text));
		dialog.dismiss();
		// The stream's dialog fills a status text rather than tags; only its opening words are
		// checked, and the actual text is the assertion message so a failure prints it.
		String status = Host.text(host.trackInfo(screen, 3), R.id.shoutcast_text);
		assertTrue(status, status.startsWith("The stream is online"));
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		ActivityController<Audio309918> screen = Robolectric.buildActivity(Audio309918.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309918.class).putExtra("AutoPlayTrack", 0)).setup();
		// Row 0 was autoplayed from the intent; row 1 is then chosen by hand and must survive the
		// recreation and the second launch below.
		host.play(screen.get(), 1);
		host.settle();
		screen.recreate();
		host.open(Audio309918.class);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// With the service stopped through its action, recreating the screen whose intent still
		// asks for autoplay must not restart it.
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		screen.recreate();
		host.settle();
		assertTrue(host.audioService.isStopped());
		screen.pause().stop().destroy();
	}

	/** A lookup restored with the screen starts before its list has loaded: the manager loads it. */
	@Test
	public void aRestoredLookupOfABundledTrackShowsItsTags() {
		// Sets the manager's stored STATUS to LOADING before the screen is recreated; commit
		// writes it at once, so the screen starts as if a load were under way.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pelverel.greendaylagu.Audio309918.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		Dialog dialog = host.recreatedTrackInfo(Audio309918.class, new AudioItem("track1.mp3", "First Song", "", AudioItem.Source.ASSET));
		assertEquals("Album 309918", Host.text(dialog, R.id.album_text));
	}
}
