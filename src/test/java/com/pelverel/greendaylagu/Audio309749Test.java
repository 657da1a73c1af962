/*
 * Robolectric tests covering Audio309749 end to end: loading, expanding and saving the playlist,
 * the playback controls, shuffle and repeat, sharing, the info dialogs, ringtone jobs through
 * SetRingtoneService, reopening from the notification, autoplay, and refresh. Each test gets a new
 * Host and checks playback through its audioService. A local receiver collects the RINGTONE_SET
 * broadcasts so the ringtone tests can wait for jobs to finish. The click, menu and idleFor
 * helpers call host.settle after each step, so the assertions that follow see its effects.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio309749's jobs, opened from the launcher with the host's part (Host) and the stub server.
 * Its rows: 0, 1 bundled, 2 remote file, 3 live stream, 4 and 5 the remote list's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309749Test {

	private Host host;
	/**
	 * Filled by the receiver. Tests wait until its size matches the number of ringtone jobs they
	 * started.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Only RINGTONE_SET is matched, so error broadcasts never count toward the totals.
		IntentFilter filter = new IntentFilter("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET");
		// The service adds CATEGORY_DEFAULT to its broadcasts, and an intent only matches a filter
		// that lists every category the intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Unregistered so the receiver does not outlive its test.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
		host.finish();
	}

	private Audio309749 open() {
		return host.open(Audio309749.class);
	}

	private Audio309749 open(Intent intent) {
		return host.open(Audio309749.class, intent);
	}

	private void click(Audio309749 screen, int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(Audio309749 screen, int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	/**
	 * group picks the action in the row's context menu. The tests use 1 for ringtone, 2 for
	 * notification, 3 for alarm and 4 for share.
	 */
	private void context(Audio309749 screen, int row, int group) {
		host.context(screen, row, group);
	}

	private static String text(Audio309749 screen, int id) {
		return Host.text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return Host.text(root, id);
	}

	/**
	 * Counts the adapter's items rather than the laid-out children, so rows off screen count too.
	 */
	private int rows(Audio309749 screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	/**
	 * Advances the main looper's clock, which runs any work posted with delays up to that time.
	 */
	private void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	@Test
	public void opensExpandedFromTheLauncherSavesAndReloadsTheSavedFile() {
		Audio309749 screen = open();
		// Rows 0 to 3 plus the two entries of the remote list gives 6 rows, and the expanded list
		// is saved to the file checked below.
		assertEquals(6, rows(screen));
		assertEquals("List Song Two", host.audioService.getPlaylist().getItem(5).title);
		assertTrue(screen.getFileStreamPath("Audio309749_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio309749_PlaylistManager.getStatus(screen));

		// Reopened within a day, the saved file is loaded; the server's list is not read again.
		StubServer.stop();
		Audio309749 again = open(new Intent(screen, Audio309749.class));
		assertEquals(6, rows(again));
		assertEquals(PlaylistStatus.SAVED, Audio309749_PlaylistManager.getStatus(again));
	}

	@Test
	public void playsPausesStopsSkipsAndSeeks() {
		Audio309749 screen = open();
		// Pauses whatever the launch left running before row 2 is played.
		click(screen, R.id.pause);
		host.play(screen, 2);
		assertEquals("Remote Song", text(screen, R.id.track_title));
		// The seek bar's maximum follows the track's duration.
		assertEquals(Host.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		idleFor(2000);
		// Two seconds of looper time show as 0:02 in TimeFormatter's m:ss form.
		assertEquals("0:02", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(screen, R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Waits until the elapsed-time label turns invisible while paused, then checks that play
		// shows it again.
		host.runUntil(() -> screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);
		click(screen, R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(screen, R.id.next);
		host.runUntil(() -> host.audioService.isPlaying());
		// Row 3 is the live stream, whose title is Stub Radio. prev then returns to row 2.
		assertEquals("Stub Radio", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		host.runUntil(() -> host.audioService.isPlaying());
		assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser set to true, as a drag to 3000 ms would. The
		// position is at least 3000 afterwards because playback carries on.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.settle();
		assertTrue(host.audioService.getPosition() >= 3000);

		menu(screen, R.id.stop);
		assertTrue(host.audioService.isStopped());
		// Stopping resets the elapsed label to 0:00.
		assertEquals("0:00", text(screen, R.id.time_current));

		// Without the service holding this playlist, next and previous move the list's cursor.
		host.audioService.setPlaylist(null);
		click(screen, R.id.next);
		click(screen, R.id.next);
		click(screen, R.id.prev);
		assertTrue(host.audioService.isStopped());
		int current = screen.getResources().getColor(R.color.current_track);
		// With the cursor at 2, next, next and prev move it to 3, then 4, then back to 3. That row
		// carries the current_track colour while the service stays stopped.
		assertEquals(current, ((ColorDrawable) host.row(screen, 3).getBackground()).getColor());
	}

	@Test
	public void shuffleAndRepeatFollowButtonsAndMenuSurviveReopeningAndRuleTheNextTrack() {
		Audio309749 screen = open();
		// The first tap on the repeat indicator sets ONE_TRACK and shows its toast.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		host.play(screen, 1);
		// Idling past the track's length ends row 1, and with ONE_TRACK row 1 plays again.
		idleFor(Host.DURATION + 100);
		host.runUntil(() -> host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());

		menu(screen, R.id.repeat_mode_off);
		idleFor(Host.DURATION + 100);
		host.runUntil(() -> host.audioService.isPlaying());
		// With repeat off, the end of row 1 moves on to row 2.
		assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());

		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getShuffleMode());
		menu(screen, R.id.repeat_mode_all);
		// The options menu is rebuilt so its checked items reflect the modes now held by the
		// service.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_all).isChecked());

		// Reopening reads SHUFFLE back from the service. Turning shuffle off then leaves repeat at
		// ALL_TRACKS.
		Audio309749 again = open(new Intent(screen, Audio309749.class));
		assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getShuffleMode());
		shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, host.audioService.getPlaylist().playMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
	}

	@Test
	public void sharesTheNowPlayingTextAndARowsText() {
		Audio309749 screen = open();
		host.play(screen, 0);
		menu(screen, R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The playing track's share text is "Listening to" plus its title, with no URL for this
		// bundled row.
		assertEquals("Listening to First Song", share.getStringExtra(Intent.EXTRA_TEXT));

		context(screen, 2, 4);
		// Sharing row 2 from its context menu appends the remote file's URL to the text.
		assertEquals("Listening to Remote Song http://localhost:8765/remote.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTrackInfoOfABundledTrackARemoteFileAndTheLiveStream() {
		Audio309749 screen = open();
		Dialog dialog = host.trackInfo(screen, 0);
		// Row 0's dialog shows the bundled file's title, album artist and description.
		assertEquals("First Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Album Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("Bundled with the app", text(dialog.getWindow().getDecorView(), R.id.description_text));
		dialog.dismiss();

		dialog = host.trackInfo(screen, 2);
		assertEquals("Stub Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		dialog.dismiss();

		dialog = host.trackInfo(screen, 3);
		String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
		// The live stream's dialog shows the parsed status text, from the online line to the
		// bitrate.
		assertTrue(status, status.startsWith("The stream is online"));
		assertTrue(status, status.endsWith("Bitrate: 8 kbps"));
		dialog.dismiss();

		// A file's info after the stream's shows no stream status.
		dialog = host.trackInfo(screen, 1);
		assertEquals(View.GONE, dialog.getWindow().getDecorView().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void liveStreamInfoFailsWithItsToastWhileTheServerIsDown() {
		Audio309749 screen = open();
		StubServer.stop();
		ShadowToast.reset();
		// With the server stopped the status fetch fails, which StreamMetadataTask reports as -2,
		// and the screen shows the network toast.
		host.trackInfo(screen, 3);
		assertEquals("There was a problem getting the stream's details from the internet", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
		Audio309749 screen = open();
		context(screen, 0, 1);
		// Group 1 on row 0 sets the ringtone. The job runs on the service's worker thread, so the
		// test waits for one broadcast.
		host.runUntil(() -> broadcasts.size() == 1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		context(screen, 1, 2);
		// Row 1 sets the notification sound and row 2 the alarm sound, bringing the count to
		// three.
		context(screen, 2, 3);
		host.runUntil(() -> broadcasts.size() == 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Without storage permission: it is asked for, then the sound is set.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		context(screen, 0, 2);
		// The notification request on row 0 first asks for storage permission.
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Granting it (result 0 for request code 2) runs the waiting job, which sends the fourth
		// broadcast.
		screen.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		host.runUntil(() -> broadcasts.size() == 4);
	}

	@Test
	public void refusesRingtonesWithoutStorageForALiveStreamAndWithoutTelephony() {
		Audio309749 screen = open();
		// Row 3, the live stream, is refused before any job starts.
		context(screen, 3, 2);
		assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted the alarm request is refused with a toast.
		context(screen, 0, 3);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// A device without a phone radio gets no ringtone item in the row's menu.
		assertNull(host.contextItem(screen, 0, 1));
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		// A ringtone item (group 1) selected anyway is still refused with a toast.
		screen.onContextItemSelected(ringtone);
		assertEquals("This device can't make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		host.settle();
		// None of the refused requests started a job, so no RINGTONE_SET arrived.
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void theNotificationReopensTheScreenWithoutRestartingTheTrack() throws Exception {
		Audio309749 screen = open();
		host.play(screen, 1);
		idleFor(2000);
		PendingIntent content = shadowOf(host.audioService).getLastForegroundNotification().contentIntent;
		// The foreground notification's content intent is replayed as a launch.
		Intent intent = shadowOf(content).getSavedIntent();
		int position = host.audioService.getPosition();
		Audio309749 reopened = open(intent);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		// Row 1 keeps playing from at least the position it had before the reopen.
		assertTrue(host.audioService.getPosition() >= position);
		assertEquals("Second Song", text(reopened, R.id.track_title));
	}

	/** Autoplay starts only on a fresh launch, and never interrupts a playing track. */
	@Test
	public void autoplayLeavesPlaybackAloneOnRecreationAndOnAnotherLaunch() {
		// Launches with AutoPlayTrack set to row 0, then plays row 1 by hand.
		ActivityController<Audio309749> screen = Robolectric.buildActivity(Audio309749.class,
				new Intent(RuntimeEnvironment.getApplication(), Audio309749.class).putExtra("AutoPlayTrack", 0)).setup();
		host.play(screen.get(), 1);
		host.settle();
		screen.recreate();
		open();
		assertTrue(host.audioService.isPlaying());
		// Neither the recreation nor a second launch from the launcher restarted row 0.
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		host.audioService.onStartCommand(new Intent("com.pelverel.greendaylagu.audio.action.STOP"), 0, 0);
		screen.recreate();
		host.settle();
		// After STOP, a further recreation must leave the service stopped too.
		assertTrue(host.audioService.isStopped());
		// This controller was built here rather than by Host, so its screen is torn down here.
		screen.pause().stop().destroy();
	}

	@Test
	public void theRefreshActionExpandsThePlaylistAgain() {
		Audio309749 screen = open();
		assertFalse(Audio309749_PlaylistManager.isExpanding(screen));
		MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item shows its action view while the expand runs.
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		// Once the playlist is saved again the action view collapses, and the list still has six
		// rows.
		assertEquals(PlaylistStatus.SAVED, Audio309749_PlaylistManager.getStatus(screen));
		assertEquals(6, rows(screen));
	}

	/** A lookup restored with the screen starts before its list has loaded. */
	@Test
	public void aRestoredLookupOfABundledTrackShowsItsTags() {
		// The item is built by hand as the bundled asset track1.mp3, so the lookup needs no
		// playlist row.
		Dialog dialog = host.recreatedTrackInfo(Audio309749.class, new AudioItem("track1.mp3", "First Song", "", AudioItem.Source.ASSET));
		assertEquals("Album Artist", Host.text(dialog, R.id.artist_text));
	}
}
