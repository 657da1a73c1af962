package com.pelverel.greendaylagu;

import android.os.AsyncTask;

/**
 * A background look-up of a track's info; the screens keep the running one to cancel it. Each
 * task reports from doInBackground, so its listener posts to the main thread itself.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
}
