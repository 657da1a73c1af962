/*
 * Drives the Audio309753 screen through scripted steps and checks what it shows and what the audio
 * service does. The steps cover opening the screen, playing a row, reading the track-info dialog,
 * making the current time blink while paused, keeping playback through autoplay across recreation,
 * and a track-info lookup that returns with a recreated screen. Every row index follows the class
 * comment, so a change to the screen's playlist shifts the indexes used here.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio309753's rows: 0, 1 bundled, 2 remote file, 3 and 4 the remote list's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309753Test {

	/**
	 * Built fresh in setUp and finished in tearDown, so no test sees screens or service state left
	 * by another.
	 */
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
	public void opensExpandedPlaysAndShowsTrackInfo() {
		Audio309753 screen = host.open(Audio309753.class);
		// Row 3 is the first entry of the remote list, so its title appears only once that list
		// has been expanded into the playlist.
		host.play(screen, 3);
		assertEquals("List Song One", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("First Song", Host.text(dialog, R.id.title_text));
		assertEquals("Album 309753", Host.text(dialog, R.id.album_text));
		dialog.dismiss();
		// Row 2 is the remote file, whose info shows a different artist from the bundled rows.
		assertEquals("Stub Artist", Host.text(host.trackInfo(screen, 2), R.id.artist_text));
	}

	/** The paused paths stopped the blinking and the reset did not stop it. */
	@Test
	public void theTimeBlinksWhilePausedAlsoOnReopeningAndNotOnceItPlays() {
		Audio309753 screen = host.open(Audio309753.class);
		host.play(screen, 1);
		screen.findViewById(R.id.pause).performClick();
		// Waits until the time view hides, which shows the blinking began after the pause.
		host.runUntil(() -> screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);

		// A second instance opened with an explicit intent finds playback already paused and must
		// start blinking too.
		Audio309753 again = host.open(Audio309753.class, new Intent(screen, Audio309753.class));
		View time = again.findViewById(R.id.time_current);
		host.runUntil(() -> time.getVisibility() == View.INVISIBLE);
		again.findViewById(R.id.play).performClick();
		host.runUntil(() -> host.audioService.isPlaying());
		// Twelve 100 ms steps give 1.2 seconds of main-looper time; the time view must stay
		// visible at every step once playback resumed.
		for (int i = 0; i < 12; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		ActivityController<Audio309753> screen = Robolectric.buildActivity(Audio309753.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309753.class).putExtra("AutoPlayTrack", 0)).setup();
		host.play(screen.get(), 1);
		host.settle();
		screen.recreate();
		host.open(Audio309753.class);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		screen.recreate();
		host.settle();
		assertTrue(host.audioService.isStopped());
		screen.pause().stop().destroy();
	}

	/** A lookup restored with the screen starts before its list has loaded. */
	@Test
	public void aRestoredLookupOfABundledTrackShowsItsTags() {
		Dialog dialog = host.recreatedTrackInfo(Audio309753.class, new AudioItem("track1.mp3", "First Song", "", AudioItem.Source.ASSET));
		assertEquals("Album 309753", Host.text(dialog, R.id.album_text));
	}
}
