/*
 * Keeps the live audio cache map, which holds an entry per audio URI with its file path and state,
 * and drives helper services that download files and save, load or update cache files. Commands
 * come in as onStartCommand actions or as direct calls through the binder from onBind. Helper
 * results come back as local broadcasts, and the four receivers registered in onCreate turn them
 * into map updates and repackaged AudioCache broadcasts. State shared across these paths includes
 * currentFilename, the savingFilename and loadingFilename guards, the pending-download set with
 * its counter that controls the foreground notification, and the update and save timestamps that
 * decide whether a save is needed. A static registry maps cache filenames to maps, because helper
 * intents carry only a filename.
 */
package com.pelverel.greendaylagu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pelverel.greendaylagu.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Service} that keeps the current audio cache map and coordinates
 * downloading, loading and saving of audio cache files.
 */
@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class AudioCacheService extends Service implements CacheHelper {

    // Name of the cache file the live map belongs to, empty until selectCache picks one. New
    // downloads are tagged with it, and receivers compare incoming tags against it.
    private String    currentFilename = "";            // current cache filename
    private String    pendingFilename = "";            // a filename to be loaded
    // Created lazily and set back to null once emptied, so null and empty both mean nothing is
    // pending. ArraySet stores a URI that is added twice only once.
    private Set<String> pendingDownloads;              // URLs of downloads in progress
    // Raised once for each download that startDownload starts and lowered by the terminal
    // broadcasts. It is clamped at 0, and reaching 0 triggers a save and removes the foreground
    // notification.
    private int activeDownloads;                       // number of downloads in progress

    // Stamped on every status change and after each load or merge. hasUnsavedChanges compares it
    // with lastSaveTime.
    private long lastUpdateTime;
    private long lastSaveTime;
    private long saveStartTime;                        // when the save in flight was started

    // Set in onCreate. Every broadcast this service sends or receives goes through it, so none
    // leaves the process.
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Filename of the save in flight, or empty when there is none. It keeps startSave from
    // starting a second save of the same name, and the saver receiver ignores results for any
    // other name.
    private String savingFilename;
    // Filename of the load in flight, or empty when there is none. It plays the same guard role
    // for startLoad and the loader receiver.
    private String loadingFilename;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Static, so its entries outlive a single service instance within the process. Keys are cache
    // filenames and values are maps. It is created on the first putCacheMap.
    private static Map<String, AudioCacheMap> audioCaches;

    // Converts a deletion reported by a map into a DELETED broadcast, or into an ERROR broadcast
    // whose message names the file path.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String fromUri, String filePath, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, filePath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
    };

    // The live map. switchCache and merges replace it, and onDestroy sets it to null, which is why
    // the accessors check it for null.
    AudioCacheMap audioCacheMap = new AudioCacheMap(deleteListener);

    // Every status change stamps lastUpdateTime, which makes hasUnsavedChanges true until the next
    // completed save. It then broadcasts STATUS_CHANGE with the enum name and the URI, and finally
    // forwards the change to externalListener if one is set.
    private StatusListener statusListener = (fromUri, status) -> {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelverel.greendaylagu.extra.STATUS", status.name());
            intent.putExtra("com.pelverel.greendaylagu.extra.FILE", fromUri);
    	    localBroadcastManager.sendBroadcast(intent);

            if (this.externalListener != null) {
                this.externalListener.onStatusChanged(fromUri, status);
            }
    };

    private StatusListener externalListener;

    // Android creates services through this no-argument constructor; all setup happens in
    // onCreate.
    public AudioCacheService () {

    }

    // Creates the notification channel, makes sure a live map with the status listener exists,
    // then registers one receiver per helper service. Each receiver is created only if its field
    // is still null.
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel id must match the one used
        // in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);

            // The progress notification is hidden on the lock screen, shows no badge, lights or
            // vibration, and is created with low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY_MAP is a static constant of AudioCacheMap. The live map is replaced with a fresh
        // one so listeners are never attached to that shared object.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY_MAP) {
            audioCacheMap = new AudioCacheMap(deleteListener);
        }

        // Without this listener, status changes would neither broadcast nor count as unsaved
        // changes.
        audioCacheMap.statusListener = statusListener;


        if (downloaderReceiver == null) {
            // The receiver listens for five downloader actions, all with the default category so
            // that they match the senders' intents.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.pelverel.greendaylagu.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.pelverel.greendaylagu.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.pelverel.greendaylagu.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.pelverel.greendaylagu.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.pelverel.greendaylagu.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        downloaderIntentFilter);
            }
        }


        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.pelverel.greendaylagu.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.pelverel.greendaylagu.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.pelverel.greendaylagu.AudioCacheSaver.broadcast.ERROR");

            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);

                // Starts with no save in flight, so the first startSave is not blocked.
                savingFilename = "";
            }
        }


        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        loaderIntentFilter);

                // Starts with no load in flight, so the first startLoad is not blocked.
                loadingFilename = "";
            }
        }


        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.pelverel.greendaylagu.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.pelverel.greendaylagu.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.pelverel.greendaylagu.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so every start intent must carry an action.
        final String action = intent.getAction();

        if (action.equals("com.pelverel.greendaylagu.AudioCache.action.START")) {
            // nothing to do beyond starting the service
        } else if (action.equals("com.pelverel.greendaylagu.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to currentFilename. If both are empty,
            // startSave ignores the request.
            String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when lastUpdateTime is later than
            // lastSaveTime.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.pelverel.greendaylagu.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.pelverel.greendaylagu.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // startLoad ignores an empty name, and it also ignores the file already being loaded.
            startLoad(filename);
        } else if (action.equals("com.pelverel.greendaylagu.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD")) {
            // The overwrite flag forces a fresh download even when the file is cached. The
            // autoplay PendingIntent is sent once the download completes.
            startDownload(intent.getStringExtra("com.pelverel.greendaylagu.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pelverel.greendaylagu.extra.OVERWRITE", false) ,
                    intent.getBooleanExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.pelverel.greendaylagu.AudioCache.action.DELETE")) {

            // Deletes only the cached file for this URI; the entry stays tracked and returns to
            // READY.
            deleteCache(intent.getStringExtra("com.pelverel.greendaylagu.extra.FROM_URI"));

        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service to redeliver a null intent.
        return START_NOT_STICKY;
    }

    // Saves only if something changed and the live map has a filename. It runs when the active
    // download count reaches zero and in onDestroy.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {

            if (currentFilename != null && currentFilename.length() > 0) {
                startSave(currentFilename, audioCacheMap);
            }
        }
    }

    private void saveCache(String filename) {
        startSave(filename, audioCacheMap);
    }

    // A save is ignored if the name is empty, the map is null, or that name is already being
    // saved. Example: saving "a" twice before its result arrives starts one save. Saving "b" in
    // between replaces savingFilename, after which the saver receiver ignores results for "a".
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the filename, so the map is registered under that name
            // first.
            putCacheMap(filename, map);

            saverIntent.putExtra("com.pelverel.greendaylagu.extra.FILENAME", filename);


            savingFilename = filename;
            // Recorded before the save starts. The SAVED handler copies it into lastSaveTime.
            saveStartTime = System.currentTimeMillis();

            // On Android O and later, a service started this way has to call startForeground
            // itself.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }


    void startLoad(String filename) {
        // loadingFilename is set here and cleared by the loader receiver on LOADED, CANCELLED, or
        // a non-merge FILE_NOT_FOUND or ERROR for the same name.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.pelverel.greendaylagu.extra.FILENAME", filename);

            startService(loaderIntent);
            loadingFilename = filename;

            // we're done with the pending filename at this point
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }


    /**
     * Set a cache map for the specified filename. If map is null/not set, remove the cache
     *
     * @param filename The filename to identify the cache by
     * @param map The cache map to store, can be null to remove the cache
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // An empty or null filename is ignored. A null map removes the entry, so a null key or
        // value is never passed to ConcurrentHashMap, which rejects both.
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (audioCaches != null) {
                if (map != null) {
                    audioCaches.put(filename, map);
                } else  {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Get a cache map for the given filename
     *
     * @param filename A cache filename
     * @return The cache map if found, otherwise null
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null before any map has been registered and for empty names.
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            return audioCaches.get(filename);
        } else {
            return null;
        }
    }


    // Loads another cache file in MERGE_AND_DELETE mode. The loader receiver merges it only if a
    // map is registered under that filename when LOADED arrives. The live map's entries then go
    // into that map, it becomes the live map under currentFilename, and the file is deleted,
    // flagged as not found and unregistered. A null filename throws here.
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {


            // Reads the "notfound_" flag from the service's private preferences. markNotFound sets
            // it after a merge or a missing file, so later calls skip that file.
            boolean notFound = (filename.length() > 0
                && getSharedPreferences("AudioCacheService", MODE_PRIVATE) != null ? getSharedPreferences("AudioCacheService", MODE_PRIVATE)
                        .getBoolean("notfound_" + filename, false)
                : false);

            if (!notFound) {
                // The current file is never merged into itself.
                if (!filename.equals(currentFilename)) {

                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.pelverel.greendaylagu.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.pelverel.greendaylagu.extra.MERGE_AND_DELETE", true);

                    startService(loaderIntent);

                }

            }
        }
    }


    // With no registered map, a fresh map (with merge set, the live map itself) is registered and
    // a load started. The LOADED broadcast for this filename then calls back in with merge set.
    // That second call finds the registered map, reattaches the listeners and, if it is a
    // different object, merges the live map into it.
    private void switchCache(String filename, boolean merge) {
        // A registered map may come from an earlier selectCache, from startSave, or from a
        // previous service instance, because the registry is static.
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {

            // start with a fresh map, or keep the live one to merge, and load it from the file
            if (!merge || audioCacheMap == null) {
                audioCacheMap = new AudioCacheMap(deleteListener);
            }
            audioCacheMap.statusListener = statusListener;

            putCacheMap(filename, audioCacheMap);

            startLoad(filename);
        } else {

            // A map found in the registry may carry another instance's listeners, or none, so both
            // are reattached to this one.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            if (merge && audioCacheMap != null && map != audioCacheMap) {
                map.merge(audioCacheMap);
            }

            audioCacheMap = map;
        }

        // Set in both branches, so a load started above is already tagged with the new name when
        // its LOADED broadcast arrives. That broadcast passes the plain-load check only because of
        // this assignment.
        currentFilename = filename;
    }

    /**
     * Switch to the audio cache identified by the provided filename,
     * saving the previous cache if needed
     *
     * @param filename The filename to load or create a cache from.
     */
    public final void selectCache(String filename) {
        // Example: the live map belongs to "a" and "b" is selected. The "a" map is registered and
        // saved, then switchCache registers a fresh map for "b" and starts loading it, and
        // currentFilename becomes "b". A null filename throws here.
        if (filename.length() > 0) {

            if (audioCacheMap != null) {
                // Selecting the current file does nothing: no save and no reload.
                if (filename.equals(currentFilename)) {

                    return;

                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, audioCacheMap); // store the map in case it isn't saved / loaded

                    saveCache(currentFilename);

                    switchCache(filename, false);

                } else {

                    // A live map that was never tied to a filename is kept with merge set, so
                    // entries tracked before any selection go into the selected file's map.
                    switchCache(filename, true);
                }

            } else {

                // The live map is null only after onDestroy, so a fresh map is started.
                switchCache(filename, false);            }

        }
    }


    // Example: the map changes at 1100 and a save starts at 1000. SAVED sets lastSaveTime to 1000,
    // which is still before 1100, so the change stays unsaved.
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    // Returns false for a null URI or when nothing is pending.
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // Shortcut for a download with no overwrite, no autoplay and no PendingIntent, using the same
    // return rules as startDownload.
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Later calls change only the text and progress on this builder,
        // and every download shares the "audio_cache" channel and one notification id.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Returns true when the URI is already pending, already cached with its file present, or a
    // download was started. Returns false for a null or empty URI, no live map, or unavailable
    // storage. The counter is raised and the foreground notification posted only for a started
    // download, whose DOWNLOADED, CANCELLED or ERROR lowers the counter again.
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(fromUri)) {
            return true; // already downloading the file
        }

        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {

            // Without overwrite, an entry marked cached whose file still exists is reported as
            // ALREADY_IN_CACHE and set to READY. If the file has disappeared, the code falls
            // through and downloads it again.
            if (!overwrite && audioCacheMap.isCached(fromUri)) {
                String toPath = audioCacheMap.getPath(fromUri);

                File toFile = new File(toPath);
                if (toFile.exists()) {
                    audioCacheMap.setStatus(fromUri, CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pelverel.greendaylagu.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // If storage is unavailable, nothing is queued and the method returns false.
            if (CacheSettings.isStorageAvailable()) {

                audioCacheMap.setStatus(fromUri, CacheState.QUEUED);

                File destFolder = new File(audioCacheMap.getFolder());
                destFolder.mkdirs();

                // get an appropriate filename for saving the response based on the URI

                String toPath = audioCacheMap.buildPath(fromUri);
                // The target path is stored in the entry before the download starts, so
                // getFilePath already returns it while the file is downloading.
                audioCacheMap.setPath(fromUri, toPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.pelverel.greendaylagu.extra.TO_PATH", audioCacheMap.getPath(fromUri));
                downloaderIntent.putExtra("com.pelverel.greendaylagu.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", autoplay);
                // The download is tagged with the cache file that is current now. If the cache is
                // switched before it finishes, the receiver sees a different tag and sends the
                // result to AudioCacheUpdater unless the URI is tracked in the new live map.
                downloaderIntent.putExtra("com.pelverel.greendaylagu.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Timestamp sent with the request; cancelDownload sends one as well.
                downloaderIntent.putExtra("com.pelverel.greendaylagu.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloaderIntent.putExtra("com.pelverel.greendaylagu.extra.OVERWRITE", false);

                // The downloader receives text/html as an unacceptable response type, alongside
                // the audio Accept header set above.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                downloaderIntent.putStringArrayListExtra("com.pelverel.greendaylagu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Each started download raises the counter once. The matching DOWNLOADED,
                // CANCELLED or ERROR handling lowers it only while the URI is pending or belongs
                // to the current file.
                activeDownloads++;

                // All downloads share one notification id, so a second startForeground call
                // replaces the same notification instead of adding another.
                startForeground(R.id.audio_download_notification, notification);

                startService(downloaderIntent);

                // Marking the URI pending makes a repeated request for it return true at the top
                // without starting a second download.
                addPendingDownload(fromUri);

                return true;

            }
        }

        return false;
    }

    // Only QUEUED or DOWNLOADING entries are cancelled. The counter and the pending set change
    // later, when the downloader's CANCELLED broadcast arrives.
    public final void cancelDownload(final String fromUri) {


        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {

            CacheState status = audioCacheMap.getStatus(fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {

                Intent cancelIntent = new Intent("com.pelverel.greendaylagu.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.pelverel.greendaylagu.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.pelverel.greendaylagu.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelIntent);
            }
        }
    }

    // Returns true whenever storage is available and the URI is cached, even if the path is empty
    // or the deletion is still running. The outcome of the deletion arrives later as a DELETED or
    // ERROR broadcast.
    public final boolean deleteCache(final String fromUri) {

        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (CacheSettings.isStorageAvailable()) {

                if (audioCacheMap.isCached(fromUri)) {

                    final String toPath = audioCacheMap.getPath(fromUri);

                    if (toPath != null && toPath.length() > 0) {


                        File file = new File(toPath);
                        if (file.exists()) {
                            // The deletion runs asynchronously. On success the entry is marked
                            // unsaved and set to READY, and both steps change its status and
                            // therefore count as unsaved changes.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        audioCacheMap.markSaved(fromUri, false);
                                        audioCacheMap.setStatus(fromUri, CacheState.READY);

                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });

                            deleteTask.execute(toPath);

                        } else {
                            // If the file is already gone, the entry is reset directly and no
                            // DELETED broadcast is sent.
                            audioCacheMap.markSaved(fromUri, false);
                            audioCacheMap.setStatus(fromUri, CacheState.READY);
                        }
                    }

                    return true;

                }

            }

        }

        return false;
    }

    // accessors

    public final CacheItem getCacheItem(String fromUri) {
        // Each accessor falls back to a neutral value when the live map is null after onDestroy:
        // an empty item, false, or an empty path. The setters then do nothing.
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.isTracked(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final void markSaved(String fromUri, boolean saved) {
        if (audioCacheMap != null) {
            audioCacheMap.markSaved(fromUri, saved);
        }
    }

    public final void setProgress(String fromUri, int position) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(fromUri, position);
        }
    }

    public final void setStatus(String fromUri, CacheState status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(fromUri, status);
        }
    }

    public final String getFilePath(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy()  {
        // Receivers are unregistered first, so no helper result reaches this instance afterwards.
        // Clearing savingFilename then makes sure the final save below is not blocked by an
        // earlier save still in flight.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The live map stays registered under its filename if startSave or switchCache put it
        // there, so a later instance's switchCache finds it again.
        saveIfChanged();

        if (audioCacheMap != null) {
            // Detaching the listeners stops a map still held in the registry from calling back
            // into this destroyed instance.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }

        audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance wrapped in a ServiceBinder and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, for clients that bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelverel.greendaylagu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.greendaylagu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.greendaylagu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelverel.greendaylagu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage
    // below sends both.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.greendaylagu.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pelverel.greendaylagu.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles FileDownloader DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED, ERROR broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.AUDIO_CACHE_FILENAME");

             // A result counts as current only if its tag equals currentFilename. Results for a
             // URI the live map still tracks are also applied, even when the tag is different.
             boolean currentFile = filename != null && filename.equals(currentFilename);

             if ("com.pelverel.greendaylagu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                 String fromUri = intent.getStringExtra("com.pelverel.greendaylagu.extra.FROM_URI");

                 if (fromUri != null && fromUri.length() > 0 &&
                     (currentFile || audioCacheMap.isTracked(fromUri))) {

                     String toPath = intent.getStringExtra("com.pelverel.greendaylagu.extra.TO_PATH");

        	         audioCacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

                     // Makes the URI pending even if startDownload did not start it. The terminal
                     // handlers then treat it as one of this service's downloads.
                     addPendingDownload(fromUri);

                     Intent broadcast = new Intent();
                     broadcast.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.DOWNLOADING");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", fromUri);
                     broadcast.putExtra("com.pelverel.greendaylagu.extra.TO_PATH", toPath);
                     localBroadcastManager.sendBroadcast(broadcast);
                 }
             }

             if ("com.pelverel.greendaylagu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                 String fromUri = intent.getStringExtra("com.pelverel.greendaylagu.extra.FROM_URI");

                 if (fromUri != null && fromUri.length() > 0) {

                     if (currentFile || audioCacheMap.isTracked(fromUri)) {

                        String toPath = intent.getStringExtra("com.pelverel.greendaylagu.extra.TO_PATH");

        	            // Marking the entry saved and setting DOWNLOADED both go through the
        	            // status listener, so the map counts as changed and the save at zero
        	            // active downloads writes it.
        	            audioCacheMap.markSaved(fromUri, true);

                        audioCacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A PendingIntent whose target has been cancelled throws
                            // CanceledException, and autoplay is then skipped.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Whether the download is finished has to be decided before the URI is
                        // removed below; after the removal, isPending would always be false.
                        boolean finished = false;

                        if (currentFile || isPending(fromUri)) { // our own file or item that was causing the download to start
                            finished = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

        	             // repackage the downloaded broadcast
                         broadcastDownloaded(fromUri, toPath);

        	            if (finished) {
                            // Example: two downloads active. The first DOWNLOADED leaves 1 and
                            // keeps the notification. The second reaches 0, saves if the map
                            // changed, and removes the notification.
                            if (--activeDownloads <= 0) { // no downloads left
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
        	            }

                     }

                     // A download tagged with a different cache filename is handed to
                     // AudioCacheUpdater, which records it in that file. All original extras are
                     // copied, so AUTOPLAY and AUTOPLAY_INTENT travel along and are acted on when
                     // the updater reports SAVED, unless the live map already handled it above.
                     if (!currentFile) {

                         // the download belongs to another cache file, let the
                         // AudioCacheUpdater record it there
                         String toPath = intent.getStringExtra("com.pelverel.greendaylagu.extra.TO_PATH");


                        // The download is handed to the updater only if the tag, the URI and the
                        // path are all non-empty. Otherwise the result is dropped for the other
                        // file.
                        if (filename != null && !filename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                             Intent updaterIntent = new Intent("com.pelverel.greendaylagu.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                     getApplicationContext(), AudioCacheUpdater.class);

                             if (intent != null) {
                                 // The downloader's extras are copied first, so the explicit KEY,
                                 // PATH and HANDLED values put afterwards override any extras with
                                 // the same names.
                                 updaterIntent.putExtras(intent.getExtras());
                             }

                             updaterIntent.putExtra("com.pelverel.greendaylagu.extra.AUDIO_CACHE_FILENAME", filename);
                             updaterIntent.putExtra("com.pelverel.greendaylagu.extra.KEY", fromUri);
                             updaterIntent.putExtra("com.pelverel.greendaylagu.extra.PATH", toPath);
                             // A tracked URI has already been autoplayed and broadcast by the
                             // branch above, even though the file is not the current one.
                             updaterIntent.putExtra("com.pelverel.greendaylagu.extra.HANDLED", audioCacheMap.isTracked(fromUri));

                             // Started with startForegroundService, so on Android O and later
                             // AudioCacheUpdater has to call startForeground itself.
                             ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                         }
                     }
                 }



             } else if ("com.pelverel.greendaylagu.FileDownloader.broadcast.PROGRESS".equals(action)) {

                 String fromUri = intent.getStringExtra("com.pelverel.greendaylagu.extra.FROM_URI");

                 if (fromUri != null && fromUri.length() > 0 &&
                     (currentFile || audioCacheMap.isTracked(fromUri))) {

                     // A missing byte count reads as 0.
                     long progressBytes = intent.getLongExtra("com.pelverel.greendaylagu.extra.PROGRESS_BYTES", 0);
                     long totalBytes = intent.getLongExtra("com.pelverel.greendaylagu.extra.TOTAL_BYTES", 0);

                     String subtext = "";
                     String toPath = intent.getStringExtra("com.pelverel.greendaylagu.extra.TO_PATH");
                     if (toPath != null) {
                         // Takes the file name from the path for the notification text. Example:
                         // "/x/y/song.mp3" gives "song.mp3". Backslash is the fallback separator,
                         // and a path with no separator is used whole.
                         int slashPos = toPath.lastIndexOf('/');
                         if (slashPos < 0) {
                             slashPos = toPath.lastIndexOf('\\');
                         }

                         if (slashPos >= 0) {
                             subtext = toPath.substring(slashPos + 1);
                         } else {
                             subtext = toPath;
                         }
                     }

                     Notification notification = getNotificationBuilder()
                             .setContentText(subtext)
                             .setProgress((int)totalBytes, (int)progressBytes, false)
                             .build();
                     // Posting with the startForeground id updates the foreground notification in
                     // place.
                     notificationManager.notify(R.id.audio_download_notification, notification);
                 }

             } else if ("com.pelverel.greendaylagu.FileDownloader.broadcast.CANCELLED".equals(action)) {

                 String fromUri = intent.getStringExtra("com.pelverel.greendaylagu.extra.FROM_URI");

                 if (fromUri != null && fromUri.length() > 0 &&
                     (currentFile || audioCacheMap.isTracked(fromUri))) {

                    // Status is updated for any relevant URI, but the counter drops only for
                    // pending or current downloads, so a result for a download this service did
                    // not count leaves the counter alone.
                    audioCacheMap.setStatus(fromUri, CacheState.CANCELLED);

                     if (currentFile || isPending(fromUri)) { // still collecting this particular URI

                         if (pendingDownloads != null) {
                             pendingDownloads.remove(fromUri);

                             if (pendingDownloads.isEmpty()) {
                                 pendingDownloads = null;
                             }
                         }

                         if (--activeDownloads <= 0) {  // no downloads left
                             activeDownloads = 0;

                             saveIfChanged();

                             stopForeground(true);
                         }
                     }
                 }

             } else if ("com.pelverel.greendaylagu.FileDownloader.broadcast.ERROR".equals(action)) {

                 String fromUri = intent.getStringExtra("com.pelverel.greendaylagu.extra.FROM_URI");

                 if (fromUri != null && fromUri.length() > 0 &&
                     (currentFile || audioCacheMap.isTracked(fromUri))) {

                    audioCacheMap.setStatus(fromUri, CacheState.ERROR);

                     String errorMessage = intent.getStringExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE");

                     // A non-empty message from the downloader is passed on; otherwise a generic
                     // ERROR with an empty FILE is sent.
                     if (errorMessage != null && errorMessage.length() > 0) {
                         broadcastErrorMessage(fromUri, errorMessage);
                     } else {
                         broadcastError();
                     }

                     if (currentFile || isPending(fromUri)) { // still collecting this particular URI

                         if (pendingDownloads != null) {
                             pendingDownloads.remove(fromUri);

                             if (pendingDownloads.isEmpty()) {
                                 pendingDownloads = null;
                             }
                         }

                         // Failed downloads lower the counter in the same way as finished ones, so
                         // a failure does not keep the notification up.
                         if (--activeDownloads <= 0) { // no downloads left
                             activeDownloads = 0;

                             saveIfChanged();

                             stopForeground(true);
                         }
                     }
                 }
             }
        }
    }

    /**
     * Handles AudioCacheSaver SAVED, CANCELLED, ERROR broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelverel.greendaylagu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");

        	    // Only the result for the filename this service is saving is accepted. lastSaveTime
        	    // takes the time the save started, so changes made while it ran stay unsaved.
        	    if (filename != null && filename.equals(savingFilename)) {

        	        // Only a SAVED result makes changes count as saved; CANCELLED and ERROR leave
        	        // lastSaveTime unchanged, so the next saveIfChanged tries again.
        	        lastSaveTime = saveStartTime;

        	        Intent broadcast = new Intent();
        	        broadcast.setAction("com.pelverel.greendaylagu.AudioCache.broadcast.SAVED");
        	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	        broadcast.putExtra("com.pelverel.greendaylagu.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

        	        // Clearing the guard lets a later save of the same filename start.
        	        savingFilename = "";

                    // A waiting pendingFilename starts loading only after the save result arrives,
                    // whichever of SAVED, CANCELLED or ERROR that is, and is cleared once started.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
        	     }

             } else if ("com.pelverel.greendaylagu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");

        	    if (filename != null && filename.equals(savingFilename)) {

        	        // Clears the guard like SAVED, but changes stay unsaved.
        	        broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }

        	    }

             } else if ("com.pelverel.greendaylagu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");

        	    if (filename != null && filename.equals(savingFilename)) {

                    // Sends a generic error; like CANCELLED, the changes stay unsaved.
                    broadcastError();

        	        savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }

        	    }
     	    }
    	}
    }


    /**
     * Handles AudioCacheLoader LOADED, CANCELLED, FILE_NOT_FOUND, ERROR broadcasts
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // MERGE_AND_DELETE marks a load started by mergeCache. Such results are never
                    // compared with loadingFilename, because mergeCache does not set it.
                    if (intent.getBooleanExtra("com.pelverel.greendaylagu.extra.MERGE_AND_DELETE", false)) {


                        boolean merged = false;


                        if (filename != null && filename.length() > 0) {
                            // If the merged file became the current one in the meantime, nothing
                            // is merged or deleted.
                            if (!filename.equals(currentFilename)) {

                                AudioCacheMap map = getCacheMap(filename);
                                // A merge happens only if a map is registered under the merged
                                // filename when LOADED arrives; otherwise the result is dropped
                                // without a broadcast.
                                if (map != null) {

                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusListener;

                                        if (map != audioCacheMap && audioCacheMap != null) {
                                            // The live map's entries are merged into the loaded
                                            // map, and the loaded map becomes the live map.
                                            map.merge(audioCacheMap);
                                        }

                                        audioCacheMap = map;

                                        // Registered under the current filename, so the merged map
                                        // is the one a later save or selectCache finds for that
                                        // name.
                                        putCacheMap(currentFilename, audioCacheMap);
                                    }

                                    // delete the merged cache file
                                    File file = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory. The callback ignores the outcome of the
                                    // deletion.
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {

                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                            }
                                        });

                                        deleteTask.execute(path);
                                    }

                                    // The flag makes mergeCache skip this filename from now on,
                                    // even though its file may still exist if the deletion failed.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0 && audioCaches != null) {
                                        // The merged file's own registry entry is dropped; its
                                        // contents now live under currentFilename.
                                        audioCaches.remove(filename);
                                    }

                                    merged = true;
                                }
                            }
                        }

                        if (merged) {

                            // Stamping the update time makes the merged entries count as unsaved,
                            // so the next saveIfChanged writes them into the current file.
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                        }

                    } else {

                        // A plain load is applied only if its file is still the current one;
                        // results for a file switched away from are dropped. A finished load of
                        // another file (LOAD_CACHE) only frees the guard, so it can be loaded again.
                        if (filename.equals(currentFilename)) {
                            // With merge set, a map the loader registered under this name replaces
                            // the live map and takes in its entries. If the live map itself is the
                            // registered map, only its listeners are reattached.
                            switchCache(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Clearing the guard allows the same file to be loaded again.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");

            	// Only a cancel for the load in flight is reported and clears the guard.
            	if (filename != null && filename.equals(loadingFilename)) {

            	    broadcastCancelled(filename);

                    loadingFilename = "";

            	}

            } else if ("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");

                if (intent.getBooleanExtra("com.pelverel.greendaylagu.extra.MERGE_AND_DELETE", false)) {


                    // A missing merge source is flagged as not found, so mergeCache does not ask
                    // for it again. No broadcast is sent.
                    markNotFound(AudioCacheService.this, filename);

                } else {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";

                    }

                }

            } else if ("com.pelverel.greendaylagu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.greendaylagu.extra.FILENAME");

                // Merge-mode errors are ignored and not flagged, so a later mergeCache call tries
                // that file again.
                if (!intent.getBooleanExtra("com.pelverel.greendaylagu.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";

                    }

                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater SAVED, CANCELLED, ERROR broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelverel.greendaylagu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.greendaylagu.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.pelverel.greendaylagu.extra.PATH");

                    // HANDLED: the downloader receiver already autoplayed and broadcast it.
                    boolean handled = intent.getBooleanExtra("com.pelverel.greendaylagu.extra.HANDLED", false);
                    // Autoplay runs here only if the downloader receiver did not already trigger
                    // it.
                    boolean autoplay = intent.getBooleanExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false);
                    if (autoplay && !handled) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // As in the downloader receiver, whether the download is finished is decided
                    // before the URI leaves the pending set.
                    boolean finished = false;

                    if (isPending(fromUri)) { // item that was causing the download to start
                        finished = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

             	        // repackage the downloaded broadcast
                    if (!handled) {
                        // DOWNLOADED is broadcast only when the downloader receiver has not
                        // already done so.
                        broadcastDownloaded(fromUri, toPath);
                    }

                    if (finished) {
                        if (--activeDownloads <= 0) { // no downloads left
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }

                }

            } else if ("com.pelverel.greendaylagu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.pelverel.greendaylagu.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    // A cancelled update lowers the counter only for a URI this service still
                    // counts as pending.
                    if (isPending(fromUri)) { // still collecting this particular URI

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {  // no downloads left
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

             } else if ("com.pelverel.greendaylagu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.pelverel.greendaylagu.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    // A failed update releases the download slot like a finished one, without a
                    // broadcast.
                    if (isPending(fromUri)) { // still collecting this particular URI

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) { // no downloads left
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    // Sets "notfound_" plus the filename in the service's private preferences, which mergeCache
    // reads. apply writes to memory at once and to disk asynchronously, and empty filenames are
    // ignored.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context != null ? context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE) : null;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
