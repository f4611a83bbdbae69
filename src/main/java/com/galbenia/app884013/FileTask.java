/*
 * Reads the fixed-size tag block at the end of an asset file by skipping to it, then parses it; a
 * file shorter than the block yields null rather than an error.
 */
package com.galbenia.app884013;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tags of an asset audio file.
 */
class FileTask extends TagTask<AssetFileDescriptor> {

	FileTask(TrackInfoCallback callback, Runnable failure) {
		super(callback, failure);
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

			// read may return fewer bytes than asked for, so this loops until the block is full;
			// reaching end of stream first is an error.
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
}
