/*
 * Holds one snapshot of a live stream's status: parse builds a new instance from the page text,
 * while empty() always returns one shared default instance that callers test by identity.
 */
package com.ixlerel.dev17601.app613926;

/**
 * Status of a Shoutcast live stream, as its 7.html page reports it:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
final class StreamInfo {

	/**
	 * Counts stay 0 and songTitle stays empty; the fields are package-visible, so a write to this
	 * instance changes the shared marker for every caller.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	int currentListeners;
	/** 1 when the source is online, 0 when it is off the air. */
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/** The shared marker for "no stream info"; the screens compare against it by reference. */
	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses the text of the status page. The song title is everything after the sixth comma, so
	 * it may hold commas itself.
	 *
	 * @throws IllegalArgumentException when the text is not six integers followed by a title
	 */
	static StreamInfo parse(String text) {
		// Limit 7 keeps later commas in the title: "1,1,2,3,4,5,A, B" gives the title "A, B";
		// empty text yields one field and is rejected.
		String[] fields = text.trim().split(",", 7);
		if (fields.length != 7) {
			throw new IllegalArgumentException("Expected 7 fields, found " + fields.length);
		}
		StreamInfo info = new StreamInfo();
		// NumberFormatException is an IllegalArgumentException, so a non-numeric count is reported
		// the same way as a missing field.
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.status = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.songTitle = fields[6].trim();
		return info;
	}
}
