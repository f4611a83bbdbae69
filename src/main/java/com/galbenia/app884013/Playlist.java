/*
 * Keeps tracks in insertion order, plus an order list of item indices that next and previous walk;
 * shuffling permutes only that list, and currentIndex stays an item index. The synchronized
 * methods share the instance monitor, and PlaylistLoader.write takes the same lock to copy items,
 * order and currentIndex together. PlaylistExpander builds a Playlist from parallel resource
 * arrays, fetching an M3U list over HTTP for each playlist entry. PlaylistLoader saves a playlist
 * as JSON and restores it in two calls, open then read.
 */
package com.galbenia.app884013;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, its repeat and shuffle modes, and the playback state
 * last seen for it. Items keep the order they are listed in; shuffling changes only the order
 * in which next and previous walk them.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * MANUAL is a next or previous request; COMPLETED is the end of a track, where the repeat mode
	 * decides.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public enum SaveMode {
		AUTOMATIC
	}

	String id;
	String title;
	/**
	 * Asset folder of the tracks whose uri is relative.
	 */
	String folder;
	/**
	 * These four strings are not interpreted here: the expander copies them in, and the loader
	 * saves and restores them unchanged.
	 */
	String metadata;
	String options;
	String attributes;
	String extras;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Not saved by PlaylistLoader, so a restored playlist starts in Stopped.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * The play order holds each item index once; add appends the new index, so an unshuffled list
	 * of three has order [0, 1, 2].
	 */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means there is no current track.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	static boolean isDebugEnabled() {
		return android.os.Debug.isDebuggerConnected();
	}

	/**
	 * True when any entry is a remote playlist that has to be expanded into its tracks.
	 */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);

		// The arrays are parallel; extra entries in the longer one are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}

		return false;
	}

	synchronized void add(AudioItem item) {
		// items.size() is the index the item is about to get; under shuffle, the new track joins
		// the end of the play order.
		order.add(items.size());
		items.add(item);
	}

	synchronized int size() {
		return items.size();
	}

	synchronized boolean isValidIndex(int index) {
		return (index >= 0 && index < items.size());
	}

	/**
	 * Null for an index outside the list.
	 */
	synchronized AudioItem getItem(int index) {
		return (isValidIndex(index) ? items.get(index) : null);
	}

	synchronized String getUri(int index) {
		AudioItem item = getItem(index);

		return (item != null ? item.uri : null);
	}

	synchronized int getCurrentIndex() {
		return currentIndex;
	}

	synchronized void setCurrentIndex(int index) {
		// On a three-track list, 5 is stored as -1.
		currentIndex = (isValidIndex(index) ? index : -1);
	}

	synchronized boolean isCurrentIndex(int index) {
		return (index != -1 && index == currentIndex);
	}

	synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}

		return -1;
	}

	synchronized int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Steps back in play order, wrapping from the first track to the last.
	 */
	synchronized void previous() {
		if (!items.isEmpty()) {
			// Without a current track, indexOf gives -1, which wraps like position 0. With order
			// [2, 0, 1] and current 2, the step goes to the last entry, item 1.
			int position = order.indexOf(currentIndex);

			currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
		}
	}

	/**
	 * Steps forward in play order. A manual step wraps at the end; at the end of a track, repeat
	 * one stays on the track, repeat all wraps, and repeat off stops: false means there is no next
	 * track.
	 */
	synchronized boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}

		// Keeps currentIndex and returns true so the caller replays the track; with no current
		// track, it takes a normal step.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}

		int position = order.indexOf(currentIndex) + 1;

		// Order [0, 1, 2] with current 2 gives position 3. A manual step or repeat all wraps to
		// item 0; repeat off at completion returns false, with current still 2.
		if (position >= order.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}

			position = 0;
		}

		currentIndex = order.get(position);

		return true;
	}

	/**
	 * New random play order, starting with the current track.
	 */
	synchronized void shuffle() {
		// Putting the current track first lets the following next calls reach every other track
		// once before wrapping; with no current track, the whole order is random.
		Collections.shuffle(order);

		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	boolean isSameAs(Playlist other) {
		// Distinct instances with equal ids count as the same; a null id matches nothing.
		return (other != null && id != null && id.equals(other.id));
	}

	boolean isIdentical(Object other) {
		return this == other;
	}

	synchronized boolean hasSameOrder(Playlist other) {
		return (other != null && order.equals(other.order));
	}

	/**
	 * Builds a playlist from the four parallel track arrays. An entry of type playlist is
	 * expanded by build() into the tracks its remote list names, so building with such entries
	 * must run off the main thread; cancel() stops it between entries and between lines.
	 */
	public static class PlaylistExpander {
		private enum State {
			IDLE, RUNNING, DONE, CANCELLED
		}

		String pathPrefix;
		SaveMode saveMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String playlistId;
		String title;
		String metadata;
		String options;
		String attributes;
		String extras;

		private final List<AudioItem> entries = new ArrayList<AudioItem>();
		/**
		 * Volatile, so a cancel() from another thread is seen by the building thread at its next
		 * check; build moves the state from IDLE to RUNNING, then to DONE.
		 */
		private volatile State state = State.IDLE;

		/**
		 * Keeps nothing from the context; id and title stay null.
		 */
		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();

			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// files sets the number of entries; a title, description or type missing at an index
			// is passed as null.
			for (int i = 0; i < files.length; i++) {
				entries.add(new AudioItem(files[i], (i < titles.length ? titles[i] : null),
						(i < descriptions.length ? descriptions[i] : null),
						AudioItem.Type.parse(i < types.length ? types[i] : null)));
			}

			return this;
		}

		/**
		 * Null when cancelled or when a remote list could not be read.
		 */
		Playlist build() {
			state = State.RUNNING;

			Playlist playlist = new Playlist(playlistId, title);

			playlist.folder = pathPrefix;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.metadata = metadata;
			playlist.options = options;
			playlist.attributes = attributes;
			playlist.extras = extras;

			try {
				for (AudioItem entry : entries) {
					// Checked before each entry; an expansion that is already running also stops
					// at its next line.
					if (isCancelled()) {
						return null;
					}

					if (entry.type == AudioItem.Type.PLAYLIST) {
						expand(entry, playlist);
					} else {
						playlist.add(entry);
					}
				}
			} catch (IOException e) {
				// One unreadable remote list discards the whole build rather than skipping that
				// entry.
				e.printStackTrace();
				state = State.DONE;

				return null;
			}

			// Catches a cancel that ended the last expansion early, so no partial playlist is
			// returned.
			if (isCancelled()) {
				return null;
			}

			state = State.DONE;

			// Shuffled once all tracks, expanded ones included, are in; with no current track yet,
			// the whole order is random.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

			return playlist;
		}

		/**
		 * Reads an M3U list: each "#EXTINF:seconds,title" line names the title of the uri that
		 * follows it, a length of -1 marks a live stream, and the entry's description goes with
		 * every track.
		 */
		private void expand(AudioItem entry, Playlist playlist) throws IOException {
			// Only http and https lists can be expanded; another scheme fails this cast with
			// ClassCastException.
			HttpURLConnection connection = (HttpURLConnection)new URL(entry.uri).openConnection();

			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String trackTitle = null;
				boolean live = false;
				String line;

				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();

					if (line.startsWith("#EXTINF:")) {
						// "#EXTINF:215,Artist - Song" gives "Artist - Song". With no comma,
						// indexOf returns -1, and the whole line becomes the title.
						trackTitle = line.substring(line.indexOf(',') + 1).trim();
						live = line.startsWith("#EXTINF:-1,");
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Relative lines resolve against the list's own URL: "a.mp3" in
						// .../dir/list.m3u becomes .../dir/a.mp3.
						String uri = new URL(new URL(entry.uri), line).toString();

						playlist.add(new AudioItem(uri, (trackTitle != null ? trackTitle : uri), entry.description,
								(live ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO)));
						// Reset so a title or live flag never carries over to a later uri.
						trackTitle = null;
						live = false;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isStarted() {
			return state != State.IDLE;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		void cancel() {
			state = State.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to, or reads one from, a JSON file in the app's files folder, together
	 * with the time it was written.
	 */
	public static class PlaylistLoader {
		enum LoadState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * No method here sets CANCELLED; it is only read through isCancelled.
		 */
		volatile LoadState state = LoadState.IDLE;
		/**
		 * Filled by open from the file; write saves the current time but leaves this field
		 * unchanged.
		 */
		long timestamp;
		private final Playlist playlist;
		/**
		 * Parsed by open; read requires a successful open first.
		 */
		private JSONObject json;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		void open(Context context, String filename) throws IOException {
			state = LoadState.LOADING;

			InputStream in = context.openFileInput(filename);

			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}

				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoadState.FAILED;
				// Only a JSON error sets FAILED here; a read error from the stream leaves the
				// state at LOADING.
				throw new IOException("Unreadable playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		Playlist read(Context context) throws IOException {
			try {
				// An absent id, title or one of the four string fields comes back as null; items,
				// order, the modes and currentIndex are required, and an unknown mode name throws
				// IllegalArgumentException, caught below.
				Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
				JSONArray items = json.getJSONArray("items");
				JSONArray order = json.getJSONArray("order");

				result.folder = json.optString("folder", null);
				result.metadata = json.optString("metadata", null);
				result.options = json.optString("options", null);
				result.attributes = json.optString("attributes", null);
				result.extras = json.optString("extras", null);
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
							item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));

					audioItem.artist = item.optString("artist", null);
					audioItem.album = item.optString("album", null);
					audioItem.year = item.optString("year", null);
					// The lists are filled directly, bypassing add, so the saved play order is
					// kept as written.
					result.items.add(audioItem);
				}

				for (int i = 0; i < order.length(); i++) {
					result.order.add(order.getInt(i));
				}

				// Checked against the restored items, so an out-of-range saved value becomes -1.
				result.setCurrentIndex(json.getInt("currentIndex"));

				// A cancelled load still returns the playlist but keeps the CANCELLED state.
				if (!isCancelled()) {
					state = LoadState.DONE;
				}

				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist", e);
			}
		}

		void write(Context context, String filename) throws IOException {
			state = LoadState.SAVING;

			try {
				JSONObject out = new JSONObject();
				JSONArray items = new JSONArray();

				synchronized (playlist) {
					for (AudioItem item : playlist.items) {
						items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
								.put("description", item.description).put("type", item.type.name())
								.put("artist", item.artist).put("album", item.album).put("year", item.year));
					}

					// org.json's put with a null value removes the key, so null fields are absent
					// from the file and read back as null.
					out.put("timestamp", System.currentTimeMillis()).put("id", playlist.id).put("title", playlist.title)
							.put("folder", playlist.folder).put("metadata", playlist.metadata)
							.put("options", playlist.options).put("attributes", playlist.attributes)
							.put("extras", playlist.extras).put("repeatMode", playlist.repeatMode.name())
							.put("shuffleMode", playlist.shuffleMode.name()).put("items", items)
							.put("order", new JSONArray(playlist.order)).put("currentIndex", playlist.currentIndex);
				}

				// The JSON is complete before the file is opened, so a JSON error leaves an
				// earlier file untouched; MODE_PRIVATE replaces that file's content.
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);

				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}

				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to write playlist " + filename, e);
			}
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		boolean isLoading() {
			return state == LoadState.LOADING;
		}

		boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}
}
