/*
 * Sets up a Robolectric world in which the app's screens and services run end to end, and drives
 * those screens the way a user does. The constructor starts the stub server and gives every player
 * source the same duration. It registers each MP3's ID3v1 tags under a key made from the file's
 * first 512 bytes and under its server URL, then mounts storage, sets a GSM phone, grants
 * permissions and binds one AudioService instance. The methods that open screens, press rows, pick
 * context items and show dialogs all end in runUntil or settle, which pump the main looper and run
 * started services until a condition holds or things go quiet. finish ends every screen and
 * service recorded along the way.
 */
package com.pelverel.greendaylagu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, for the start and the tests: the stub server, the media that the player and the
 * metadata retriever find (durations, the MP3s' ID3 tags), mounted storage, a phone, the granted
 * permissions, the bound AudioService, and the services that the app starts; with the steps a user
 * takes on a screen.
 */
public class Host {

	/** Every track plays for this long, in ms. */
	public static final int DURATION = 5000;
	/**
	 * The number of leading bytes that identifies an MP3; shorter content is padded with zeros.
	 */
	private static final int HEAD = 512;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so every start intent for a class reaches the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Screens opened through this class, ended in finish.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	public final AudioService audioService;
	private int startId;

	public Host() throws IOException {
		StubServer.start();
		// Every source reports DURATION, so tracks end after five seconds of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
		// Player and retriever sources given as file descriptors are named by their content's
		// first bytes, so metadata is found for both assets and downloaded files.
		DataSource.setFileDescriptorTransform(Host::key);
		try (Stream<Path> files = Stream.concat(Files.walk(Paths.get("src/main/assets")), Files.walk(Paths.get("stubs/www")))) {
			// Both the bundled assets and the served files are tagged, since both appear in
			// playlists.
			files.filter(file -> file.toString().endsWith(".mp3")).forEach(Host::addTags);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		// Registered up front, so a startService for AudioService reaches the instance that is
		// also bound.
		services.put(AudioService.class.getName(), controller);
		audioService = controller.get();
		// Every bindService to AudioService receives this instance's binder, so screens and tests
		// share its state.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Ends the screens and the services, whose receivers would otherwise outlive the test. */
	public void finish() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	/** Opens the screen by tapping its row in the launcher. */
	public <T extends Activity> T open(Class<T> type) {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		String[] names = launcher.getResources().getStringArray(R.array.activity_000_screens);
		// The type has to be listed in activity_000_screens; the row is its index in that array.
		int row = Arrays.asList(names).indexOf(type.getName());
		((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
		// Builds the screen from the intent the launcher started, so the screen sees the
		// launcher's extras.
		return open(type, shadowOf(launcher).getNextStartedActivity());
	}

	public <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup runs create, start and resume before the screen is recorded for finish.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		settle();
		return controller.get();
	}

	/** The playlist's row, scrolled into view. */
	public View row(Activity screen, int row) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// The view holder exists only once the row is laid out, so the scroll is followed by
		// settle before the lookup.
		recycler.scrollToPosition(row);
		settle();
		return recycler.findViewHolderForAdapterPosition(row).itemView;
	}

	public void play(Activity screen, int row) {
		row(screen, row).performClick();
		runUntil(() -> audioService.isPlaying());
	}

	/** Builds the row's context menu as a long press does and picks the item of the group. */
	public MenuItem contextItem(Activity screen, int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, row).createContextMenu(menu);
		// Returns the first item in the group, or null when the menu has none.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	public void context(Activity screen, int row, int group) {
		screen.onContextItemSelected(contextItem(screen, row, group));
		settle();
	}

	/** The track-info dialog of the row (group 6 of its context menu), or null after a toast. */
	public Dialog trackInfo(Activity screen, int row) {
		// Robolectric prepares a managed dialog only when it creates it, Android at every show.
		screen.removeDialog(2);
		// Clears earlier toasts so that only a toast from this lookup counts as a failure.
		ShadowToast.reset();
		context(screen, row, 6);
		// Waits for either outcome, the dialog showing or a toast.
		runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing()
				|| ShadowToast.getLatestToast() != null);
		return ShadowToast.getLatestToast() != null ? null : shadowOf(screen).getDialogById(2);
	}

	/**
	 * The info dialog after the screen is recreated, as Android does it, while the item's track info
	 * was being got: the progress dialog is restored and prepared before the playlist has loaded.
	 */
	public Dialog recreatedTrackInfo(Class<? extends Activity> type, AudioItem item) {
		Bundle state = new Bundle();
		// Stored under the key the screen restores from, which makes it resume getting this item's
		// info.
		state.putParcelable("GettingTrackInfo", item);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup(state);
		screens.add(controller);
		Activity screen = controller.get();
		// Robolectric leaves the restore of managed dialogs out.
		screen.showDialog(3);
		// Dialog 2 is the one the lookup shows once the info is ready.
		runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
		return shadowOf(screen).getDialogById(2);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	/**
	 * Runs posted work and the services started meanwhile until the condition holds.
	 */
	public void runUntil(BooleanSupplier condition) {
		try {
			// Times out after ten seconds of wall time; each round sleeps 10 ms of real time and
			// advances the app's clock by 10 ms.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
				// The app's clock runs along, so that frames are drawn and the player moves on.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				// Checked before starting services, so a condition that already holds returns
				// without running them.
				if (condition.getAsBoolean()) {
					return;
				}
				Intent next;
				// Each class is built once and then reused; AudioService is already present from
				// the constructor.
				while ((next = shadowOf(app).getNextStartedService()) != null) {
					String name = next.getComponent().getClassName();
					services.computeIfAbsent(name, key -> Robolectric.buildService(service(key)).create())
							.withIntent(next).startCommand(0, ++startId);
				}
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Runs posted work and started services until nothing more comes for a while.
	 */
	public void settle() {
		// An array, so the lambda can update it.
		long[] quietSince = {System.currentTimeMillis()};
		runUntil(() -> {
			// A busy looper or a pending service start resets the quiet period; 300 ms without
			// either ends the wait.
			if (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null) {
				quietSince[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - quietSince[0] > 300;
		});
	}

	private static Class<? extends Service> service(String name) {
		try {
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** An MP3 is known by its first bytes, wherever it is read from: a file or the resource APK. */
	private static String key(FileDescriptor fd, long offset) {
		ByteBuffer head = ByteBuffer.allocate(HEAD);
		try {
			// Reads up to HEAD bytes from offset, the point where the MP3 starts inside the
			// resource APK; any short read leaves zeros.
			new FileInputStream(fd).getChannel().read(head, offset);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return key(head.array());
	}

	private static String key(byte[] bytes) {
		// Both key methods hash exactly HEAD bytes, so a file read whole and the same file read
		// through a descriptor give equal keys even when it is under 512 bytes.
		return "mp3:" + Arrays.hashCode(Arrays.copyOf(bytes, HEAD));
	}

	/** The MP3's ID3v1 tag, under its path and, for the stub server's files, under its URL. */
	private static void addTags(Path file) {
		try {
			byte[] bytes = Files.readAllBytes(file);
			// An ID3v1 tag fills the last 128 bytes: "TAG", then title 30, artist 30, album 30 and
			// year 4.
			String tag = new String(bytes, bytes.length - 128, 128, StandardCharsets.ISO_8859_1);
			// Keyed both by content and by URL, since the stub server's files are looked up by
			// either.
			String[] keys = {key(bytes), "http://localhost:8765/" + file.getFileName()};
			for (String key : keys) {
				ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, field(tag, 3, 30));
				ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, field(tag, 33, 30));
				ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, field(tag, 63, 30));
				ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, field(tag, 93, 4));
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String field(String tag, int start, int length) {
		// Tag fields are padded with NULs or spaces, and both are dropped.
		return tag.substring(start, start + length).replace("\0", "").trim();
	}
}
