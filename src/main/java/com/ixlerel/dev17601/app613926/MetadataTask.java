/*
 * Gives the track-info lookups a common base type plus two static helpers around
 * MediaMetadataRetriever. readTags pulls four text tags into a TrackMetadata or returns null when
 * none is present. release frees the retriever without letting its exception escape. Concrete
 * subclasses supply doInBackground and choose the parameter and result types.
 */
package com.ixlerel.dev17601.app613926;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: a background task taking P and delivering R on the main thread.
 * The screens keep the running lookup in one field of this type so they can cancel it.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set.
	 * Returns null when the source carries none of these tags.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// The year falls back to the date tag when the year tag is missing or blank; the date's
		// trimmed text is used whole, not cut down to a year.
		if (metadata.year.length() == 0) {
			metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		// Each tag is at worst "", so the joined text is empty only when all four are empty; a
		// file with only an album tag still yields a TrackMetadata with empty title, artist and
		// year.
		if ((metadata.title + metadata.artist + metadata.album + metadata.year).length() == 0) {
			return null;
		}
		return metadata;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// release() declares IOException from API 29; nothing is left to free either way
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Missing tags become "" instead of null, so readTags can call length() and concatenate
		// without null checks.
		return value != null ? value.trim() : "";
	}
}
