/*
 * Downloads files for the cache on the IntentService worker thread, one request after another, and
 * reports through local broadcasts. Each request streams into a .part file, sends DOWNLOADING and
 * then throttled PROGRESS broadcasts, and on success renames the part file to TO_PATH.
 * Cancellation is shared between threads: onStartCommand records a CANCEL on the calling thread at
 * once, and the worker checks cancelTimes before the request, after each chunk and after the copy.
 */
package com.pelverel.greendaylagu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Each request ends with exactly
 * one DOWNLOADED (all request extras echoed), CANCELLED or ERROR local broadcast.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.pelverel.greendaylagu.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.pelverel.greendaylagu.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelverel.greendaylagu.extra.";

    // URI -> time of its latest CANCEL; requests made at or before that time are cancelled.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests run in turn, so a CANCEL is noted here: queued, it would come after the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel time is Long.MAX_VALUE, so every request for that
            // URI, earlier or later, counts as cancelled; with 1000, requests stamped 900 or 1000
            // are cancelled and one stamped 1100 is not.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // Both actions still go to the queue; onHandleIntent drops CANCEL there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        File toFile = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The download goes to a part file, so no partial file is ever at TO_PATH.
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while it waited in the queue ends with CANCELLED before any
            // connection is opened.
            if (isCancelled(intent)) {
                send(intent, "CANCELLED");
                return;
            }
            send(intent, "DOWNLOADING");

            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any 2xx code passes: 206 / 100 is 2 and 404 / 100 is 4; a -1 code from a malformed
            // reply fails too.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }

            // An unknown length (-1) is sent as 0 TOTAL_BYTES.
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            // Starting at 0 makes the first chunk send PROGRESS at once.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(intent)) {
                        // A cancel stops the copy; the check after the streams close then deletes
                        // the part file.
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // At most two PROGRESS broadcasts a second: each one re-posts the notification.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (isCancelled(intent)) {
                partFile.delete();
                send(intent, "CANCELLED");
                return;
            }

            // Any older file at TO_PATH goes first; if the rename still fails, the catch deletes
            // the part file and sends ERROR.
            toFile.delete();
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }

            Intent downloaded = broadcast(intent, "DOWNLOADED");
            // All request extras are copied over, so receivers get back whatever they put in the
            // request.
            downloaded.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP reads as 0 and is cancelled by any cancel of its URI.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    // A result carries the request's URI, path and cache filename.
    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
    }

    private void sendError(Intent request, String message) {
        Intent error = broadcast(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
