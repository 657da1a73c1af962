/*
 * Runs StreamMetadataTask against real local HTTP servers and stores whichever callback fires in
 * the test's fields, while fetch blocks on a one-count latch until then. One test keeps a listener
 * connected to StubServer so its counters move, and it checks that the parsed fields rebuild the
 * status page exactly. The other test uses a bare JDK server and expects the error callback.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StreamMetadataTask against status pages: the parse, and a page that is no status line.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh single-count latch.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private ShoutcastInfo loaded;
	private String badHtml;
	private int code;

	@Test
	public void statusPageGivesListenersAndBitrate() throws Exception {
		StubServer.start();
		// A listener on the stream, so the counts are not all zero.
		try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
			// By the time bytes arrive, serveStream has counted this listener, and it stays
			// counted until the try ends.
			listener.read();
			fetch("http://localhost:8765/stream");
			String page = new String(new URL("http://localhost:8765/7.html").openStream().readAllBytes(), "UTF-8");
			assertEquals(page, "<html><body>" + loaded.currentListeners + "," + loaded.online + "," + loaded.peakListeners + ","
					+ loaded.maxListeners + "," + loaded.uniqueListeners + "," + loaded.bitrate + "," + loaded.getSongTitle() + "</body></html>");
		} finally {
			StubServer.stop();
		}
		assertTrue(loaded.currentListeners >= 1);
		assertEquals(8, loaded.bitrate);
	}

	// Its own servers: 8765 may be another run's. One without /7.html answers with its 404 page.
	@Test
	public void pageThatIsNoStatusLineIsHandedBack() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.start();
		try {
			fetch("http://localhost:" + server.getAddress().getPort() + "/stream");
		} finally {
			server.stop(0);
		}
		assertNull(loaded);
		assertEquals(-1, code);
		// StubServer's own 404 body says "Not found", so this matches only the JDK server's page.
		assertTrue(badHtml, badHtml.contains("Not Found"));
	}

	private void fetch(String stream) throws Exception {
		new StreamMetadataTask(new StreamMetadataTask.LoadListener() {
			@Override
			public void onLoaded(ShoutcastInfo info) {
				loaded = info;
				done.countDown();
			}

			@Override
			public void onError(String html, int error) {
				badHtml = html;
				code = error;
				done.countDown();
			}
		}).execute(stream);
		// This fails after ten seconds with no callback instead of hanging.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
}
