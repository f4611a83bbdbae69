/*
 * Subclasses supply load, which runs on the worker thread, and deliver or fail, which run on the
 * main thread afterwards; an IOException caught in the background is kept in a field, and
 * onPostExecute uses it to choose fail over deliver.
 */
package com.galbenia.app884013;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info task: loads one result off the main thread, then hands it, or the failure, to
 * the task's listener on the main thread. A cancelled task reports nothing.
 */
abstract class CacheTaskRunner<Params, Result> extends AsyncTask<Params, Void, Result> {
	private IOException failure;

	abstract Result load(Params param) throws IOException;

	abstract void deliver(Result result);

	abstract void fail(IOException e);

	@SafeVarargs
	@Override
	protected final Result doInBackground(Params... params) {
		try {
			// Only the first parameter is read.
			return load(params[0]);
		} catch (IOException e) {
			failure = e;

			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		if (failure != null) {
			fail(failure);
		} else {
			deliver(result);
		}
	}
}
