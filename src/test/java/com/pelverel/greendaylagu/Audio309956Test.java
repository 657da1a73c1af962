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
 * Audio309956: rows 0, 1 bundled, 2 remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309956Test {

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
	public void opensPlaysATrackAndShowsTrackInfo() {
		Audio309956 screen = host.open(Audio309956.class);
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		host.play(screen, 2);
		assertEquals("Remote Song", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

		Dialog dialog = host.trackInfo(screen, 1);
		assertEquals("Second Song", Host.text(dialog, R.id.title_text));
		assertEquals("Album Artist", Host.text(dialog, R.id.artist_text));
		assertEquals("Bundled with the app", Host.text(dialog, R.id.description_text));
		dialog.dismiss();
		assertEquals("Stub Artist", Host.text(host.trackInfo(screen, 2), R.id.artist_text));
	}
}
