package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		host.runUntil(() -> host.audioService.isPlaying() && "List Song Two".equals(host.audioService.getCurrentItem().title));

		Dialog dialog = host.trackInfo(screen, 1);
		assertEquals("Album Artist", Host.text(dialog, R.id.artist_text));
		assertEquals("Album 309976", Host.text(dialog, R.id.album_text));
		dialog.dismiss();

		dialog = host.trackInfo(screen, 2);
		assertEquals("Stub Artist", Host.text(dialog, R.id.artist_text));
		assertEquals("A file on the server", Host.text(dialog, R.id.description_text));
	}
}
