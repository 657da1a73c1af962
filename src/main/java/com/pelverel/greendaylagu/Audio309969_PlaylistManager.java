/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can read it through the static getters even
 * after the service stops. A static current playlist links the steps: a successful load or expand
 * sets it, and expand and save read it, so an expand or save needs an earlier load. Cancel intents
 * are caught in onStartCommand on the main thread, which sets flags and cancels the active loader
 * or builder that the worker thread checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio309969_PlaylistManager extends IntentService {

    /**
     * The action strings are built from getActionPrefix(), a static method, so they are ready
     * during class initialisation whatever the field order.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.pelverel.greendaylagu.Audio309969.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread by onHandleIntent, so each side must see the other's writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save, and the builder of the most recent expand,
     * so a cancel can reach whichever one is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static, so the playlist outlives this service instance and is shared with any later instance
     * and with callers in the package.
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

    public Audio309969_PlaylistManager() {
        super("Audio309969_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Cancel unfinished loading or expansion; a save in progress is left alone.
        if ((status != PlaylistStatus.SAVING) && (null != loader))
        {
            if ((loader.isRunning()) || (loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((null != builder) && ((builder.isRunning()) || (builder.isPending()))) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent)
        {
            // Cancel is handled here, before the intent is queued, because onHandleIntent would
            // only see it once the current request had finished.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (null != loader)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != builder)
                {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, so it is queued and later reaches
        // the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return "com.pelverel.greendaylagu.Audio309969.PlaylistManager.";
    }

    /**
     * Creates an intent that loads the named playlist, accepting a cached
     * playlist file of any age.
     *
     * @param context The context used to address this service.
     * @param playlistName The name of the file containing the serialized playlist.
     */
    static Intent createLoadIntent(Context context, String playlistName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio309969_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        // onHandleIntent treats a missing extra as a one-day limit, so the explicit 0 is what
        // turns the age check off.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //Set to zero, indicating
        // "don't care the age of the file".
        return intent;
    }

    /**
     * Loads the named file into a playlist, optionally enforcing a maximum age
     * limit for cached playlists.
     *
     * @param filename The name of the file containing the serialized playlist.
     * @param maxAgeMillisecs The maximum age for a cached playlist. Set to zero to always
     *                        use the playlist. If there is no playlist file found it is
     *                        reported as NOT_FOUND.
     * @return The loaded playlist, or null if it is stale, missing, cancelled or
     *         could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }

        long now;
        try {
            // The time is read before the file is read, so a slow read does not add to the
            // measured age.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed read is ERROR_LOADING; a cancelled one leaves the status at LOADING, and
            // the caller tells it by the cancel flags.
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if ((loader.isCancelled()) || (loader.isFailed())) {
                return null;
            }
            // Example: with maxAgeMillisecs 86,400,000 and a file saved two days ago, playlistAge
            // is 172,800,000, which is over the limit, so the result is STALE. A timestamp in the
            // future gives a negative age and is also STALE.
            long playlistAge = now - loader.timestamp;
            if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent sets it as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null; //do not broadcast a playlist that isn't fresh
    }

    /**
     * Save the current playlist.
     *
     * @param playlist The playlist to be saved.
     * @param filename The name of the file containing the playlist to be saved.
     *                 If null or an empty string, this method will fail.
     *
     * @postcondition
     * An intent indicating success or failure is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader and stored in the shared field, replacing any loader
        // from an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            // Success goes out as ACTION_PLAYLIST_SAVED with the filename, and failure goes out
            // through broadcastError with status ERROR_SAVING.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is what broadcastError reports; the preference is what the static getters read
        // from other components.
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == settings) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (null == editor) {
            return;
        }
        editor.putString(PREF_STATUS, status.name());
        // commit() writes synchronously, so the status is stored before the next broadcast is
        // sent. It runs on the worker thread, so the blocking does not reach the UI.
        editor.commit();
    }

    /**
     * Reads only the stored value, so it gives the last status written by any instance, or UNKNOWN
     * if none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == settings) {
            return status;
        }
        if (settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks depend on the stored status. If the service dies during a step without writing
     * a final status, the stored value stays at LOADING, EXPANDING or SAVING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent so receivers can tell the failing step, for example
        // ERROR_SAVING, CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so a failure path always moves on from this
                // value.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000L * 60L * 60L * 24L);
                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check comes before the null check on playlist, so a cancelled
                    // load is reported as CANCELLED_LOADING through ACTION_ERROR and not as
                    // ACTION_PLAYLIST_NOT_LOADED.
                    if ((cancelled) || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (null != playlist) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist() get the new one.
                            setCurrentPlaylist(playlist);
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    }
                    else //loading failed for some reason
                    {
                        // EXTRA_STATUS holds STALE, NOT_FOUND or ERROR_LOADING.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // An expand works on the playlist that is current at the time, so a load must have
                // succeeded first.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = Audio309969_PlaylistManager.getCurrentPlaylist();
                if (null == sourcePlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The source id is kept so that error broadcasts name the playlist that was being
                // expanded, even when no new playlist is produced.
                String existingPlaylistId = sourcePlaylist.id;
                // Each resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an invalid id, so callers must supply all four
                // extras.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string disables the save: a null filename gives true here, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                if (!cancelled) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expanded playlist keeps the source's id and name, and path, url,
                        // folder and tracks are copied from it.
                        builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (builder != null) {
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);
                            builder.path = sourcePlaylist.path;
                            builder.url = sourcePlaylist.url;
                            builder.folder = sourcePlaylist.folder;
                            builder.tracks = sourcePlaylist.tracks;
                            // addTracks is handed four parallel arrays read from resources; they
                            // are appended to the tracks taken from the source playlist.
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                else {
                    // A cancel that arrived before building began is reported with the source id,
                    // and currentPlaylist is not touched.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }

                // If the builder was cancelled during addTracks(), nothing is published and
                // currentPlaylist is unchanged.
                if (builder != null) {
                    if (builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                        return; //do not broadcast an unexpanded playlist
                    }
                }
                if (null != playlist) {
                    // Order on success: status EXPANDED, AudioService notified, playlist made
                    // current, ACTION_PLAYLIST_EXPANDED sent, then the optional save.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != playlist) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread before the next queued intent
                        // and changes the stored status to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored even when there is no current playlist, and savePlaylist then
                // overwrites it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand().
            }
        }
    }
}
