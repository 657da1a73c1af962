/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's status is written to shared
 * preferences, so other components can poll it through the static readStatus helpers. The static
 * currentPlaylist ties the actions together: a load sets it, an expand reads it and replaces it
 * with the expanded copy, and a save writes whichever playlist it holds. Cancel requests are
 * handled early on the main thread in onStartCommand. There they set volatile flags that the
 * worker checks after loading or expanding.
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

public class Audio309896_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every result and error broadcast goes through it, so only receivers
	 * registered in this app's process see them.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance and is visible to callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by loading and saving; each call to loadPlaylist or savePlaylist replaces it with a
	 * new instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio309896_PlaylistManager() {
		super("Audio309896_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// A load is cancelled by setting its state field directly, while the builder has its
			// own cancel method.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any pending or running load
				// or expansion a second time.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms, one day;
			// createLoadIntent passes 0 instead, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			// An empty name still reaches the error broadcast as an extra; a null name is left out
			// by broadcastError.
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = loadPlaylist(fileName, maxAge);
			// Checked after loadPlaylist returns, because a cancel can arrive while it runs. A
			// playlist that did load is then discarded and reported as CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static is replaced before the broadcast is sent, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING after a cancel.
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Taken into a local so a setCurrentPlaylist call from another thread cannot swap the
			// source while it is expanded.
			final Playlist toBeExpanded = currentPlaylist;
			if (toBeExpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each id defaults to 0 and is passed straight to Resources.getStringArray in expand.
			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trkTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

			boolean save = false;
			// A null name passes this test, so saving can be requested; savePlaylist then rejects
			// it with ERROR_SAVING.
			if (!"".equals(fileName)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
			}

			final Playlist expandedPlaylist;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toBeExpanded.id);
				expandedPlaylist = null;
				return;
			} else {
				expandedPlaylist = expand(toBeExpanded, filesResId,
						titlesResId, descsResId, trkTypesResId);
			}

			// The builder may have been cancelled from onStartCommand or onDestroy while addTracks
			// or build ran.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toBeExpanded.id);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService hears about the expanded playlist before the broadcast goes out and
				// before any save.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				if (save) {
					// Moves the status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, toBeExpanded.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Copies id, name, path, url, folder and tracks, and builds the tracks from four
	 * parallel string arrays. Returns null if there is no playlist or no Resources.
	 */
	private Playlist expand(Playlist toBeExpanded, int filesResId,
			int titlesResId, int descsResId, int trackTypesResId) {

		Playlist expandedPlaylist = null;

		final Resources resources = getResources();
		if ((toBeExpanded != null) && (resources != null)) {
			// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
			expander = new Playlist.PlaylistBuilder(toBeExpanded.id,
					toBeExpanded.name);
			if (expander != null) {
				final String[] srcFiles = resources.getStringArray(
						filesResId);
				final String[] audioTitles = resources.getStringArray(
						titlesResId);
				final String[] descriptions = resources.getStringArray(
						descsResId);
				final String[] trackTypes = resources.getStringArray(
						trackTypesResId);
				expander.path = toBeExpanded.path;
				expander.url = toBeExpanded.url;
				expander.folder = toBeExpanded.folder;
				// The source's existing track list is handed to the builder before addTracks runs
				// with the four resource arrays.
				expander.tracks = toBeExpanded.tracks;
				expandedPlaylist = expander.addTracks(srcFiles, audioTitles,
						descriptions, trackTypes).build();
			}
		}

		return expandedPlaylist;
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled, and is fresh enough; in
	 * every other case it returns null with the reason recorded in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist retVal = null;

		// Get the playlist from a persisted file, if it exists.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before loading, so time spent in load does not count toward the playlist's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failure is ERROR_LOADING; a cancel leaves the status LOADING.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed; nothing loaded.
				} else {
					final long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give an
					// age over the limit, so the result is STALE and null is returned. A timestamp
					// in the future gives a negative age and is also STALE. A maxAge of 0 or less
					// skips the check.
					if ((maxAge > 0)
							&& ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(retVal);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retVal;
	}

	private void savePlaylist(Playlist toBeSaved, String fileName) {
		// Each rejected case sends an error broadcast carrying ERROR_SAVING and the file name, if
		// there is one.
		if ((toBeSaved == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field means the SAVING status, not this loader's state, is what
		// stops onDestroy from cancelling a save.
		loader = new Playlist.PlaylistLoader(toBeSaved);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call from another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(
				STATUS_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		// Returned when the key has never been written.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctxt.getSharedPreferences(
				STATUS_PREFERENCES, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return retVal;
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		final PlaylistStatus playlistStatus = readStatus(ctxt);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		final PlaylistStatus playlistStatus = readStatus(ctxt);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context ctxt, String fileName) {
		// The explicit class makes this intent reach only this service.
		Intent loadIntent = new Intent(
				Audio309896_PlaylistManager.ACTION_LOAD,
				null, ctxt, Audio309896_PlaylistManager.class);
		loadIntent.putExtra(Audio309896_PlaylistManager.EXTRA_FILENAME,
				fileName);
		// No age limit.
		loadIntent.putExtra(
				Audio309896_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);

		return loadIntent;
	}

	/**
	 * The status extra comes from the field, so callers set the status first; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				Audio309896_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (fileName != null) {
			errorIntent.putExtra(
					Audio309896_PlaylistManager.EXTRA_FILENAME,
					fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					Audio309896_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Action names are built from getActionPrefix, while extras use a different prefix from
	 * getExtraPrefix.
	 */
	public final static String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	public final static String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	public final static String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	public final static String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR_BROADCAST = getActionPrefix()
			+ "broadcast.ERROR";

	public final static String EXTRA_FILENAME = getExtraPrefix()
			+ "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix()
			+ "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = getExtraPrefix()
			+ "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = getExtraPrefix()
			+ "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix()
			+ "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix()
			+ "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix()
			+ "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = getExtraPrefix() + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = getExtraPrefix()
			+ "PLAYLIST_ID";

	/**
	 * Preferences file and key that setStatus writes and readStatus reads.
	 */
	private final static String STATUS_PREFERENCES = "com.pelverel.greendaylagu.Audio309896.PlaylistManager";
	private final static String PREF_KEY_STATUS = "STATUS";

	public static String getActionPrefix() {
		return "com.pelverel.greendaylagu.Audio309896.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.pelverel.greendaylagu.PlaylistManager.extra.";
	}
}
