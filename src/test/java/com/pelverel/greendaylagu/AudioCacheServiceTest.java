/*
 * Sends AudioCacheService its DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE commands by calling
 * onStartCommand directly. After each command, await pumps the main looper and starts whatever
 * services the app launched until the expected local broadcast arrives. Every broadcast is kept,
 * in order, in received, and the assertions read the service's cache entries, the files on disk
 * and its foreground state. Cache maps live in static storage keyed by file name, so the save and
 * load test clears that entry before a new service instance loads the file again.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.pelverel.greendaylagu.CacheItem.CacheState;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives AudioCacheService through its intents. The services it starts run for real (IntentServices
 * on their own threads) against the stub server; local broadcasts are collected by action.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Action and extra prefixes; tests append names such as "action.DOWNLOAD" or "TO_PATH".
	 */
	private static final String CACHE = "com.pelverel.greendaylagu.AudioCache.", EXTRA = "com.pelverel.greendaylagu.extra.";
	private static final String SERVER = "http://localhost:8765/";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver and searched oldest first; only one test clears it.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * One controller per started service class, created on its first start intent and reused
	 * afterwards.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private ServiceController<AudioCacheService> controller;
	/**
	 * Shared by send and await so that every command gets a new, rising start id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Downloads are refused without mounted external storage; one test unmounts it on purpose.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "ERROR"}) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		filter.addAction("com.pelverel.greendaylagu.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.LOADED");
		filter.addAction("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		// An intent's categories must all be present in the filter, so this lets broadcasts
		// carrying the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only created; commands arrive through send, not through a started intent.
		controller = Robolectric.buildService(AudioCacheService.class).create();
	}

	// LocalBroadcastManager outlives a test: its receivers go with it.
	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void downloadCachesTheServedFileAndTellsEachStatusThenAnswersAlreadyInCache() throws Exception {
		PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		Intent downloaded = download("remote.mp3", true, autoplay, "DOWNLOADED");
		// Both broadcasts came before DOWNLOADED and are still in received, so these awaits return
		// at once.
		await("DOWNLOADING", null);
		await("PROGRESS", null);
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		// The cached file must equal the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/remote.mp3").toPath()), Files.readAllBytes(file.toPath()));
		CacheItem item = controller.get().getCacheItem(SERVER + "remote.mp3");
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.saved);
		// The autoplay PendingIntent is sent once the download completes, which starts its "play"
		// activity.
		assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

		// Asked again for the same URL, the service answers with the existing path instead of
		// downloading.
		Intent again = download("remote.mp3", false, null, "ALREADY_IN_CACHE");
		assertEquals(file.getPath(), again.getStringExtra(EXTRA + "TO_PATH"));
		// A refused request leaves no download counted and no notification up.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				assertEquals(SERVER + "remote.mp3", intent.getStringExtra(EXTRA + "FILE"));
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		// Exactly four statuses, so the refused second request added no status change.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses);
	}

	@Test
	public void downloadWithoutStorageIsRefusedWithoutGoingForeground() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		send(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", SERVER + "remote.mp3"));
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
		// Nothing was started, so the downloader never ran.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void selectingACacheFileKeepsWhatTheUnnamedCacheHeld() throws Exception {
		download("remote.mp3", false, null, "DOWNLOADED");
		// No file by this name exists, so the loader reports FILE_NOT_FOUND, yet the entry
		// downloaded before is kept.
		controller.get().selectCache("selected.dat");
		await("FILE_NOT_FOUND", null);
		assertTrue(controller.get().isCached(SERVER + "remote.mp3"));
	}

	@Test
	public void missingFileEndsInError() throws Exception {
		assertDownloadFails("missing.mp3", "404");
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		// The stub serves an HTML page here, and the error message has to name the content type.
		assertDownloadFails("7.html", "text/html");
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// Waiting for PROGRESS ensures the download is running before it is cancelled.
		download("stream", false, null, "PROGRESS");
		controller.get().cancelDownload(SERVER + "stream");
		await(CACHE + "broadcast.STATUS_CHANGE", "CANCELLED");
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		// The partly written file is removed along with the download.
		assertFalse(new File(controller.get().getFilePath(SERVER + "stream")).exists());
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() throws Exception {
		String path = download("remote.mp3", false, null, "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		send(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", SERVER + "remote.mp3"));
		assertEquals(path, await("DELETED", null).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(controller.get().isCached(SERVER + "remote.mp3"));
	}

	@Test
	public void saveThenLoadInANewServiceGivesBackEachStateAndPath() throws Exception {
		String path = download("remote.mp3", false, null, "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		// A 404 leaves an ERROR entry, so the saved map holds both states.
		download("missing.mp3", false, null, "ERROR");
		send(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"));
		await("SAVED", null);
		controller.destroy();
		// Clears the static copy, so the new service has to read saved.dat from disk.
		AudioCacheService.putCacheMap("saved.dat", null);

		controller = Robolectric.buildService(AudioCacheService.class).create();
		send(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"));
		await("AudioCacheLoader.broadcast.LOADED", null);
		AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
		assertEquals(CacheState.DOWNLOADED, loaded.getStatus(SERVER + "remote.mp3"));
		assertEquals(path, loaded.getPath(SERVER + "remote.mp3"));
		assertTrue(loaded.isCached(SERVER + "remote.mp3"));
		assertEquals(CacheState.ERROR, loaded.getStatus(SERVER + "missing.mp3"));
		// The entry that failed still keeps a path, ending in the URL's file name.
		assertTrue(loaded.getPath(SERVER + "missing.mp3").endsWith("_missing.mp3"));
		// The same file can be loaded again.
		received.clear();
		send(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"));
		await("AudioCacheLoader.broadcast.LOADED", null);
	}

	@Test
	public void loadingAMissingCacheFileAnswersFileNotFound() throws Exception {
		send(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.dat"));
		await("FILE_NOT_FOUND", null);
		assertEquals("", await(CACHE + "broadcast.ERROR", null).getStringExtra(EXTRA + "FILE"));
	}

	/**
	 * Checks the error broadcast for the URL, a message containing inMessage, the entry's ERROR
	 * state, and that foreground was left.
	 */
	private void assertDownloadFails(String name, String inMessage) throws Exception {
		Intent error = download(name, false, null, CACHE + "broadcast.ERROR");
		assertEquals(SERVER + name, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(inMessage));
		assertEquals(CacheState.ERROR, controller.get().getCacheItem(SERVER + name).state);
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	/**
	 * Requests one URL and returns the first broadcast whose action ends with until; PROGRESS
	 * counts, since only the suffix is compared.
	 */
	private Intent download(String name, boolean autoplay, PendingIntent intent, String until) throws Exception {
		send(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", SERVER + name)
				.putExtra(EXTRA + "AUTOPLAY", autoplay).putExtra(EXTRA + "AUTOPLAY_INTENT", intent));
		return await(until, null);
	}

	private void send(Intent intent) {
		// Called on the test thread, like a start from the system, with a fresh start id.
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	/**
	 * Runs posted work and the services started meanwhile until a broadcast whose action ends with
	 * the given text (and, if given, whose STATUS is the given one) has come.
	 */
	private Intent await(String action, String status) throws Exception {
		// Gives up after ten seconds of wall time, sleeping 10 ms between rounds so service
		// threads get to run.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Runs posted work first, since broadcasts sent from other threads are delivered on
			// the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				// A null status accepts any broadcast with that action suffix.
				if (intent.getAction().endsWith(action) && (status == null || status.equals(intent.getStringExtra(EXTRA + "STATUS")))) {
					return intent;
				}
			}
			Intent next;
			// Runs the services the app started since the last round, in order, each with its own
			// start id.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				String name = next.getComponent().getClassName();
				services.computeIfAbsent(name, key -> Robolectric.buildService(service(key)).create())
						.withIntent(next).startCommand(0, ++startId);
			}
		}
		throw new AssertionError("no " + action);
	}

	private static Class<? extends Service> service(String name) {
		try {
			// Turns a started intent's class name into a service class; a name that is not a
			// Service fails the cast.
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
