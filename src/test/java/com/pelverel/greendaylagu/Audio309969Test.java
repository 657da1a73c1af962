/*
 * Checks the Audio309969 screen and its playlist manager service. Besides playing and reading
 * track info, it opens the progress dialog with no item waiting to check that the dialog is only
 * removed. It also checks when the manager's destroy cancels the playlist builder it holds. The
 * builder is put into the manager by reflection, because the test has no other way to set it.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Audio309969, opened from the launcher. Its rows: 0, 1 bundled, 2 remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309969Test {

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
	public void opensPlaysAndShowsTrackInfo() {
		Audio309969 screen = host.open(Audio309969.class);
		host.play(screen, 0);
		assertEquals("First Song", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

		Dialog dialog = host.trackInfo(screen, 0);
		assertEquals("First Song", Host.text(dialog, R.id.title_text));
		assertEquals("Album Artist", Host.text(dialog, R.id.artist_text));
		dialog.dismiss();

		dialog = host.trackInfo(screen, 2);
		assertEquals("Stub Artist", Host.text(dialog, R.id.artist_text));
	}

	@Test
	public void theProgressDialogWithoutAPendingItemIsOnlyRemoved() {
		Audio309969 screen = host.open(Audio309969.class);
		// Dialog id 3 is shown with nothing pending; after queued work runs, neither id 3 nor id 2
		// is held by the screen, so no info dialog follows.
		screen.showDialog(3);
		host.settle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void theManagerCancelsAPendingExpansionWhenDestroyedButNotAFinishedOne() throws Exception {
		// A builder with no tracks added counts as pending; adding four empty arrays makes it
		// finished although it holds no tracks.
		Playlist.PlaylistBuilder pending = new Playlist.PlaylistBuilder("Audio309969", "list");
		Playlist.PlaylistBuilder finished = new Playlist.PlaylistBuilder("Audio309969", "list")
				.addTracks(new String[0], new String[0], new String[0], new String[0]);
		assertTrue(destroyedWith(pending).isCancelled());
		assertFalse(destroyedWith(finished).isCancelled());
	}

	/**
	 * Creates the manager service, writes the builder into its private "builder" field and
	 * destroys it, then returns the same builder so its cancelled flag can be read; renaming or
	 * retyping that field breaks this.
	 */
	private static Playlist.PlaylistBuilder destroyedWith(Playlist.PlaylistBuilder builder) throws Exception {
		ServiceController<Audio309969_PlaylistManager> manager = Robolectric.buildService(Audio309969_PlaylistManager.class).create();
		Field field = Audio309969_PlaylistManager.class.getDeclaredField("builder");
		field.setAccessible(true);
		field.set(manager.get(), builder);
		manager.destroy();
		return builder;
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		ActivityController<Audio309969> screen = Robolectric.buildActivity(Audio309969.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309969.class).putExtra("AutoPlayTrack", 0)).setup();
		// Row 0 was autoplayed from the intent; row 1 is played by hand and must stay current
		// after recreation and a new launch.
		host.play(screen.get(), 1);
		host.settle();
		screen.recreate();
		host.open(Audio309969.class);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// A screen recreated after STOP, with the autoplay extra still in its intent, must leave
		// the service stopped.
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		screen.recreate();
		host.settle();
		assertTrue(host.audioService.isStopped());
		screen.pause().stop().destroy();
	}
}
