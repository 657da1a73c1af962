/*
 * Runs playlist jobs on a background worker thread: loading a saved playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist. Requests arrive
 * as Intents that onHandleIntent handles one at a time. Results go out as local broadcasts whose
 * actions start with ACTION_PREFIX and carry filename, playlist id or status extras. Each step's
 * status is kept in a field and also written to shared preferences, so other components can poll
 * it through getStatus and the is... helpers. The loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read later.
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

public class Audio309957_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot; setStatus and getStatus strip that dot to name the preferences file, so
	 * both must keep using the same expression.
	 */
	private static final String ACTION_PREFIX = "com.pelverel.greendaylagu.Audio309957.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Set in onCreate; every result and error broadcast goes through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds whichever loader was created last, for a load or for a save; the main thread reads it
	 * to cancel a running load.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static, so it outlives one service instance; set by the loaded and expanded broadcasts, and
	 * read as the EXPAND template and the SAVE source.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept a file of any age, so such a load is never reported
	 * STALE; without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(Audio309957_PlaylistManager.ACTION_LOAD, null, context, Audio309957_PlaylistManager.class);
		intent.putExtra(Audio309957_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio309957_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio309957_PlaylistManager()
	{
		super("Audio309957_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, playlistFile wraps the playlist being saved, so it is left alone;
		// otherwise a pending or running load is marked cancelled through its state field.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread even while onHandleIntent is busy with an earlier intent, so a
		// cancel reaches the running loader or builder at once rather than waiting in the queue.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (builder != null)
					builder.cancel();
				
				stopSelf();
			}
		}
			
		// The cancel intent is still queued, but its branch in onHandleIntent does nothing.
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
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent extra defaults to one day, e.g. 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading ends, so a load that already set FRESH and notified
					// AudioService is still reported as CANCELLED_LOADING if a cancel came in
					// meanwhile.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
						this.broadcastPlaylistLoaded(playlist, filename);
					else
					{
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						this.localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty filename is rejected before any file access.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static current playlist; if none is set, the error
				// broadcast carries neither a filename nor an id.
				final Playlist template = currentPlaylist;
				
				if (template != null)
				{
					final String templateId = template.id;
					
					Playlist playlist = null;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false;
					// savePlaylist then turns it into ERROR_SAVING.
					final boolean save = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					
					// A cancel that came in before building skips the build and reports the
					// template id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, template.id);
						return;
					}
					else if (template != null)
					{
						final Resources resources = this.getResources();
						
						if (resources != null)
						{
							builder = new Playlist.PlaylistBuilder(template.id, template.name);
							
							if (builder != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Carries the template's path, url, folder and tracks into the
								// builder before the resource tracks are added.
								builder.path = template.path;
								builder.url = template.url;
								builder.folder = template.folder;
								builder.tracks = template.tracks;
								
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The builder may have been cancelled from the main thread during build, so
					// this is checked before the result is used.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, templateId);
					}
					else if (playlist != null)
					{
						// Status, AudioService and the broadcast, which also replaces
						// currentPlaylist, come before the optional save, and the save then sends
						// its own SAVED or error broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						this.broadcastPlaylistExpanded(playlist);
						
						if (save)
							this.savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, templateId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; with no playlist or no filename, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load is neither failed nor cancelled and the file is fresh
	 * enough; otherwise returns null, leaving status ERROR_LOADING, STALE or NOT_FOUND, or LOADING
	 * if cancelled. Example: max age 86,400,000 ms and a timestamp 90,000,000 ms old gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					final long age = now - playlistFile.timestamp;
					
					// A timestamp later than now gives a negative age, which counts as stale
					// unless the max age is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This clause must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass; a missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Any failure, whether a null playlist, a null or empty filename, or an IOException, ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing playlistFile with the save wrapper is why onDestroy skips it while SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Uses the prefix without its trailing dot as the preferences name, the same name
		// getStatus reads.
		final SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		
		if (prefs != null)
		{
			// Without a stored value, the status stays UNKNOWN.
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return Audio309957_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Audio309957_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Audio309957_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the current playlist before sending, so receivers that call
			// getCurrentPlaylist get the new one.
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.localBroadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.localBroadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status field, so callers must call setStatus before this method for the
		// broadcast to carry the right state.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}
}
