/*
 * Runs playlist work off the main thread as an IntentService: a load intent reads a playlist file
 * and checks its age, an expand intent adds tracks from string-array resources to the current
 * playlist, and a save intent writes the current playlist to a file. Results go into a static
 * current playlist shared with the rest of the app, with AudioService notified after a fresh load
 * or an expansion. Each step records a PlaylistStatus both in a field and in SharedPreferences, so
 * other components can poll it through the static helpers. Outcomes are reported as local
 * broadcasts. Cancel intents are intercepted on the main thread in onStartCommand, which flags the
 * worker's loader and builder so the worker reports a cancelled status once its current step ends.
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
 * <p> Android IntentService which loads, expands and saves Playlist objects.
 * <p> When starting, stopping and sending Intents to the PlaylistManager, use
 * the startService() and stopService() methods, NOT the startActivity() method.
 * <p> Loading or expanding a Playlist makes the result the 'current' Playlist;
 * saving writes out the current Playlist. The current status is kept in
 * SharedPreferences and results are reported through local broadcasts.
 */
public class Audio309976_PlaylistManager extends IntentService {
        /**
         * The action strings and broadcast names below all begin with this prefix, which
         * getActionPrefix() exposes; the extra keys use a shorter prefix and do not match it.
         */
        private static final String ACTION_PREFIX = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.";
        private static final String ACTION_LOAD = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.action.LOAD";
        private static final String ACTION_EXPAND = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.action.EXPAND";
        private static final String ACTION_SAVE = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.action.SAVE";
        private static final String ACTION_CANCEL = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.action.CANCEL";
        private static final String PlaylistManager_EXTRA_FILENAME = "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME";
        private static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECONDS = "com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID";
        private static final String PlaylistManager_EXTRA_STATUS = "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS";
        private static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID";
        private static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID";
        private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String PlaylistManager_BROADCAST_ERROR = "com.pelverel.greendaylagu.Audio309976.PlaylistManager.broadcast.ERROR";
        private static final String PlaylistManager_SHARED_PREFERENCES_KEY = "com.pelverel.greendaylagu.Audio309976.PlaylistManager";
        private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000, the default maximum file age when a load intent
         * carries no max-age extra.
         */
        private static final int MILLISECONDS_PER_DAY = 86400000;

        /**
         * Written by the worker thread in setStatus() and read on the main thread in onDestroy(),
         * hence volatile; it also supplies the status extra of every error broadcast.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Set only in onStartCommand() on the main thread and read by the worker; nothing in this
         * class sets it back to false, so it stays set for every later intent this service
         * instance handles.
         */
        private volatile boolean cancelled;
        /**
         * Created by the worker during an expand and kept in a field so onStartCommand() and
         * onDestroy() on the main thread can cancel it mid-build.
         */
        private volatile Playlist.PlaylistBuilder builder;
        /**
         * Holds the loader of the latest load or save; each new load or save replaces it, so only
         * the most recent one can be cancelled from the main thread.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Static, so it outlives the service instance and is shared with other code through
         * setCurrentPlaylist()/getCurrentPlaylist(); the worker replaces it after a load or an
         * expand.
         */
        private static Playlist currentPlaylist;
        /**
         * Obtained in onCreate(), before any intent reaches onHandleIntent(), and used for every
         * result broadcast.
         */
        private LocalBroadcastManager broadcastManager;
        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }
        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        /**
         * The name passed to IntentService names its worker thread.
         */
        public Audio309976_PlaylistManager() {
                super("Audio309976_PlaylistManager");
        }
        @Override public void onCreate() {
                super.onCreate();
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }
        /**
         * A loader in the middle of a save is left alone, so stopping the service does not cut a
         * write short; a pending or running builder is always cancelled.
         */
        @Override public void onDestroy() {
                if (status != PlaylistStatus.SAVING) {
                        if (loader != null && (loader.isPending() || loader.isRunning())) {
                                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                        }
                }
                if (builder != null && (builder.isPending() || builder.isRunning())) {
                        builder.cancel();
                }
                super.onDestroy();
        }
        /**
         * Runs on the main thread as soon as an intent arrives, whereas onHandleIntent() runs
         * later on the worker. Handling cancel here lets it reach work that is already running
         * instead of waiting in the queue behind it. The cancel intent is still passed to super,
         * so it is also queued, and onHandleIntent() ignores it.
         */
        @Override public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (action != null && ACTION_CANCEL.equals(action)) {
                                cancelled = true;
                                if (loader != null) {
                                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                                }
                                if (builder != null) {
                                        builder.cancel();
                                }
                                // stopSelf() with no start id asks to stop the whole service,
                                // which leads to onDestroy() cancelling any builder still active.
                                stopSelf();
                        }
                }
                return super.onStartCommand(intent, flags, startId);
        }
        /**
         * Called on the single worker thread, one intent at a time in arrival order, so load,
         * expand and save never overlap each other.
         */
        @Override protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_LOAD.equals(action)) {
                                setStatus(PlaylistStatus.LOADING);
                                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                                // A value of 0 or less turns off the age check in loadPlaylist();
                                // loadIntent() sends 0.
                                final long maxAgeMilliseconds = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECONDS, MILLISECONDS_PER_DAY);
                                // A missing or empty filename fails at once with ERROR_LOADING;
                                // the error broadcast then carries no filename extra when it was
                                // null.
                                if (filename == null || "".equals(filename)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                } else {
                                        final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                                        // Checked after loading ends, so a cancel that arrives
                                        // after a successful read still reports CANCELLED_LOADING
                                        // and leaves currentPlaylist unchanged, although
                                        // loadPlaylist() may already have set FRESH and notified
                                        // AudioService.
                                        if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                        } else if (playlist != null) {
                                                if (playlist != null) {
                                                        final Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // The playlist becomes current before the broadcast
                                                        // is sent, so a receiver that calls
                                                        // getCurrentPlaylist() sees the new one.
                                                        currentPlaylist = playlist;
                                                        broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                                                        broadcastIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
                                                        broadcastManager.sendBroadcast(broadcastIntent);
                                                }
                                        } else {
                                                final Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // The status here is whatever loadPlaylist() left:
                                                // STALE, NOT_FOUND or ERROR_LOADING.
                                                broadcastIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
                                                broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                                                broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                }
                        } else if (ACTION_EXPAND.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
                                // Reads the static field once so that the rest of the expand works
                                // on one playlist even if setCurrentPlaylist() is called
                                // meanwhile.
                                final Playlist currentPlaylist = Audio309976_PlaylistManager.currentPlaylist;
                                if (currentPlaylist == null) {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                        return;
                                }
                                final String playlistId = currentPlaylist.id;
                                // The four resource ids default to 0. getStringArray() throws
                                // Resources.NotFoundException for an id with no resource, and
                                // nothing here catches it, so callers must supply all four ids.
                                final int filesResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
                                final int titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                                final int descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                                final int trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                                // An empty filename turns saving off; a missing filename (null)
                                // still uses the flag, and savePlaylist() then reports
                                // ERROR_SAVING for it.
                                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);
                                final Playlist expandedPlaylist;
                                // A cancel already flagged before building skips resource reading
                                // and reports CANCELLED_EXPANDING with the current playlist's id.
                                if (cancelled) {
                                        expandedPlaylist = null;
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, currentPlaylist.id);
                                        return;
                                } else if (currentPlaylist == null) {
                                        expandedPlaylist = null;
                                } else {
                                        final Resources resources = getResources();
                                        if (resources == null) {
                                                expandedPlaylist = null;
                                        } else {
                                                // Stored in the field before the long work starts,
                                                // so a cancel on the main thread can reach it while
                                                // addTracks() or build() runs.
                                                builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                                if (builder == null) {
                                                        expandedPlaylist = null;
                                                } else {
                                                        final String[] fileUris = resources.getStringArray(filesResId);
                                                        final String[] titles = resources.getStringArray(titlesResId);
                                                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                                        // The builder is seeded with the current playlist's
                                                        // id and name. This copies its location and
                                                        // existing tracks before the resource arrays are
                                                        // added.
                                                        builder.path = currentPlaylist.path;
                                                        builder.url = currentPlaylist.url;
                                                        builder.folder = currentPlaylist.folder;
                                                        builder.tracks = currentPlaylist.tracks;
                                                        // The resource tracks are added after the copied
                                                        // existing tracks, and build() produces the new
                                                        // playlist only after all four arrays are added.
                                                        expandedPlaylist = builder.addTracks(fileUris, titles, descriptions, trackTypes).build();
                                                }
                                        }
                                }
                                // Checked after build(), so a cancel during building wins over any
                                // result the builder returned.
                                if (builder != null && builder.isCancelled()) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, playlistId);
                                } else if (expandedPlaylist != null) {
                                        setStatus(PlaylistStatus.EXPANDED);
                                        // AudioService learns of the expanded playlist before it
                                        // becomes current and before the broadcast goes out.
                                        AudioService.onPlaylistExpanded(expandedPlaylist);
                                        if (expandedPlaylist != null) {
                                                final Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                Audio309976_PlaylistManager.currentPlaylist = expandedPlaylist;
                                                broadcastIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                                broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                        if (saveAfterExpanding) {
                                                // Saving in the same intent moves the status on from
                                                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
                                                // and a separate saved or error broadcast follows
                                                // the expanded one.
                                                savePlaylist(expandedPlaylist, filename);
                                        }
                                } else {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, playlistId);
                                }
                        } else if (ACTION_SAVE.equals(action)) {
                                // Setting SAVING before savePlaylist() runs means onDestroy()
                                // already leaves the loader alone during this intent.
                                setStatus(PlaylistStatus.SAVING);
                                // Saves whatever playlist is current at the moment; if none is
                                // set, savePlaylist() reports ERROR_SAVING.
                                final Playlist playlist = currentPlaylist;
                                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                                savePlaylist(playlist, filename);
                        } else if (ACTION_CANCEL.equals(action)) {
                                // Cancelling is handled in onStartCommand().
                        }
                }
        }
        /**
         * Returns a playlist only when the file loads without failure or cancel and is young
         * enough, in which case the status is FRESH. Every other path returns null with the status
         * set to STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left in place after a cancel.
         * The loader goes into the field first so a cancel can reach it during load().
         */
        private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
                loader = new Playlist.PlaylistLoader();
                Playlist playlist = null;
                if (loader != null) {
                        try {
                                // The current time is taken before load(), so the time spent
                                // loading does not count toward the file's age.
                                final long nowUnixTimeMs = System.currentTimeMillis();
                                loader.load(this, filename);
                                // On failure the status is ERROR_LOADING; on cancel it stays
                                // LOADING and the caller reports CANCELLED_LOADING.
                                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                                if (loader.isCancelled() || loader.isFailed()) {
                                        playlist = null;
                                } else {
                                        // Example: now 1,000,000,000 and timestamp 999,000,000
                                        // give diff 1,000,000 ms, under the default 86,400,000, so
                                        // the playlist is fresh. A negative diff means the file's
                                        // timestamp is later than now, and that also counts as
                                        // stale.
                                        final long diff = nowUnixTimeMs - loader.timestamp;
                                        if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)) {
                                                playlist = null;
                                                setStatus(PlaylistStatus.STALE);
                                        } else {
                                                // Only this branch sets FRESH and notifies
                                                // AudioService; the caller then decides whether to
                                                // make the playlist current.
                                                playlist = loader.getPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                AudioService.onPlaylistLoaded(playlist);
                                        }
                                }
                        } catch (FileNotFoundException e) {
                                // FileNotFoundException extends IOException, so its catch has to
                                // come first for a missing file to give NOT_FOUND rather than
                                // ERROR_LOADING.
                                playlist = null;
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException e) {
                                playlist = null;
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                return playlist;
        }
        /**
         * A null playlist or a null or empty filename gives ERROR_SAVING with no write. Otherwise
         * the playlist is wrapped in a new loader and saved, and the outcome is SAVED with a saved
         * broadcast or ERROR_SAVING with an error broadcast.
         */
        private void savePlaylist(final Playlist playlist, final String filename) {
                if (playlist == null || filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                } else {
                        setStatus(PlaylistStatus.SAVING);
                        // This replaces the loader from any earlier load; because the status is
                        // SAVING, onDestroy() will not mark this one cancelled.
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader != null) {
                                try {
                                        loader.save(this, filename);
                                        setStatus(PlaylistStatus.SAVED);
                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                                } catch (IOException e) {
                                        e.printStackTrace();
                                        setStatus(PlaylistStatus.ERROR_SAVING);
                                        broadcastError(filename, null);
                                }
                        }
                }
        }
        /**
         * Updates the in-memory field used by onDestroy() and error broadcasts, then the stored
         * copy that getStatus() reads.
         */
        private void setStatus(final PlaylistStatus status) {
                this.status = status;
                // commit() writes synchronously, so getStatus() in
                // other components sees the new value as soon as this returns.
                final SharedPreferences playlistManagerSettings = getSharedPreferences(PlaylistManager_SHARED_PREFERENCES_KEY, MODE_PRIVATE);
                if (playlistManagerSettings != null) {
                        final SharedPreferences.Editor editor = playlistManagerSettings.edit();
                        if (editor != null) {
                                editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
                                editor.commit();
                        }
                }
        }
        /**
         * Reads the stored copy rather than the field, so any component holding a context can
         * query the status without a reference to the service. Returns UNKNOWN when no status has
         * been stored yet.
         */
        static PlaylistStatus getStatus(ContextWrapper context) {
                PlaylistStatus result = PlaylistStatus.UNKNOWN;
                final SharedPreferences playlistManagerSettings = context.getSharedPreferences(PlaylistManager_SHARED_PREFERENCES_KEY, MODE_PRIVATE);
                if (playlistManagerSettings != null && playlistManagerSettings.contains(SHARED_PREFERENCES_KEY_STATUS)) {
                        result = PlaylistStatus.valueOf(playlistManagerSettings.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
                return result;
        }
        static boolean isExpanding(ContextWrapper context) {
                return getStatus(context) == PlaylistStatus.EXPANDING;
        }
        /**
         * True while a load or an expand is in progress, as last recorded by setStatus().
         */
        static boolean isLoadingOrExpanding(ContextWrapper context) {
                final PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }
        /**
         * True while a save or an expand is in progress; an expand with save-after-expanding
         * passes through both states.
         */
        static boolean isSavingOrExpanding(ContextWrapper context) {
                final PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
        /**
         * Builds a load intent for startService(). The max age of 0 turns off the staleness check,
         * so a file of any age is accepted.
         */
        static Intent loadIntent(Context context, String filename) {
                final Intent intent = new Intent(ACTION_LOAD, null, context, Audio309976_PlaylistManager.class);
                intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                intent.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECONDS, 0L);
                return intent;
        }
        /**
         * The status extra is the field's current value, so each caller sets the matching status
         * first. The filename and playlist id are added only when not null, so receivers must
         * allow either to be absent.
         */
        private void broadcastError(String filename, String playlistId) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PlaylistManager_BROADCAST_ERROR);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
                if (filename != null) {
                        broadcastIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                }
                if (playlistId != null) {
                        broadcastIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
                }
                broadcastManager.sendBroadcast(broadcastIntent);
        }
        /**
         * Receivers can match the action and broadcast names by this prefix without copying each
         * full string.
         */
        public static String getActionPrefix() {
                return ACTION_PREFIX;
        }
}
