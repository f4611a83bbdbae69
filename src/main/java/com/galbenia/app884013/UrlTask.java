/*
 * load sends a suffix range request, accepts 200 or 206, and passes the body's last 128 bytes to
 * TrackInfo.fromId3v1. TagTask hands the result to the callback and sends any IOException to the
 * failure runnable.
 */
package com.galbenia.app884013;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file, asking the server for the file's last bytes only.
 */
class UrlTask extends TagTask<String> {

	UrlTask(TrackInfoCallback callback, Runnable failure) {
		super(callback, failure);
	}

	@Override
	TrackInfo load(String uri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();

		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// "bytes=-128" is an HTTP suffix range, asking for the file's final 128 bytes.
		connection.setRequestProperty("Range", "bytes=-" + TrackInfo.ID3V1_SIZE);

		try {
			int code = connection.getResponseCode();

			// 206 answers the range request, while 200 means the server sent the whole file.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " for " + uri);
			}

			// A server that ignores the range sends the whole file; its last bytes are kept.
			InputStream in = connection.getInputStream();
			byte[] tail = new byte[TrackInfo.ID3V1_SIZE];
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;

			// Each read shifts tail left by the new count and appends the new bytes. A read of 50
			// moves bytes 50..127 to 0..77 and puts the 50 new bytes at 78..127, while a read of
			// 8192 replaces tail with its last 128 bytes.
			while ((count = in.read(buffer)) != -1) {
				int keep = Math.min(count, tail.length);

				System.arraycopy(tail, keep, tail, 0, tail.length - keep);
				System.arraycopy(buffer, count - keep, tail, tail.length - keep, keep);
				total += count;
			}

			// With fewer than 128 bytes in all, part of tail is still zeros, so that case is
			// treated as no tag.
			return (total >= tail.length ? TrackInfo.fromId3v1(tail) : null);
		} finally {
			connection.disconnect();
		}
	}
}
