/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. The result is also stored as a status in
 * SharedPreferences, which the static helpers read back. A LOAD or EXPAND that succeeds stores its
 * result in the static current playlist, and a later EXPAND or SAVE reads that playlist. A CANCEL
 * is handled on the main thread as soon as it arrives. It marks the loader or builder currently in
 * use, and the worker checks those marks after each step.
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

public class Audio309749_PlaylistManager extends IntentService 
{
	/**
	 * Static so it outlives a single service instance and can be read by other classes in the
	 * package. It stays null until a LOAD or EXPAND succeeds.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;

	public Audio309749_PlaylistManager() 
	{
		super("Audio309749_PlaylistManager");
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
		// Saving reuses the playlistStore field, so a loader is not marked cancelled while a save
		// is running.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null && 
				(playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		}
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * If a cancel request comes in, abort the loading/expanding.
	 * Note that unlike the super implementation, cancels are processed as they 
	 * come in, even when other requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.CANCEL".equals(action))
			{
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread, so these writes go to volatile fields the worker reads. A new
				// service instance starts with cancelled false.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written from the main thread (onStartCommand, onDestroy) and the worker thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME");
				// DAY is used only when the extra is missing; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra(
						"com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", DAY);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation takes priority even when a playlist was returned, so no
				// PLAYLIST_LOADED is sent and a FRESH status is replaced. A builder left over from
				// an earlier EXPAND in this instance is checked here too.
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers that call getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(
								"com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra(
								"com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason for the failure, for example STALE,
						// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
						broadcastIntent.putExtra(
								"com.pelverel.greendaylagu.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
								"com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// EXPAND works on whatever an earlier LOAD or EXPAND stored. With nothing stored,
				// it reports ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = getCurrentPlaylist();

				if (unexpandedPlaylist != null)
				{
					final String playlistId = unexpandedPlaylist.id;
					final int filesResId =
							intent.getIntExtra(
									"com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra(
									"com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra(
									"com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra(
									"com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
							intent.getStringExtra(
									"com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here. A null filename can still turn
					// saving on, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && 
							intent.getBooleanExtra( 
									"com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(
									unexpandedPlaylist.id, 
									unexpandedPlaylist.name);
							if (playlistExpander != null)
							{
								String files[] = resources.getStringArray(
										filesResId);
								String titles[] = resources.getStringArray(
										titlesResId);
								String descriptions[] = resources.getStringArray(
										descriptionsResId);
								String trackTypes[] = resources.getStringArray(
										trackTypesResId);

								// The builder starts from the unexpanded playlist's path, url,
								// folder and tracks. It then adds entries from four resource
								// arrays, matched by index.
								playlistExpander.path = unexpandedPlaylist.path;
								playlistExpander.url = unexpandedPlaylist.url;
								playlistExpander.folder = unexpandedPlaylist.folder;
								playlistExpander.tracks = unexpandedPlaylist.tracks;
								playlist = playlistExpander.addTracks(files, 
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast for the same reason as after a load.
							// Saving, if requested, happens only after listeners have been told.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
									"com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.SAVE".equals(action))
			{
				// Set here as well as in savePlaylist, so a null playlist or filename still passes
				// through SAVING before ending in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename =
						intent.getStringExtra(
								"com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.CANCEL".equals(action))
			{
				//handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null,
	 * and the status says why; a cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Taken before the load so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load sets no status here. onHandleIntent sees the cancellation and
				// records CANCELLED_LOADING.
				if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() ||
						playlistStore.isFailed())
				{
					//don't log CANCELLED_LOADING here, it's done in onHandleIntent()
				}
				else
				{
					long age = now - playlistStore.timestamp;
					// A maxAge of zero or less accepts any age. For example, a timestamp 30
					// minutes old gives age 1,800,000, which is at most DAY (86,400,000), so the
					// playlist is FRESH. A timestamp in the future gives a negative age and counts
					// as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = playlistStore.getPlaylist(this);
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
	 * Saves the playlist to the given filename.
	 * @param playlist
	 * @param filename
	 * If playlist is null or filename is null or empty string, an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save uses the same field as loading, which is what the SAVING check in onDestroy
			// relies on.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try 
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Only a successful save returns here. Rejected input and an IOException both fall
				// through to the error broadcast.
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and the stored copy. The stored value stays until the next call, even
	 * after the service stops.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.pelverel.greendaylagu.Audio309749.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status rather than the instance field, so callers need no running service.
	 * Stored names always come from setStatus, so valueOf gets an existing constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctx.getSharedPreferences("com.pelverel.greendaylagu.Audio309749.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Makes a load intent.
	 * @param context
	 * @param filename
	 * @return an intent that will start this service and cause it to 
	 * load the specified filename.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(
				"com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.LOAD",
				null, context, Audio309749_PlaylistManager.class);
		loadIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * The STATUS extra is the current status, so callers set the failure status before calling
	 * this. FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.pelverel.greendaylagu.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(
					"com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(
					"com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast name above begins with this prefix. The extra keys do not.
	 */
	public static String getActionPrefix()
	{
		return "com.pelverel.greendaylagu.Audio309749.PlaylistManager.";
	}

	/**
	 * The product is computed in int arithmetic; 86,400,000 fits in an int before it widens to
	 * long.
	 */
	private static final long DAY = 60*60*24*1000; //1 day in milliseconds
}
