/*
 * Holds the title, artist, album, year and genre that fromId3v1 reads from an ID3v1 tag's fixed
 * layout; every field is null on an instance made any other way.
 */
package com.galbenia.app884013;

import java.io.UnsupportedEncodingException;

/**
 * The tags of an audio file.
 */
class TrackInfo {
	/**
	 * This is the tag size, and also the number of trailing bytes UrlTask keeps from a download.
	 */
	static final int ID3V1_SIZE = 128;

	/**
	 * The genres of the ID3v1 genre byte, by number.
	 */
	private static final String[] GENRES = {
			"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
			"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
			"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop",
			"Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
			"Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
			"Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial",
			"Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
			"Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave",
			"Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical",
			"Rock & Roll", "Hard Rock"
	};

	String title;
	String artist;
	String album;
	String year;
	/**
	 * The name of the tag's genre number; empty when the number names no genre (255 is none).
	 */
	String genre;

	/**
	 * Reads an ID3v1 tag, the last 128 bytes of the file: "TAG", then title, artist and album of
	 * 30 bytes each, the year of 4, a comment of 30 and the genre number in the last byte. Null when
	 * the bytes hold no tag.
	 */
	static TrackInfo fromId3v1(byte[] tag) {
		// The bytes must number exactly 128 and start with "TAG"; anything else, including null,
		// gives null rather than an exception.
		if (tag == null || tag.length != ID3V1_SIZE || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return null;
		}

		TrackInfo info = new TrackInfo();

		// The offsets follow the layout: 3 + 30 = 33, 33 + 30 = 63, 63 + 30 = 93, and the comment
		// bytes from 97 are not read.
		info.title = field(tag, 3, 30);
		info.artist = field(tag, 33, 30);
		info.album = field(tag, 63, 30);
		info.year = field(tag, 93, 4);
		// Masking with 0xff turns the signed byte into a value from 0 to 255, so byte -1 becomes
		// 255, which lies past the table's end and gives "".
		int genre = tag[127] & 0xff;
		info.genre = (genre < GENRES.length ? GENRES[genre] : "");

		return info;
	}

	/**
	 * Reads at most length bytes from offset and stops at the first zero byte, decoding as
	 * ISO-8859-1 and trimming spaces, so "Jazz" followed by zero padding gives "Jazz".
	 */
	private static String field(byte[] tag, int offset, int length) {
		int end = offset;

		while (end < offset + length && tag[end] != 0) {
			end++;
		}

		try {
			return new String(tag, offset, end - offset, "ISO-8859-1").trim();
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support ISO-8859-1, so this is not expected to be thrown.
			throw new IllegalStateException(e);
		}
	}
}
