package com.pelverel.greendaylagu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio309933_PlaylistManager extends IntentService
{
	/**
	 * The currently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set the current playlist.
	 * 
	 * @param playlist The playlist that has been loaded or linked to.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives this service instance and is shared with code that
		// never starts the service.
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the current playlist.
	 * 
	 * @return The playlist that has been loaded or linked to.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Local broadcaster used to report results back to the activity.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * The operation we're currently performing.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Flag indicating that the operation has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Background loader reference so that we can cancel it while it's running
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Background expander reference so that we can cancel it while it's running
	 */
	private volatile Playlist.PlaylistBuilder expander;

	public Audio309933_PlaylistManager()
	{
		super("Audio309933_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before onHandleIntent()
		// runs on the worker thread.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If the loader is still busy with a playlist file, cancel it.
		// 
		// Don't cancel it if we're still saving what we were able to expand.
		if ((status != PlaylistStatus.SAVING)
		&& (loader != null)
		&& (loader.isRunning() || loader.isPending()))
		{
			// The loader field also holds the saver created by savePlaylist(), which is why the
			// SAVING status is checked before cancelling it.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onStartCommand() runs at once on the main thread, while
		// onHandleIntent() requests wait in a queue behind the running load or expand.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// This stops the service as a whole, so onDestroy() runs and queued requests are not
			// handled.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, files older than one day count as stale; createLoadIntent()
				// passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Loading didn't produce a playlist, so report the status
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						// Loading succeeded, so broadcast the news
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist()
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the current playlist, so a load or setCurrentPlaylist() must
				// come first.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String baseId = basePlaylist.id;
					// Each id must name a string-array resource; the default 0 makes
					// getStringArray() throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before addTracks() runs so onStartCommand() and
							// onDestroy() can cancel it mid-run.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (expander != null)
							{ 
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								expander.path = basePlaylist.path;
								expander.url = basePlaylist.url;
								expander.folder = basePlaylist.folder;
								expander.tracks = basePlaylist.tracks;
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					}
					else if (playlist != null)
					{
						// Expanding succeeded, so notify the audio service,
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						// broadcast the news, 
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the current playlist is replaced before receivers
							// are told.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// and if requested, save it, too.
						if (saveAfterExpanding)
						{
							// On success the status moves on from EXPANDED to SAVED.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Only the current playlist can be saved.
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// A new loader per request, kept in the field so a cancel reaches the one now running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load is ERROR_LOADING; a cancelled one leaves LOADING. Both return null.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageMillis = now - loader.timestamp;
					// maxAge of 0 or less skips the check; a timestamp in the future gives a
					// negative age and counts as stale. Example: maxAge 86400000 and a file saved
					// 2 hours ago gives age 7200000, so it is FRESH.
					if ((maxAge <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAge)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; the SAVING status set just above keeps onDestroy() from
			// cancelling the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// The status is persisted so other components can read it through getStatus() without
		// binding. The prefs file is the action prefix without its trailing dot. commit() writes
		// synchronously, so a reader sees the new value at once.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			// valueOf() throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio309933_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, so an explicit load accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers must call setStatus() before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
    /**
     * Sub-action to cancel a load or expand request being processed in the service.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sub-action to load playlist file from local storage.
     * 
     * @param EXTRA_FILENAME The name of the playlist file to load
     * @param EXTRA_MAX_AGE_MILLISECS The maximum age of the playlist file.
     * If 0 or less, the age is not checked. 
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    
    /**
     * Broadcast action sent back to activity when loading completes successfully.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast action sent back to activity when loading yields no playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast action sent back to activity when an operation fails or is cancelled.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Broadcast action sent back to activity when expanding completes successfully
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast action sent back to activity when saving completes successfully
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Sub-action to expand string-array resources into a playlist, setting it
     * as the current playlist on completion.
     * 
     * @param EXTRA_FILES_RES_ID The string-array resource containing the file names
     * @param EXTRA_TITLES_RES_ID The string-array containing track titles
     * @param EXTRA_DESCRIPTIONS_RES_ID The string-array containing track descriptions
     * @param EXTRA_TRACK_TYPES_RES_ID The string-array containing track (icon) types
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Sub-action to save the current playlist to a file in local storage.
     * 
     * @param EXTRA_FILENAME The name of the playlist file to save
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    // Constants for passing parameters to the actions
    
	/**
	 * Extra parameter passed to different actions to indicate the filename. 
	 */
	private static final String EXTRA_FILENAME =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME";

	/**
	 * Extra parameter passed to different actions to indicate the playlistId. 
	 */
	private static final String EXTRA_PLAYLIST_ID =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra parameter passed to different actions to indicate the operation status. 
	 */
	private static final String EXTRA_STATUS =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS";

	/**
	 * Extra parameter passed to different actions to indicate the maximum
	 * age of a stale playlist file. 
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra parameter passed to different actions to indicate the raw
	 * resource names that should be expanded to a playlist.
	 */
	private static final String EXTRA_FILES_RES_ID =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra parameter passed to different actions to indicate the track
	 * titles that should be expanded to a playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra parameter passed to different actions to indicate the track
	 * descriptions that should be expanded to a playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra parameter passed to different actions to indicate the track
	 * icon types that should be expanded to a playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Key for handle within shared preferences to store and retrieve loader status. 
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Default maximum age of a loaded playlist file in milliseconds.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Flag passed to different actions to indicate that the expanded playlist
	 * should be saved to the given file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	        "com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Returns the first part of the QualifiedName for the actions supported by this service.
	 */
	public static String getActionPrefix()
	{
		// Must end with a dot: the action strings append to it and the prefs name strips the last
		// character. Changing it renames the status prefs file and every action.
		return "com.pelverel.greendaylagu.Audio309933.PlaylistManager.";
	}
}
