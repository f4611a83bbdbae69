package com.galbenia.app884013;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tags of an asset audio file. A file that can't be read runs the failure task.
 */
class FileTask extends CacheTaskRunner<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;
	private final Runnable failure;

	FileTask(TrackInfoCallback callback, Runnable failure) {
		this.callback = callback;
		this.failure = failure;
	}

	@Override
	TrackInfo load(AssetFileDescriptor afd) throws IOException {
		FileInputStream in = afd.createInputStream();

		try {
			byte[] tag = new byte[TrackInfo.ID3V1_SIZE];
			long length = afd.getLength();

			if (length < tag.length) {
				return null;
			}

			// The stream starts at the file's offset inside the asset package.
			if (in.skip(length - tag.length) != length - tag.length) {
				throw new IOException("Unable to read " + afd);
			}

			int read = 0;

			while (read < tag.length) {
				int count = in.read(tag, read, tag.length - read);

				if (count == -1) {
					throw new IOException("Unexpected end of " + afd);
				}

				read += count;
			}

			return TrackInfo.fromId3v1(tag);
		} finally {
			in.close();
		}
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
