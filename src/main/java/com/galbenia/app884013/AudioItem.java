/*
 * Carries one track between screens and services as a Parcelable. The constructor sets uri, title,
 * description and type; artist, album and year are filled in later but still travel in the parcel.
 * matches and areSame decide identity, and isRemote, isAsset and isCacheable classify the uri by
 * its form.
 */
package com.galbenia.app884013;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (a uri relative to the playlist folder in the assets),
 * a remote file, a live stream, or a remote playlist that expands into tracks.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track types named in the AudioNNN_track_types arrays: "audio", "stream" and "playlist".
	 */
	public enum Type {
		AUDIO, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Type parse(String name) {
			// Names are trimmed and upper-cased, so " Stream " gives STREAM; an unknown name
			// throws IllegalArgumentException from valueOf.
			return (name != null && name.trim().length() > 0 ? valueOf(name.trim().toUpperCase()) : AUDIO);
		}
	}

	/**
	 * Its null uri makes matches false against every item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A sentinel that matches no item.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Identity comes first, so two nulls, or EMPTY with itself, count as the same even though
	 * matches would reject them.
	 */
	static boolean areSame(AudioItem a, AudioItem b) {
		return (a == b || (a != null && a.matches(b)));
	}

	/**
	 * Description, artist, album and year are ignored; the same uri listed under two titles counts
	 * as two tracks.
	 */
	boolean matches(AudioItem other) {
		return (other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& (title == null ? other.title == null : title.equals(other.title)));
	}

	boolean isRemote() {
		return (uri != null && (uri.startsWith("http://") || uri.startsWith("https://")));
	}

	boolean isAsset() {
		return (uri != null && !uri.contains("://") && !uri.startsWith("/"));
	}

	/**
	 * Remote files can be downloaded into the cache; live streams and assets cannot.
	 */
	boolean isCacheable() {
		return (isRemote() && type == Type.AUDIO);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);

			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());

			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
