/*
 * Handles one job per intent on the IntentService worker thread. It chooses the public folder for
 * the sound type, copies the track's bytes there, registers the file in the media store with the
 * matching IS_* flag, and then makes the new media URI the system default for that type. Any
 * IOException or RuntimeException along the way, including one from a missing item or a refused
 * insert, becomes the error broadcast. Callers therefore only need to listen for the two actions.
 */
package com.pelverel.greendaylagu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM (a bundled track from the AUDIO_FOLDER assets folder, any other over HTTP) to
 * the shared folder of RINGTONE_TYPE, adds it to the media store and makes it that type's default
 * sound. Ends with a RINGTONE_SET (RINGTONE_TYPE, RINGTONE_URI) or ERROR (ERROR_MESSAGE) local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.pelverel.greendaylagu.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing extra means ringtone. Any value other than TYPE_ALARM or TYPE_NOTIFICATION
		// also lands in the Ringtones folder below.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			// The result of mkdirs is ignored, since it is false for a folder that already exists.
			// A folder that could not be made shows up later as the copy's IOException.
			dir.mkdirs();
			// The file takes the URI's last path segment as its name, so "a/song.mp3" gives
			// song.mp3. Copying the same track again overwrites that file.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// copy closes both streams even when the transfer fails.
			copy(open(item, folder), file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The app's tracks are MP3s.
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			// For the three known types exactly one of these flags is true, matching the folder
			// chosen above.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null when the provider refuses the row. Throwing here sends that case
			// to the same error broadcast.
			if (uri == null) {
				throw new IOException("The media store did not take " + file);
			}
			// Runs only after the row exists, so the default is set to a URI that the store has
			// just returned.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent done = new Intent(ACTION_RINGTONE_SET);
			// Receivers must add CATEGORY_DEFAULT to their filters as well, or this intent won't
			// match them.
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra(EXTRA_RINGTONE_TYPE, type);
			done.putExtra(EXTRA_RINGTONE_URI, uri);
			LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		} catch (IOException | RuntimeException e) {
			Intent error = new Intent(ACTION_ERROR);
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra(EXTRA_RINGTONE_TYPE, type);
			error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		}
	}

	/**
	 * A bundled track from the assets (under folder unless it is empty), any other from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "tracks" and uri "a.mp3" the asset path is tracks/a.mp3. A null or empty
			// folder uses the uri alone.
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		// A non-asset URI that is not a valid URL throws MalformedURLException, which is an
		// IOException.
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies until read returns -1 at end of stream. The buffer is never empty, so
				// read never returns 0 here.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Output closes first, and the outer finally still closes the input if that close
				// throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
