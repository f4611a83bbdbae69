/*
 * Subclasses supply load for their kind of input. This class passes the loaded TrackInfo to the
 * callback, which may get null when the file has no tag, and passes an IOException to the failure
 * runnable.
 */
package com.galbenia.app884013;

import java.io.IOException;

/**
 * A task that reads an audio file's tags: they go to the callback, and a file that can't be read
 * runs the failure task.
 */
abstract class TagTask<Params> extends CacheTaskRunner<Params, TrackInfo> {
	private final TrackInfoCallback callback;
	private final Runnable failure;

	TagTask(TrackInfoCallback callback, Runnable failure) {
		this.callback = callback;
		this.failure = failure;
	}

	@Override
	void deliver(TrackInfo info) {
		callback.onTrackInfoLoaded(info);
	}

	@Override
	void fail(IOException e) {
		e.printStackTrace();
		failure.run();
	}
}
