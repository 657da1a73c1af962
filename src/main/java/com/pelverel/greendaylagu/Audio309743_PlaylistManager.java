/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND adds tracks from resource string arrays to the static current playlist, and SAVE
 * writes that playlist to a file. Each step records its status through setStatus into shared
 * preferences, where getStatus and the is* helpers can read it from any context. Each outcome is
 * announced with a local broadcast; the ERROR broadcast carries the status name. CANCEL is handled
 * in onStartCommand on the main thread, where it sets flags that the worker checks once a load or
 * expansion returns, so the flag and worker fields are volatile.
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
 * Background service that loads, expands and saves playlists. Results are reported through
 * local broadcasts, and the last status is kept in shared preferences.
 */
public class Audio309743_PlaylistManager extends IntentService {
  /**
   * The literal action and broadcast names in this class all begin with this string; they spell it
   * out rather than calling this method.
   */
  public static String getActionPrefix() {
    return "com.pelverel.greendaylagu.Audio309743.PlaylistManager.";
  }

  /**
   * Shared across the process: LOAD and EXPAND replace it on success, EXPAND and SAVE read it, and
   * setCurrentPlaylist lets other code install one beforehand.
   */
  private static Playlist currentPlaylist;
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Last status passed to setStatus; broadcasts copy its name, and onDestroy tests it to spare a
   * running save.
   */
  private volatile     PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the latest load or save, because loadPlaylist and savePlaylist both
   * replace it.
   */
  private volatile     Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set when a CANCEL arrives and not cleared anywhere in this class; LOAD and EXPAND test it.
   */
  private volatile        boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audio309743_PlaylistManager() {
    super(Audio309743_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * loader may be the one savePlaylist created, so the status test is what keeps a save from being
   * marked CANCELLED; an expansion is cancelled whenever it is pending or running.
   */
  @Override
  public void onDestroy() {
    // A running save is left alone; loading is cancelled.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
   * intent is still being handled; the intent still goes to super, and onHandleIntent later
   * receives CANCEL and does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.pelverel.greendaylagu.Audio309743.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
   * overlap within one service instance.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.pelverel.greendaylagu.Audio309743.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is one day, 86400000 ms; createLoadIntent sends 0, which
        // turns the limit off.
        long maxAge =
            intent.getLongExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        // A null or empty name stops here with ERROR_LOADING; broadcastError adds the name only
        // when it is non-null, so an empty string is still sent.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Shutting down or interrupted
        if (cancelled || (loader != null && loader.isCancelled()) ||
                         (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null) { // loaded
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.pelverel.greendaylagu.Audio309743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else { // null playlist
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.pelverel.greendaylagu.Audio309743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.pelverel.greendaylagu.Audio309743.PlaylistManager.action.EXPAND".equals(action)) {
        // Set before any check, so isLoadingOrExpanding and isSavingOrExpanding report true for
        // the whole expansion.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist unexpandedPlaylist = currentPlaylist;
        if (unexpandedPlaylist != null) {
          String unexpandedPlaylistId = unexpandedPlaylist.id;

          // A missing id extra leaves 0, and Resources.getStringArray throws
          // Resources.NotFoundException for an id that names no array.
          int filesResId =
              intent.getIntExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId =
              intent.getIntExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId =
              intent.getIntExtra("com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId =
              intent.getIntExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename =
              intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME");
          // A save needs a non-empty name; a null name passes this test, and savePlaylist then
          // reports ERROR_SAVING.
          boolean saveAfterExpanding =
              (!"".equals(filename) && intent.getBooleanExtra("com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist playlist = null;
          // This is the only check before building; a CANCEL that arrives during addTracks is seen
          // through expander.isCancelled below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
            return;
          }
          else if (unexpandedPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistBuilder(
                  unexpandedPlaylist.id, unexpandedPlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] tracktypes = resources.getStringArray(trackTypesResId);
                expander.path = unexpandedPlaylist.path;
                expander.url = unexpandedPlaylist.url;
                expander.folder = unexpandedPlaylist.folder;
                expander.tracks = unexpandedPlaylist.tracks;
                playlist = expander.addTracks(files, titles, descriptions, tracktypes).build();
              }
            }
          }

          // Shutting down or interrupted
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylistId);
          }
          else if (playlist != null) { // loaded
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told before the broadcast and before currentPlaylist changes.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.pelverel.greendaylagu.Audio309743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // savePlaylist moves the status on to SAVED or ERROR_SAVING, so after a save the
            // stored status is no longer EXPANDED.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else { // null playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, unexpandedPlaylistId);
          }
        }
        else {
          // With no current playlist, the ERROR broadcast carries neither a name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.pelverel.greendaylagu.Audio309743.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; a null playlist or filename ends in ERROR_SAVING
        // inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.pelverel.greendaylagu.Audio309743.PlaylistManager.action.CANCEL".equals(action)) {
        // Done in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when the load finished and its timestamp falls within maxAge.
   * Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or with status still
   * LOADING after a cancelled load, which the caller detects through loader.isCancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Read before loading, so the age is measured from the start of the load, not from when
        // the read ends.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.isFailed()) {
          // fall through and return null
        } else {
          // A timestamp later than now gives a negative age, which counts as STALE unless maxAge
          // <= 0.
          long age = now - loader.timestamp;
          // && binds tighter than ||, so maxAge <= 0 accepts any age. For example, with maxAge
          // 86400000 a file written 25 h ago has age 90000000, which is STALE, and null is
          // returned.
          if (maxAge <= 0 || age >= 0 && age <= maxAge) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        // I/O error
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED; any failure, from bad
   * arguments or an IOException, ends in ERROR_SAVING and an ERROR broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      // Set here as well because the EXPAND path calls this without passing through the SAVE
      // branch.
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader lets onDestroy and a CANCEL reach this save's loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.pelverel.greendaylagu.Audio309743.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);

          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING); // invalid arguments or a failed write
    broadcastError(filename, null);
  }

  /** Sets {@link #status} and records its name in shared preferences. */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    SharedPreferences prefs = getSharedPreferences(
        "com.pelverel.greendaylagu.Audio309743.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", status.name());
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Reads the last status from shared preferences, so callers need only a context; before any
   * setStatus it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.pelverel.greendaylagu.Audio309743.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) { // written by setStatus
      String playlistStatusName =
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // Enum valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
    }
    return playlistStatus;
  }

  /** Returns true if the stored status is {@link PlaylistStatus#EXPANDING}. */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /** Returns true if the stored status is {@link PlaylistStatus#LOADING} or
   * {@link PlaylistStatus#EXPANDING}. */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING);
  }

  /** Returns true if the stored status is {@link PlaylistStatus#SAVING} or
   * {@link PlaylistStatus#EXPANDING}. */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Builds an explicit LOAD intent for this service; the max-age of 0 sends loadPlaylist down its
   * maxAge <= 0 branch.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.pelverel.greendaylagu.Audio309743.PlaylistManager.action.LOAD", null, context, Audio309743_PlaylistManager.class);
    intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no age limit
    return intent;
  }

  // Broadcasts an error carrying the current status
  private void broadcastError(String filename, String unexpandedPlaylistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.pelverel.greendaylagu.Audio309743.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // STATUS is always present, while filename and playlist id are added only when non-null, so
    // receivers must allow them to be absent.
    broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", filename);
    if (unexpandedPlaylistId != null) broadcastIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.PLAYLIST_ID", unexpandedPlaylistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
