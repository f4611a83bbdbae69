/*
 * load makes the request, and deliver or fail report how it went. load stores uri so that the
 * error callbacks can name the stream. Every outcome calls onLoaded, after onError when there is
 * one, so the listener always gets a result.
 */
package com.galbenia.app884013;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html on the stream's host.
 * A page that can't be read as a status (ERROR_BAD_PAGE) or an offline station with no data
 * (ERROR_EMPTY) is reported through onError with the stream uri, as is a failed connection
 * (ERROR_CONNECTION); the dialog then gets the empty result.
 */
class StreamInfoTask extends CacheTaskRunner<String, LoadedResult> {
	static final int ERROR_BAD_PAGE = -1;
	static final int ERROR_CONNECTION = -2;
	static final int ERROR_EMPTY = -3;

	private final DownloadCallbacks.DownloadListener listener;
	private String uri;

	StreamInfoTask(DownloadCallbacks.DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	LoadedResult load(String streamUri) throws IOException {
		uri = streamUri;

		HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUri), "/7.html").openConnection();

		// Connecting and reading get 15 seconds each, so a silent server fails with an IOException
		// instead of hanging.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// Status pages answer only clients that do not look like a stream player.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");

		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;

			// The size is checked after each read, so once 16384 or more bytes are held nothing
			// more is kept; the page holds at most 16383 + 1024 = 17407 bytes.
			while ((count = in.read(buffer)) != -1 && page.size() < 16384) {
				page.write(buffer, 0, count);
			}

			LoadedResult result = LoadedResult.parse(page.toString("UTF-8"));

			// A page that parse cannot read becomes LoadedResult.empty(), which deliver reports as
			// ERROR_BAD_PAGE.
			return (result != null ? result : LoadedResult.empty());
		} finally {
			connection.disconnect();
		}
	}

	@Override
	void deliver(LoadedResult result) {
		// The result is compared by identity with the value load returns for an unreadable page.
		if (result == LoadedResult.empty()) {
			listener.onError(uri, ERROR_BAD_PAGE);
		} else if (result.serverStatus == 0 && result.getSongTitle().length() == 0) {
			listener.onError(uri, ERROR_EMPTY);
		}

		listener.onLoaded(result);
	}

	@Override
	void fail(IOException e) {
		e.printStackTrace();
		listener.onError(uri, ERROR_CONNECTION);
		listener.onLoaded(LoadedResult.empty());
	}
}
