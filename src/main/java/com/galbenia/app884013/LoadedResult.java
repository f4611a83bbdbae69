/*
 * Parses a server's plain-text status page into listener counts, status, bitrate and song title;
 * parse returns a new instance, and the shared EMPTY instance marks absence.
 */
package com.galbenia.app884013;

/**
 * A live station's status as its server reports it.
 */
class LoadedResult {
	private static final LoadedResult EMPTY = new LoadedResult();

	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String songTitle = "";

	/**
	 * The result that stands for "no status"; compared by reference.
	 */
	static LoadedResult empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page of the form CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
	 * (inside html and body tags); the song title may itself hold commas. Null when the page is
	 * not of that form.
	 */
	static LoadedResult parse(String page) {
		// Strips every tag first, so "<html><body>3,1,5,100,2,128,Song</body></html>" becomes the
		// bare comma line.
		String text = page.replaceAll("<[^>]*>", "").trim();
		// A limit of 7 keeps commas inside the title: "3,1,5,100,2,128,A, B" gives the title "A,
		// B".
		String[] fields = text.split(",", 7);

		// Six numeric fields are enough; without a seventh field, the title stays empty.
		if (fields.length < 6) {
			return null;
		}

		try {
			LoadedResult result = new LoadedResult();

			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.serverStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.songTitle = (fields.length > 6 ? fields[6].trim() : "");

			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	String getSongTitle() {
		return songTitle;
	}
}
