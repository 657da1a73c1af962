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

/**
 * Helper service to manage the loading/saving of Playlist information.
 */
public class Audio309753_PlaylistManager extends IntentService
{
	/** The playlist that has been most recently loaded or expanded, or null if none. */
	private static Playlist currentPlaylist;
	
	/** The broadcast manager that will be used for any Playlist broadcasts. */
	private LocalBroadcastManager broadcastManager;
	
	/** The most recently used playlist loader, or null if none. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** The most recently used playlist expander, or null if none. */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/** Indicates whether the most recent playlist load/expand operation has been cancelled. */
	private volatile boolean cancelled;
	
	/** The current status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	//***** Constructors *****//
	
	/**
	 * Creates a new instance of the playlist manager.
	 */
	public Audio309753_PlaylistManager()
	{
		// The name given here names the single worker thread, so load, expand and save requests
		// run one at a time in the order they were queued.
		super("Audio309753_PlaylistManager");
	}
	
	
	//***** Playlist property accessors *****//
	
	/**
	 * Sets the currently loaded playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives any one service instance for as long as the process
		// lives; later expand and save requests read it from here.
		currentPlaylist = playlist;
	}
	
	/**
	 * Gets the currently loaded playlist, or null if none has been loaded/expanded successfully. 
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	//***** Service life-cycle methods *****//

	@Override
	public void onCreate()
	{
		// Initialization
		super.onCreate();
		// Broadcasts sent through this manager reach only receivers registered in this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Make sure to cancel any currently-loading/expanding playlists if the service is getting destroyed anyway.
		// Note: The loader is left alone if the service is currently saving a playlist.
		
		if (status != PlaylistStatus.SAVING)
		{
			// A loader that has already finished is not marked cancelled, so its result stays
			// usable.
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
	 * expansion already running on the worker thread through the volatile fields.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (Audio309753_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
			{
				// Cancel the service immediately if a cancel request comes in.
				// Note: This request needs to be handled this way, since it's possible for a regular request to be still waiting in the service's queue. By
				// handling cancel requests here instead of in onHandleIntent(), it ensures that the request will be processed immediately. 
				
				cancelled = true;
				
				// Marks whichever loader or expander was used last; if that one has already
				// finished, marking it has no effect on work still to come.
				if (playlistLoader != null)  playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)  playlistExpander.cancel();
				// stopSelf() without a start ID stops the service whatever is still queued;
				// onDestroy then cancels anything still running.
				stopSelf();
			}
		}
		
		// Cancel intents are queued too and reach onHandleIntent, where they are ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	//***** Intent handling methods *****//

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Get the action being requested.
			final String action = intent.getAction();
			
			if (Audio309753_PlaylistManager.ACTION_LOAD.equals(action))
			{
				//***** LOAD AUDIO PLAYLIST *****//
				
				// Change the status immediately, so that it's updated for any status requests that come in while the playlist is being loading.
				setStatus(PlaylistStatus.LOADING);
				
				// Load the audio playlist.
				String filename = intent.getStringExtra(Audio309753_PlaylistManager.EXTRA_FILENAME);
				// Without this extra a local file older than one day is treated as stale;
				// createLoadIntent passes 0 instead, which turns the age check off.
				long maxAgeMilliseconds = intent.getLongExtra(Audio309753_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio309753_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				// This check runs before any loader is created, so playlistLoader still refers to
				// the previous request's loader.
				if ((filename == null) || ("".equals(filename)))
				{
					// Broadcast an error message.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
				// Cancellation is checked before the result, so a playlist that finished loading
				// while a cancel arrived is discarded and currentPlaylist is kept.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
				{
					// Broadcast an error message if the load was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Broadcast the newly-loaded playlist.
					if (playlist != null)
					{
						// Broadcast an intent that indicates the playlist has been loaded.
						final Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(Audio309753_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a load that succeeded and was not
						// cancelled.
						currentPlaylist = playlist;
						playlistLoaded.putExtra(Audio309753_PlaylistManager.EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(Audio309753_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoaded);
					}
				}
				else
				{
					// Broadcast an error message.
					final Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(Audio309753_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND as set by loadPlaylist.
					playlistNotLoaded.putExtra(Audio309753_PlaylistManager.EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(Audio309753_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoaded);
				}
			}
			else if (Audio309753_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				//***** EXPAND AUDIO PLAYLIST *****//
				
				// Change the status immediately, so that it's updated for any status requests that come in while the playlist is being expanded.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Create an expanded version of the current playlist.
				final Playlist unexpandedPlaylist = currentPlaylist;
				// Expanding needs a playlist from an earlier load or expansion.
				if (unexpandedPlaylist == null)
				{
					// Broadcast an error message.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = unexpandedPlaylist.id;
				// All four resource IDs are required; a missing extra gives ID 0, which
				// getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(Audio309753_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio309753_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio309753_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio309753_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(Audio309753_PlaylistManager.EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a non-empty filename; a null
				// filename passes here, but savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(saveFilename))? false : intent.getBooleanExtra(Audio309753_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					// Broadcast an error message if the expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					// Expand the currently-loaded playlist.
					final Resources res = getResources();
					if (res != null)
					{
						// Publishing the new builder in the volatile field lets a cancel from
						// onStartCommand reach this expansion.
						playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (playlistExpander != null)
						{
							// Initialize the list of track information.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Save the playlist information.
							final Playlist.PlaylistBuilder expander = playlistExpander;
							expander.path = unexpandedPlaylist.path;
							expander.url = unexpandedPlaylist.url;
							expander.folder = unexpandedPlaylist.folder;
							expander.tracks = unexpandedPlaylist.tracks;
							
							expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}
				
				// Checked before the result, so an expansion cancelled during addTracks() is reported
				// as cancelled even if it produced a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					// Broadcast an error message if the expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null)
				{
					// Update the status, since the expansion succeeded.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						final Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(Audio309753_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later save request writes the expanded
						// version.
						currentPlaylist = expandedPlaylist;
						playlistExpanded.putExtra(Audio309753_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}
					
					// Save the playlist, if appropriate.
					if (saveAfterExpanding)  savePlaylist(expandedPlaylist, saveFilename);
				}
				else
				{
					// Broadcast an error message.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (Audio309753_PlaylistManager.ACTION_SAVE.equals(action))
			{
				//***** SAVE AUDIO PLAYLIST *****//
				
				// Change the status immediately, so that it's updated for any status requests that come in while the playlist is being saved.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the currently-loaded playlist.
				final Playlist playlistToSave = currentPlaylist;
				// A null playlist or filename is handled by savePlaylist, which broadcasts
				// ERROR_SAVING.
				final String saveFilename = intent.getStringExtra(Audio309753_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFilename);
			}
			else if (Audio309753_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Nothing to do here, since cancels are handled in onStartCommand() instead of here.
			}
		}
	}
	
	/**
	 * Loads a playlist from the specified filename.
	 * @param filename The name of the file to load.
	 * @param maxAgeMilliseconds The maximum age of the locally-stored file, in milliseconds, up to which it will be used. Specify 0 or less to skip the age
	 * check.
	 * @return The loaded playlist, or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// The loader is published before loading starts so that cancel and onDestroy can mark it
		// while load() is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			// Load the audio playlist.
			try
			{
				// The time is taken before the load, so time spent reading is not counted in the
				// file's age.
				final long currentTimeMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					// The load was cancelled or failed, so leave the playlist as null.
				}
				else
				{
					// See if the file is too old to be used.
					long ageMilliseconds = (currentTimeMilliseconds - playlistLoader.timestamp);
					// Example: with a max age of 86400000 ms, a file modified 90000000 ms ago is
					// STALE, and so is one whose modification time is in the future. A max age of
					// 0 or less always uses the file.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
					{
						// If the file was requested with a max age greater than zero, and the file is older than that age (or claims that it was
						// modified after the current time), just leave the playlist as null.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// If the request doesn't have a max age constraint, or the file is recent enough to be used, create the playlist from the
						// loaded data.
						playlist = playlistLoader.getPlaylist(this);
						
						// Update the status, since the load succeeded.
						setStatus(PlaylistStatus.FRESH);
						
						// Pass the loaded playlist on to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// The file didn't exist locally -- leave the playlist as null.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Some other error occurred while trying to read from a local file -- leave playlist as null.
				e.printStackTrace();
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves the specified playlist to the specified file.
	 * @param playlist The playlist to save.
	 * @param filename The file to save the data to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING broadcast below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Change the status to indicate that the playlist is being saved.
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist information to the specified file.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)  return;
			try
			{
				// This saving loader replaces the load loader; onDestroy leaves it uncancelled
				// while the status is SAVING.
				playlistLoader.save(this, filename);
				
				// Update the status, since the save succeeded.
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast an intent to indicate that the playlist was saved successfully.
				final Intent playlistSaved = new Intent();
				playlistSaved.setAction(Audio309753_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(Audio309753_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSaved);
				
				// Returning here skips the error broadcast below.
				return;
			}
			catch (IOException e)
			{
				// An error occurred while trying to save the local file.
				e.printStackTrace();
			}
		}
		
		// If playlist saving failed, broadcast an error message.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	//***** Status methods *****//
	
	/**
	 * Sets the current status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The status is also written to shared preferences so the static getters can read it
		// without a reference to the service. commit() writes synchronously on the worker thread
		// before the caller goes on.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(Audio309753_PlaylistManager.SHARED_PREFERENCES, MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(Audio309753_PlaylistManager.STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets the current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audio309753_PlaylistManager.STATUS_KEY))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name; in this class only setStatus writes it.
			return PlaylistStatus.valueOf(preferences.getString(Audio309753_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		else
		{
			return PlaylistStatus.UNKNOWN;
		}
	}
	
	/**
	 * Indicates whether the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio309753_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates whether the playlist is currently being loaded/expanded.
	 */
	static boolean isBusyLoading(ContextWrapper context)
	{
		final PlaylistStatus status = Audio309753_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates whether the playlist is currently being saved/expanded.
	 */
	static boolean isBusySaving(ContextWrapper context)
	{
		final PlaylistStatus status = Audio309753_PlaylistManager.getStatus(context);
		// EXPANDING counts as busy saving as well, since an expansion can save its result.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	//***** Helper methods *****//
	
	/**
	 * Creates a new Intent that can be used to load a playlist.
	 * @param context The context that the Intent is created for.
	 * @param filename The file to load.
	 * @return A new Intent that can be used to load a playlist, with the filename specified. 
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(Audio309753_PlaylistManager.ACTION_LOAD, null, context, Audio309753_PlaylistManager.class);
		loadIntent.putExtra(Audio309753_PlaylistManager.EXTRA_FILENAME, filename);
		// An age of 0 turns the age check off, so any local copy is used.
		loadIntent.putExtra(Audio309753_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, AGE_IMMEDIATELY);
		return loadIntent;
	}
	
	/**
	 * Broadcasts an error message that indicates that a request failed.
	 * @param filename The filename for the request, or null if this is not specified.
	 * @param playlistId The ID of the playlist for the request, or null if this is not specified.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Audio309753_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because the broadcast carries whatever status is current.
		errorIntent.putExtra(Audio309753_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)  errorIntent.putExtra(Audio309753_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)  errorIntent.putExtra(Audio309753_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	
	//***** Constants *****//
	
	/** The prefix to use for all Intents that may be dispatched to this class. */
	public static String getActionPrefix()
	{
		// Only actions use this prefix; extra keys use a different one, so receivers must use the
		// constants.
		return "com.pelverel.greendaylagu.Audio309753.PlaylistManager.";
	}
	
	/** The shared preferences file used to store the current state of the playlist manager. */
	static final String SHARED_PREFERENCES = "com.pelverel.greendaylagu.Audio309753.PlaylistManager";
	
	/** The stored key for the status of the playlist manager, (as a String). */
	private static final String STATUS_KEY = "STATUS";
	
	/** The default maximum age of the locally-stored playlist file, in milliseconds (one day). */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/** Disables the maximum-age check for the locally-stored playlist file. */
	public static final long AGE_IMMEDIATELY = 0L;
	
	/** The Intent that will be broadcast when a playlist is loaded successfully. */
	public static final String BROADCAST_PLAYLIST_LOADED = Audio309753_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** The Intent that will be broadcast when a playlist is not loaded successfully. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio309753_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** The Intent that will be broadcast when a playlist has been expanded successfully. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio309753_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** The Intent that will be broadcast when a playlist has been saved successfully. */
	public static final String BROADCAST_PLAYLIST_SAVED = Audio309753_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/** The Intent that will be broadcast whenever an error occurs. */
	public static final String BROADCAST_ERROR = Audio309753_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	/** The Intent action used to load the audio playlist. */
	public static final String ACTION_LOAD = Audio309753_PlaylistManager.getActionPrefix() + "action.LOAD";
	
	/** The Intent action used to expand the audio playlist. */
	public static final String ACTION_EXPAND = Audio309753_PlaylistManager.getActionPrefix() + "action.EXPAND";
	
	/** The Intent action used to save the audio playlist. */
	public static final String ACTION_SAVE = Audio309753_PlaylistManager.getActionPrefix() + "action.SAVE";
	
	/** The Intent action used to cancel the current playlist load/expand request. */
	public static final String ACTION_CANCEL = Audio309753_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	/** The Intent extra key used to identify the status value of the playlist manager. */
	public static final String EXTRA_STATUS = "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS";
	
	/** The Intent extra key used to identify the filename for the Intent being processed. */
	public static final String EXTRA_FILENAME = "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME";
	
	/** The Intent extra key used to identify the playlist's ID for an intent. */
	public static final String EXTRA_PLAYLIST_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID";
	
	/** The Intent extra key used to specify the maximum age of the local playlist file that can be used, (as a long). */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** The Intent extra key used to identify the resource ID for the playlist's track filenames, (as an int). */
	public static final String EXTRA_FILES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID";
	
	/** The Intent extra key used to identify the resource ID for the playlist's track titles, (as an int). */
	public static final String EXTRA_TITLES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID";
	
	/** The Intent extra key used to identify the resource ID for the playlist's track descriptions, (as an int). */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** The Intent extra key used to identify the resource ID for the playlist's track types, (as an int). */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** The Intent extra key used to identify whether to save the playlist after expanding, (a boolean). */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
