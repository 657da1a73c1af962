/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. CANCEL is handled in onStartCommand on the
 * main thread, so it can reach a LOAD or EXPAND that is already running through the volatile
 * loader, expander and cancelled fields. Playlists pass between requests through the static
 * currentPlaylist: a successful LOAD sets it, EXPAND reads it and replaces it with the expanded
 * list, and SAVE writes whatever it holds. Every status change is also stored in shared
 * preferences, so the static getStatus helpers can read it through any ContextWrapper.
 */
package com.pelverel.greendaylagu;

import static com.pelverel.greendaylagu.PlaylistStatus.*;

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
 * <p>
 * Processes intents for loading, expanding and saving playlists, which may
 * take some time to complete, and reports the results as local broadcasts.
 * </p>
 */
public class Audio309890_PlaylistManager extends IntentService
{

	/**
	 * Every action and broadcast name below is built from this prefix, which getActionPrefix
	 * returns.
	 */
	private static final String ACTION_PREFIX =
		"com.pelverel.greendaylagu.Audio309890.PlaylistManager.";
	static final String LOAD = ACTION_PREFIX + "action.LOAD";
	static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String SAVE = ACTION_PREFIX + "action.SAVE";
	static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX =
		"com.pelverel.greendaylagu.PlaylistManager.extra.";
	static final String PLAYLIST_FILE = EXTRA_PREFIX + "FILENAME";
	/**
	 * Extra read by LOAD with a default of one day; zero or a negative value turns the age check
	 * in loadPlaylist off.
	 */
	static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
	static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Extra that only takes effect when the PLAYLIST_FILE extra is not the empty string.
	 */
	static final String SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Preference file that holds the last status, so getStatus can read it without a reference to
	 * the running service.
	 */
	private static final String PREFS_NAME =
		"com.pelverel.greendaylagu.Audio309890.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000 milliseconds.
	 */
	private static final long DAY_MILLISECS = 86400000L;

	// The playlist that is currently being built or revised.
	private static Playlist currentPlaylist;
	
	// Status of the most recent operation.
	private volatile PlaylistStatus status = UNKNOWN;
	
	/**
	 * Volatile because the main thread marks it cancelled while the worker thread loads with it;
	 * savePlaylist also replaces it with a loader that wraps the list being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by CANCEL on the main thread, then checked on the worker thread after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller in
	 * the process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * @return The playlist currently being built or revised.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio309890_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio309890_PlaylistManager");	
	}

	@Override
	public void onCreate() 
	{
	   	super.onCreate();
	   	// Must be set before onHandleIntent runs, because every result path sends through it.
	   	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// While saving, the loader is the one made in savePlaylist, so it is not cancelled and a
		// save in progress finishes. An expansion is cancelled either way.
		if(status != SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
	 * waiting behind the request it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null) {
			final String action = intent.getAction();
			if(CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent)
	{
		if(intent != null) {
			final String action = intent.getAction();
			if(LOAD.equals(action)) {
				updateStatus(LOADING);
				final String fileName = intent.getStringExtra(PLAYLIST_FILE);
				final long maxAgeMillisecs = 
					intent.getLongExtra(MAX_AGE_MILLISECS, DAY_MILLISECS);
				Playlist playList = null;
				// A null or empty file name skips loading and is reported as ERROR_LOADING.
				if(fileName != null && ! "".equals(fileName)) {
					playList = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked only after the load returns. If any of the three
					// flags is set, an error is broadcast even when a playlist was read.
					if(cancelled || loader != null && loader.isCancelled() ||
						(expander != null && expander.isCancelled()))
					{
						updateStatus(CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						// The broadcast carries the status that loadPlaylist left behind, for
						// example STALE, NOT_FOUND or ERROR_LOADING.
						if(playList == null) {	
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(PLAYLIST_STATUS, status.name());
							broadcast.putExtra(PLAYLIST_FILE, fileName);
			            	broadcastManager.sendBroadcast(broadcast);
						}
					    else {
					    	Intent broadcast = new Intent();
					    	broadcast.setAction(PLAYLIST_LOADED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The field is set before the broadcast goes out, so receivers that
					    	// call getCurrentPlaylist see the new list.
					    	currentPlaylist = playList;
					    	broadcast.putExtra(PLAYLIST_FILE, fileName);
					    	broadcast.putExtra(PLAYLIST_ID, playList.id);
					    	broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					updateStatus(ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if(EXPAND.equals(action)) {		
				updateStatus(EXPANDING);
				// A local copy is taken so that a concurrent setCurrentPlaylist cannot change the
				// list partway through the expansion.
				final Playlist unexpandedList = currentPlaylist;
				Playlist expandedList = null;
				final String listId;
				if(unexpandedList != null) {
					listId = unexpandedList.id;
					final int filesID =
						intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesID = 
						intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsID = 
						intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesID = 
						intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String fileName = 
					    intent.getStringExtra(PLAYLIST_FILE);
					// A null file name passes the empty-string test. In that case savePlaylist
					// later rejects it, and the result is an ERROR_SAVING broadcast instead of no
					// save at all.
					final boolean saveAfterExpanding =
						! "".equals(fileName) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						updateStatus(CANCELLED_EXPANDING);
						broadcastError(null, unexpandedList.id);
						return;
					}
					else if(unexpandedList != null) {	
						final Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistBuilder
									(unexpandedList.id, unexpandedList.name);
						    if(expander != null) {
							    final String[] files = 
								    resources.getStringArray(filesID);
							    final String[] titles = 
							     	resources.getStringArray(titlesID);
							    final String[] descriptions = 
							    	resources.getStringArray(descriptionsID);
							    final String[] trackTypes = 
								    resources.getStringArray(trackTypesID);
							    // Copy the settings of the unexpanded list
							    // to the new list.
							    expander.path = unexpandedList.path;
							    expander.url = unexpandedList.url;
							    expander.folder = unexpandedList.folder;
							    expander.tracks = unexpandedList.tracks;
							    expandedList = expander.addTracks(files, titles, 
								     descriptions, trackTypes)
									        .build();
							}
						}
						else {			
					    	expandedList = null;
					    }
					}
					// A CANCEL that arrives while addTracks or build is running is seen here
					// through the expander.
					if(expander != null && expander.isCancelled()) {
						updateStatus(CANCELLED_EXPANDING);
						broadcastError(null, listId);
					}
					else if(expandedList != null) {
						updateStatus(EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedList);
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = expandedList;
				        broadcast.putExtra(PLAYLIST_ID, expandedList.id);
				        broadcastManager.sendBroadcast(broadcast);
				        // The save runs inside this same intent, so the status moves on from
				        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				        if(saveAfterExpanding) {
					        savePlaylist(expandedList, fileName);
				        }
					}
				    else { // expandedList == null
				    	updateStatus(ERROR_EXPANDING);
					    broadcastError(null, listId);
				    }
				}
				else { // unexpandedList == null
					updateStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(SAVE.equals(action)) {
				updateStatus(SAVING);
				final String fileName = intent.getStringExtra(PLAYLIST_FILE);
				// Saves whatever currentPlaylist holds. A null list or file name is reported as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if(CANCEL.equals(action)) {
				// Do nothing. Cancelling is done in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) 
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Age is measured from the moment just before reading. Example: with a maximum of
				// 86400000 and a timestamp 7200000 earlier, the age is 7200000 and the list is
				// FRESH. A timestamp in the future gives a negative age and counts as STALE,
				// unless the check is turned off.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, fileName);
				// This sets the error status; the test below then leaves result null for a failed
				// load.
				if(loader.isFailed()) updateStatus(ERROR_LOADING);
			    if(! loader.isCancelled() && ! loader.isFailed()) {
					long playListAge = timeNow - loader.timestamp;
					if(maxAgeMillisecs <= 0 ||
					   playListAge >= 0 && playListAge <= maxAgeMillisecs) {
					    result = loader.getPlaylist(this);
					    updateStatus(FRESH);
					    // AudioService gets only fresh playlists; a stale list is not passed on
					    // and result stays null.
					    AudioService.onPlaylistLoaded(result);
				    }
					else {
						updateStatus(STALE);
					}
				}
		    }
			catch(FileNotFoundException e) {
				updateStatus(NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				updateStatus(ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Only a successful save returns early without an error broadcast; every other path falls
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist list, String fileName)
	{
		if(list != null && fileName != null && ! "".equals(fileName)) {
		    updateStatus(SAVING);
		    loader = new Playlist.PlaylistLoader(list);
			if(loader != null) {
		        try {
			        loader.save(this, fileName);
			        updateStatus(SAVED);
			        Intent broadcast = new Intent();
			        broadcast.setAction(PLAYLIST_SAVED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra(PLAYLIST_FILE, fileName);
	            	broadcastManager.sendBroadcast(broadcast);
			        return;
		        }
		        catch(IOException e) {
			        e.printStackTrace();
		        }
			}
			else {
				return;
			}
		}
		updateStatus(ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	// Keep the status in the shared preferences, where getStatus reads it.
	private void updateStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPrefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sharedPrefs != null) {
		    SharedPreferences.Editor editor = sharedPrefs.edit();
		    if(editor != null) {
		        editor.putString(STATUS, status.name());
		        editor.commit();
		    }
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf can parse the value because
	 * updateStatus only stores enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;
		final SharedPreferences sharedPrefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sharedPrefs != null) {
			if(sharedPrefs != null && sharedPrefs.contains(STATUS)) {
				result = PlaylistStatus.valueOf(
					sharedPrefs.getString(STATUS, UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}
	
	/**
	 * A maximum age of zero turns the age check off, so any playlist that loads without failing
	 * counts as FRESH.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent result = new Intent(LOAD, null,
								context, Audio309890_PlaylistManager.class);
		result.putExtra(PLAYLIST_FILE, fileName);
		result.putExtra(MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 *  Broadcasts an error with the current status and, when given, the
	 *  file name and the playlist id.
	 */
	private void broadcastError(String fileName, String listId)
	{
    	Intent broadcast = new Intent();
	    broadcast.setAction(ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the status field as it is at the moment of the call, which callers set just
	    // before calling.
	    broadcast.putExtra(PLAYLIST_STATUS, status.name());
	    if(fileName != null) {
	    	broadcast.putExtra(PLAYLIST_FILE, fileName);
	    }
	    if(listId != null) {
	    	broadcast.putExtra(PLAYLIST_ID, listId);
	    }
    	broadcastManager.sendBroadcast(broadcast);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
