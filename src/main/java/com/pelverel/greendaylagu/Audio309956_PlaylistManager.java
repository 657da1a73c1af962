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
 * An {@link IntentService} that loads, expands and saves the current playlist
 * in a worker thread. Results are reported through local broadcasts.
 *
 * ACTION_LOAD
 *   loads a playlist file
 *   Intent.putExtra(...) input params:
 *     EXTRA_FILENAME (String)
 *       name of the playlist file to load.
 *       If null or blank, the status becomes ERROR_LOADING and BROADCAST_ERROR is sent.
 *     EXTRA_MAX_AGE_MILLISECS (long)
 *       maximum age of the playlist file; a file that is older is reported as STALE.
 *       Pass 0 to ignore. Defaults to one day.
 *   broadcasts one of:
 *     BROADCAST_PLAYLIST_LOADED: the file was loaded; it becomes the current playlist
 *     BROADCAST_PLAYLIST_NOT_LOADED: no playlist was loaded; EXTRA_STATUS tells why
 *     BROADCAST_ERROR: the filename was blank or the load was cancelled
 *
 * ACTION_EXPAND
 *   rebuilds the entries of the current playlist from string array resources
 *   Intent.putExtra(...) input params:
 *     EXTRA_FILES_RES_ID (int)
 *     EXTRA_TITLES_RES_ID (int)
 *     EXTRA_DESCRIPTIONS_RES_ID (int)
 *     EXTRA_TRACK_TYPES_RES_ID (int)
 *     EXTRA_FILENAME (String)
 *       name of the playlist file to save after expanding.
 *     EXTRA_SAVE_AFTER_EXPANDING (boolean)
 *       if true and the filename is not blank, the expanded playlist is saved.
 *       Defaults to false.
 *   broadcasts BROADCAST_PLAYLIST_EXPANDED on success, BROADCAST_ERROR otherwise
 *
 * ACTION_SAVE
 *   saves the current playlist
 *   Intent.putExtra(...) input params:
 *     EXTRA_FILENAME (String)
 *       name of the playlist file to save to.
 *       If null or blank, the status becomes ERROR_SAVING and BROADCAST_ERROR is sent.
 *   broadcasts BROADCAST_PLAYLIST_SAVED on success, BROADCAST_ERROR otherwise
 *
 * ACTION_CANCEL
 *   cancels an in-progress load or expand operation and stops the service
 *   Intent.putExtra(...) input params: none
 */

public class Audio309956_PlaylistManager extends IntentService
{
    /**
     * Common prefix of the actions and broadcasts of this service
     */
    public static final String ACTION_PREFIX = "com.pelverel.greendaylagu.Audio309956.PlaylistManager.";
    /**
     * Actions for use in starting this service via Intent.setAction()
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Each action is ACTION_PREFIX plus a suffix, and onHandleIntent() matches with equals(), so
     * senders must use these constants exactly.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Parameters that can be specified using Intent.putExtra()
     */
    public static final String EXTRA_FILENAME = "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys do not start with ACTION_PREFIX, so they cannot be built from it; use these
     * constants.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Public Broadcasts that this Service publishes (appended to ACTION_PREFIX)
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    /**
     * These are suffixes only. Every broadcast goes out as ACTION_PREFIX + suffix, so receivers
     * must register for the joined string.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "broadcast.ERROR";
    /**
     * Status of the most recent operation of this service. It is also stored
     * in the shared preferences so that it can be read through getStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The status is stored under PREF_STATUS as the enum's name(). Renaming a PlaylistStatus
     * constant makes getStatus() fail on a value stored before the rename.
     */
    public static final String PREFS_NAME = "com.pelverel.greendaylagu.Audio309956.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * The loader and the expander are kept so that a running load or
     * expand operation can be cancelled
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate(). Every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcastManager;

     /**
      * Volatile because onStartCommand() touches these from the main thread while onHandleIntent()
      * runs on the worker thread. savePlaylist() also reuses loader, so after a save it holds the
      * saving file object.
      */
     private volatile Playlist.PlaylistLoader loader;
     private volatile Playlist.PlaylistBuilder expander;
     /**
      * Only ever set to true. It stays set for the life of this service instance, so a later load
      * or expand in the same instance reports as cancelled.
      */
     private volatile boolean cancelled;
    /**
     * Allows [external] code to set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so it outlives the service instance, which IntentService stops once its queue is
        // empty.
        currentPlaylist = playlist;
    }
    /**
     * Returns the currently cached playlist
     * @return currentPlaylist; this may be null, if no playlist has been
     * loaded or expanded yet or it could be the instance most recently passed to
     * setCurrentPlaylist()
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio309956_PlaylistManager()
    {
        // The name is given to the worker thread.
        super("Audio309956_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /**
         * a save in progress is not interrupted
         */
        if (this.status != PlaylistStatus.SAVING)
        {
            /**
             * cancel any pending loader operations
             */
            if (this.loader != null)
            {
                // Only a pending or running load is marked; a finished one keeps its state. The
                // expander below is cancelled whatever the status, even during a save.
                if (this.loader.isPending() || this.loader.isRunning())
                {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null)
        {
            if (this.expander.isPending() || this.expander.isRunning())
            {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
    /**
     * Service start command callback. A cancel request is handled here,
     * outside the worker thread.
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent() takes one intent at a time. A cancel
            // queued behind a running load would only be seen after that load ended.
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                /**
                 * cancel any pending loader operations
                 */
                if (this.loader != null)
                {
                    // Unlike onDestroy(), the state is set whatever the loader's current state.
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // stopSelf() leads to onDestroy(), which repeats the cancellation.
                this.stopSelf();
            }

        }
        // The intent is still queued; onHandleIntent() ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * IntentService callback that processes the load, expand and save actions
     * in a worker thread.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename check so isLoadingOrExpanding() is already true while
                // the request is handled.
                this.setStatus(PlaylistStatus.LOADING); // set this first thing in this case
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: a loaded playlist is not broadcast or
                    // made current. loadPlaylist() may already have set FRESH and notified
                    // AudioService by then.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            this.broadcastPlaylistLoaded(loadedPlaylist, filename);
                        }
                        else
                        {
                            // loadedPlaylist is null here. EXTRA_STATUS carries what
                            // loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
                            this.broadcastPlaylistNotLoaded(loadedPlaylist, filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Local snapshot, so a concurrent setCurrentPlaylist() cannot change which
                // playlist is expanded midway.
                final Playlist currentPlaylist = Audio309956_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    final String playlistId = currentPlaylist.id;
                    // A missing id extra gives 0. getStringArray() rejects 0 with
                    // Resources.NotFoundException, and nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the "" test. With the flag set, savePlaylist() then
                    // rejects it and broadcasts ERROR_SAVING after the expansion succeeds.
                    final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The new expander replaces any earlier one, so onStartCommand() and
                            // onDestroy() cancel this run.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Location and existing tracks are copied from the current
                                // playlist before the resource arrays are added.
                                this.expander.path = currentPlaylist.path;
                                this.expander.url = currentPlaylist.url;
                                this.expander.folder = currentPlaylist.folder;
                                this.expander.tracks = currentPlaylist.tracks;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand(). A cancel reported by the expander gives
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The static current playlist is replaced only in broadcastPlaylistExpanded().
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            this.broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // The save runs after the broadcast and overwrites the status with SAVING,
                        // then SAVED or ERROR_SAVING, so EXPANDED is not the final stored status.
                        if (saveAfterExpand)
                        {
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // there is no current playlist to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist id exists to report.
                    this.broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // This saves the static current playlist. If it is null or the filename is blank,
                // savePlaylist() replaces SAVING with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING); // set this first thing in this case
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }
    /**
     * Loads the named playlist file
     * @param playlistName Name of the file to load
     * @param maxAge the maximum age, in milliseconds, of the playlist file;
     *               0 or less to accept a file of any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String playlistName, long maxAge)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before load(), so loading time does not count toward the age. Example:
                // maxAge 86400000 and a file stamped 25 hours earlier gives age 90000000, which is
                // STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, playlistName);
                // A failed load is ERROR_LOADING; a cancelled one leaves the status at LOADING.
                // The caller checks cancellation itself.
                if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.loader.isCancelled() || this.loader.isFailed())
                {
                }
                else
                {
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless maxAge is 0 or less.
                    long age = now - this.loader.timestamp;
                    // compare to last update
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Called before the caller's cancellation check, so AudioService may hear
                        // of a load that is later reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or the code will not compile.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Saves a playlist to the named file
     * @param fromPlaylist the playlist to save
     * @param toFilename the name of the file to save to
     */
    private void savePlaylist(Playlist fromPlaylist, String toFilename)
    {
        boolean savedOk = false;
        if (fromPlaylist != null && toFilename != null && !"".equals(toFilename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces loader, so a cancel during the save acts on this save object. onDestroy()
            // skips it while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(fromPlaylist);
            if (this.loader == null)
            {
                return;
            }
            try
            {
                this.loader.save(this, toFilename);
                // SAVED is stored before the broadcast, so a receiver calling getStatus() sees it.
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, toFilename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                savedOk = true;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        // Bad input and IOException both end here with ERROR_SAVING. The filename is sent only
        // when not null.
        if (!savedOk)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(toFilename, null);
        }
    }
    /**
     * Updates the status property and stores it in the shared preferences
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }
    /**
     * Returns the stored status of the service
     * @param context the context used to read the shared preferences
     * @return the stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    /**
     * Returns whether the service is expanding a playlist
     * @param context the context used to read the shared preferences
     * @return true if the service is currently expanding the current playlist
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status, so it stays EXPANDING if the service stops before storing
        // another status.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns whether the service is loading or expanding a playlist
     * @param context the context used to read the shared preferences
     * @return true if either operation is being performed at this time
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING;
    }
    /**
     * Returns whether the service is saving or expanding a playlist
     * @param context the context used to read the shared preferences
     * @return true if either operation is being performed at this time
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||status ==  PlaylistStatus.EXPANDING;
    }
    /**
     * Creates an Intent that loads the named playlist file regardless of its age.
     * It is the caller's responsibility to call Context.startService().
     * @param context
     * @param fileName
     * @return
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(Audio309956_PlaylistManager.ACTION_LOAD, null, context, Audio309956_PlaylistManager.class);
        intent.putExtra(Audio309956_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 disables the age check, so a load started with this intent never reports
        // STALE.
        intent.putExtra(Audio309956_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Broadcasts an error. The status parameter conveys the nature of the error.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus() before
        // broadcastError().
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the loaded playlist the current playlist and broadcasts a success
     * message. The receiver finds the source file in EXTRA_FILENAME and the
     * playlist in EXTRA_PLAYLIST_ID.
     * @param loadedPlaylist a reference to the successfully-loaded Playlist.
     */
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String fromFileName)
    {
        if (loadedPlaylist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver calling getCurrentPlaylist() gets this playlist.
            Audio309956_PlaylistManager.currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fromFileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    /**
     * Broadcasts an advisory message that the playlist could not be loaded.
     * EXTRA_STATUS tells why.
     * @param loadedPlaylist the result of the load, which is null here
     */
    private void broadcastPlaylistNotLoaded(Playlist loadedPlaylist, String fromFileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is left unchanged when nothing was loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fromFileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Makes the expanded playlist the current playlist and broadcasts a success
     * message with its id in EXTRA_PLAYLIST_ID.
     * @param expandedPlaylist a reference to the successfully-expanded Playlist.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers see the expanded playlist as current.
        Audio309956_PlaylistManager.currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the action prefix for use with start intents
     * @return the value of the ACTION_PREFIX constant
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
