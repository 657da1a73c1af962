/*
 * Runs playlist work as queued background requests: loading a saved playlist from a file,
 * expanding it with tracks read from string-array resources, and saving it back. Each request
 * records a PlaylistStatus both in a field and in shared preferences, and reports its outcome as a
 * local broadcast. The loaded or expanded playlist is kept in a static field that other components
 * read through getCurrentPlaylist, and AudioService is told directly about each loaded or expanded
 * playlist. Cancellation arrives through onStartCommand, which sets flags that the work running in
 * onHandleIntent checks once loading or building returns.
 */
package com.pelverel.greendaylagu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages loading and saving the playlist, expanding it with the
 * track data from the app resources, and communicating the details/status of
 * the playlist to other components in the app.
 */
public class Audio309929_PlaylistManager extends IntentService
{
	/**
	 *	Intent actions
	 */
	public static final String ACTION_SAVE = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.action.CANCEL";

	/**
	 *	Intent Broadcasts
	 */
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Error broadcasts carry EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when the
	 * failing call knew them.
	 */
	public static final String ERROR_BROADCAST = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 *	Intent data parameters
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The extra keys use the prefix com.pelverel.greendaylagu.PlaylistManager, which differs from
	 * the action and broadcast prefix that getActionPrefix returns.
	 */
	public static final String EXTRA_FILENAME = "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These four ids name string arrays that ACTION_EXPAND reads with getStringArray, so a request
	 * that omits one leaves it at 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Preferences file where setStatus writes the status, so getStatus can read it from any
	 * ContextWrapper without a reference to the service.
	 */
	protected static final String SHARED_PREFS_NAME = "com.pelverel.greendaylagu.Audio309929.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance; ACTION_LOAD and ACTION_EXPAND
	 * replace it, and ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * sets these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	/*
	 * Getters/Setters
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio309929_PlaylistManager() {
		super("Audio309929_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is not marked cancelled while saving, because savePlaylist reuses the same
		// field for the save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs before the intent is queued, so a cancel can reach work that
			// onHandleIntent is still running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through super; when its turn comes, onHandleIntent
		// does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is one day; createLoadIntent passes 0, which turns the age
				// check in loadPlaylist off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel that arrived during the load wins over any result, and is reported as
				// an error with status CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					//notify listeners about the loaded playlist
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A null playlist without a cancel means loadPlaylist set STALE, NOT_FOUND or
					// ERROR_LOADING, and that status is passed on as EXTRA_STATUS.
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the static playlist, so a change to the static field
				// during expansion does not affect this run.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;

					final int mediaSourcesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename the empty-string test passes, and savePlaylist then
					// rejects the filename with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before the build so that a cancel
							// can reach it; it starts from the current id and name.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] mediaSources = res.getStringArray(mediaSourcesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] trackTypes = res.getStringArray(trackTypesRes);
								Playlist.PlaylistBuilder builder = expander;
								// Path, url, folder and the existing tracks are copied from the
								// current playlist before the resource arrays are added.
								builder.path = playlist.path;
								builder.url = playlist.url;
								builder.folder = playlist.folder;
								builder.tracks = playlist.tracks;
								expanded = builder.addTracks(mediaSources, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// notify listeners using the new playlist
						if (expanded != null) {
							// AudioService receives the expanded playlist before the broadcast
							// goes out and before the static field is replaced.
							AudioService.onPlaylistExpanded(expanded);
						}

						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist, so a save queued after an expand writes the expanded
				// version.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Load the Playlist object from the given file, if it is not too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		// A new loader replaces the field on each load, and onStartCommand and onDestroy cancel
		// whichever loader the field holds.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load, so the age check is unaffected by how long the
				// read takes.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentTime - loader.timestamp;
					// The timestamp is too old or lies in the future; for example, a maxAge of
					// 86400000 and a timestamp 172800000 ms old gives STALE and a null result.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Only a fresh playlist is passed to AudioService; stale, failed or
						// cancelled loads return null without calling it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass, which lets a missing file report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	/**
	 * Save the Playlist object to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}

		// The loader field is replaced by one wrapping the playlist, and it also serves as the
		// writer.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// The SAVED status is set before the broadcast, so receivers that call getStatus
			// already see it.
			setStatus(PlaylistStatus.SAVED);

			//notify listeners
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The in-memory copy is used by broadcastError, so callers set the status before they
		// broadcast.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is in place before the worker
				// thread continues.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param filename Filename of the playlist file to load and save
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio309929_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Helper method for broadcasting an error Intent
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(ERROR_BROADCAST);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus last stored, which tells receivers which step
		// failed.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	public static String getActionPrefix()
	{
		// This prefix matches every action and broadcast constant but none of the extra keys.
		return "com.pelverel.greendaylagu.Audio309929.PlaylistManager.";
	}

}
