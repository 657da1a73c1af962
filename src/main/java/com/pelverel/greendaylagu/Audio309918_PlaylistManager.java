/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * to the app through local broadcasts. onHandleIntent dispatches on the intent action. A load
 * reads a stored playlist through Playlist.PlaylistLoader and can reject it by age. An expansion
 * rebuilds the static current playlist with tracks from string-array resources and may then save
 * it. A save writes the current playlist to a named file. Every phase goes through setStatus into
 * a volatile field and into shared preferences, so static helpers can read it from other
 * components. A CANCEL intent is handled in onStartCommand on the main thread and marks the loader
 * or builder in progress as cancelled; the worker checks this after its work returns.
 */
package com.pelverel.greendaylagu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309918_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by the action strings below; getActionBase returns it.
	 */
	private static final String ACTION_BASE = "com.pelverel.greendaylagu.Audio309918.PlaylistManager.";

	private static final String ACTION_LOAD = "com.pelverel.greendaylagu.Audio309918.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelverel.greendaylagu.Audio309918.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelverel.greendaylagu.Audio309918.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelverel.greendaylagu.Audio309918.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Latest value passed to setStatus. It is volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Builder of the running expansion, kept in a field so onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Loader of the latest load or save; each call to loadPlaylist or savePlaylist replaces it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Set by a CANCEL intent. Nothing in this class resets it, so every later load or expansion of
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances. It is replaced only after a successful load or
	 * expansion, and it is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	public Audio309918_PlaylistManager() {
		super("Audio309918_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled by
		// setting its state directly.
		if ((status != PlaylistStatus.SAVING) && (storage != null)
				&& (storage.isPending() ||
					storage.isRunning()))
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((builder != null) &&
			(builder.isPending() ||	
			 builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect even while the
		// worker is busy with an earlier intent. The cancel intent still reaches onHandleIntent,
		// where no branch matches it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (builder != null)
				builder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day (24 × 60 × 60 × 1000 = 86,400,000 ms). createLoadIntent
				// passes 0 instead, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;

				if ((fileName != null) && (!"".equals(fileName))) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Checked only after loading returns, so a cancel drops even a successful result.
				// Because && binds tighter than ||, each null check guards only its own call.
				if (cancelled ||
					(storage != null) && (storage.isCancelled()) ||
					(builder != null) && (builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on this success path; a failed load
						// leaves the previous one in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Build an expanded playlist from the current one and the track string array resources
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the base in the middle of a build.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String oldPlaylistId = basePlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. When the flag is set, savePlaylist then
				// rejects the null name and broadcasts ERROR_SAVING.
				boolean save = (! "".equals(fileName)) &&
							   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources res = getResources();

					if (res != null) {
						// Stored in the field before the slow work so that a CANCEL can reach it
						// during addTracks and build.
						builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if (builder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							builder.path = basePlaylist.path;
							builder.url = basePlaylist.url;
							builder.folder = basePlaylist.folder;
							// The builder starts from the base playlist's tracks, and the resource
							// arrays are added to them.
							builder.tracks = basePlaylist.tracks;
							playlist = builder.
											addTracks(files, titles, descriptions, trackTypes).
											build();
						}
					}
				}

				// Cancellation is checked after build returns, and a cancelled result is
				// discarded.
				if ((builder != null) && (builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService learns of the new playlist before the broadcast goes out and
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs on the same worker thread after the broadcast, so
						// receivers get EXPANDED before SAVED or ERROR.
						if (save)
							savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null currentPlaylist makes savePlaylist end in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeded and the playlist is fresh enough, and sets
	 * the status on every path. For example, with a max age of 86,400,000 ms and a file stamped 25
	 * hours ago, the age is 90,000,000 ms, so the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				long ageMillis;

				storage.load(this, fileName);
				if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// On cancel the status stays LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (storage.isCancelled() || storage.isFailed())  // Loading cancelled or failed?
					return null;
				ageMillis = now - storage.timestamp;
				// A negative age means the stored timestamp is later than now, and it is also
				// treated as stale. A max age of 0 or less skips the check.
				if ((maxAgeMillis > 0) &&
					((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * plus an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage while the status is SAVING makes onDestroy leave this save alone.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
				return;
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sharedPreferences =
				getSharedPreferences("com.pelverel.greendaylagu.Audio309918.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor ed = sharedPreferences.edit();

			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reads the status that setStatus stored, so it works without a running service. It returns
	 * UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("com.pelverel.greendaylagu.Audio309918.PlaylistManager", MODE_PRIVATE);

		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sharedPreferences.
											getString("STATUS",
											PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio309918_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check in loadPlaylist, so a stored playlist of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status lets receivers tell a cancel from an error. The file name and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the actionBase
	 */
	public static String getActionBase() {
		return ACTION_BASE;
	}
}
