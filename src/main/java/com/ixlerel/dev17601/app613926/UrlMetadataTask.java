/*
 * Reads a remote file's tags with MediaMetadataRetriever in doInBackground and passes the result,
 * or null, to the listener in onPostExecute.
 */
package com.ixlerel.dev17601.app613926;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file given by its URL.
 */
class UrlMetadataTask extends MetadataTask<String, TrackMetadata> {

	final TrackInfoListener listener;

	UrlMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		listener.onTrackInfo(result);
	}
}
