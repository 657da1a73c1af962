/*
 * Runs playback in a Service: start commands with the play, pause, stop, next and previous actions
 * drive a single MediaPlayer, and a bound screen reads state and position through the public
 * getters. Playing a track releases any old player, sets the playlist's current index, sets the
 * data source and prepares asynchronously; onPrepared then starts it, onCompletion advances
 * through Playlist.next and onError stops. Every state change is copied into the playlist's
 * playerState and sent as a local STATE_CHANGED broadcast. A play command for a playlist the
 * service doesn't hold first fires the caller's load intent and waits for a loaded broadcast.
 */
package com.pelverel.greendaylagu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled track from the playlist's assets
 * folder, any other from its URL. It reports its state by local broadcasts, shows a notification
 * that leads back to the playlist's screen while a track is loaded, and at a track's end moves on
 * by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.pelverel.greendaylagu.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.pelverel.greendaylagu.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.pelverel.greendaylagu.audio.action.STOP";
	private static final String ACTION_NEXT = "com.pelverel.greendaylagu.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.pelverel.greendaylagu.audio.action.PREVIOUS";
	private static final String EXTRA = "com.pelverel.greendaylagu.extra.";
	private static final String BROADCAST = "com.pelverel.greendaylagu.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The last playlist a playlist manager loaded, handed over by onPlaylistLoaded.
	 */
	private static volatile Playlist loadedPlaylist;

	/**
	 * The position, in ms, at which the next prepared track starts.
	 */
	int startIndex;

	private Playlist playlist;
	private boolean autoStart;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Taken from the last play command and echoed in every STATE_CHANGED broadcast; 0 when the
	 * command carried none.
	 */
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The receiver waiting for a playlist load, or null; at most one waits at a time.
	 */
	private BroadcastReceiver loadReceiver;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		// Nothing waits on an expanded playlist: its screen hands it over itself.
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// A load is needed only when the command carries a load intent and the held playlist
			// is missing or has another id; otherwise the index is played against the current
			// playlist.
			if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
				playAfterLoading(loadIntent, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), index);
			} else if (state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
				// Paused on the same track: the existing player resumes where it stopped instead
				// of being rebuilt and prepared from the start.
				player.start();
				setState(PlayerState.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// MANUAL wraps from the last track to the first whatever the repeat mode and skips the
			// ONE_TRACK hold, so next fails here only on an empty playlist.
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				// Wraps from the first track, or from no current track (-1), to the last in play
				// order.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated until a new
		// command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Sends the playlist manager's load intent and plays the track once the playlist is loaded.
	 */
	private void playAfterLoading(PendingIntent loadIntent, String managerPrefix, final int index) {
		// Only the latest load request waits: an earlier receiver is dropped, so its track never
		// plays.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters itself so one load plays once; it reads the playlist
				// onPlaylistLoaded stored and plays nothing if none was stored.
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				if (loadedPlaylist != null) {
					setPlaylist(loadedPlaylist);
					play(index);
				}
			}
		};
		broadcastManager.registerReceiver(loadReceiver, new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED"));
		try {
			// The receiver is registered before sending, so a quick load broadcast isn't missed; a
			// cancelled PendingIntent is reported as an ERROR broadcast.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastError(e.toString());
		}
	}

	private void play(int index) {
		// An invalid index or no playlist leaves the current player and state untouched.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The old player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist's folder: folder "music" and uri
				// "a.mp3" open "music/a.mp3"; with no folder the uri is used as it is.
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			// A source that can't be opened ends as ERROR then Stopped, with no player left.
			releasePlayer();
			broadcastError(e.toString());
			setState(PlayerState.Stopped);
			return;
		}
		// Listeners hear Preparing, the track change and the new title before prepareAsync; the
		// track only starts in onPrepared.
		setState(PlayerState.Preparing);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		showNotification();
		player.prepareAsync();
	}

	private void stop() {
		releasePlayer();
		// Avoids a repeated Stopped broadcast when already stopped.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
		// Also removes the notification that showNotification posted.
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startIndex is a one-shot offset: it is cleared after seeking, so later tracks start at
		// zero.
		if (startIndex > 0) {
			mp.seekTo(startIndex);
			startIndex = 0;
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC applies the repeat mode: ONE_TRACK replays the same index, and OFF stops after
		// the last track in play order.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		broadcastError(getString(R.string.error_playing_track, getNowPlayingText()));
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance.
		return true;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The state is copied into the playlist too, so it travels with the playlist object.
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
		// category to match it.
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Keeps the service in the foreground with a notification that reopens the playlist's screen
	 * as it is, without restarting the track.
	 */
	private void showNotification() {
		// A channel is needed from Android O on; creating one that already exists leaves it as it
		// is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The playlist id is an activity class name, so the screen is started by name with
		// fromNotification set to true; SINGLE_TOP reuses the screen when it is already on top.
		Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// startForeground with the same id replaces the notification for each new track, and
		// setOnlyAlertOnce keeps those updates silent.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setContentIntent(contentIntent)
				.setOnlyAlertOnce(true)
				.build());
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoStart && playlist != null) {
			// With no current track (-1), playback starts at track 0.
			play(Math.max(playlist.getCurrentIndex(), 0));
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/**
	 * True while the current track plays from the network rather than from the app.
	 */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// Any non-asset track counts, file or stream, and only while Playing, not while paused.
		return isPlaying() && item != null && !item.isAsset();
	}

	public boolean hasCurrentTrack() {
		return state != PlayerState.Stopped && getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return item != null && !TextUtils.isEmpty(item.title) ? item.title : getString(R.string.no_track);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlayMode getShuffleMode() {
		return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
	}

	/**
	 * The position in the current track, in ms; -1 when no track is loaded.
	 */
	public int getPosition() {
		// The player has no valid position while preparing or stopped, so -1 is returned instead.
		return player != null && state != PlayerState.Preparing && state != PlayerState.Stopped ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return player != null && state != PlayerState.Preparing && state != PlayerState.Stopped ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// Seeks only on a prepared player; the broadcast carries the requested position, not where
		// the seek lands.
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
