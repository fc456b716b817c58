package com.dalnolix.marshmellonewsongs;

import android.os.AsyncTask;

/**
 * Common base of the track info fetches, so the screen can keep and cancel whichever one is
 * running through a single field. Results reach the listeners only when not cancelled.
 */
public abstract class FetchTask<P, R> extends AsyncTask<P, Void, R> {
}
