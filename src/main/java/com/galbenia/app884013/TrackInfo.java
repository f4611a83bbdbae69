package com.galbenia.app884013;

import java.io.UnsupportedEncodingException;

/**
 * The tags of an audio file.
 */
class TrackInfo {
	static final int ID3V1_SIZE = 128;

	String title;
	String artist;
	String album;
	String year;

	/**
	 * Reads an ID3v1 tag, the last 128 bytes of the file: "TAG", then title, artist and album of
	 * 30 bytes each and the year of 4. Null when the bytes hold no tag.
	 */
	static TrackInfo fromId3v1(byte[] tag) {
		if (tag == null || tag.length != ID3V1_SIZE || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return null;
		}

		TrackInfo info = new TrackInfo();

		info.title = field(tag, 3, 30);
		info.artist = field(tag, 33, 30);
		info.album = field(tag, 63, 30);
		info.year = field(tag, 93, 4);

		return info;
	}

	private static String field(byte[] tag, int offset, int length) {
		int end = offset;

		while (end < offset + length && tag[end] != 0) {
			end++;
		}

		try {
			return new String(tag, offset, end - offset, "ISO-8859-1").trim();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
