/*
 * Background task that reads an asset's tags off the main thread and hands the result, or null on
 * failure, to listener.
 */
package com.ixlerel.dev17601.app613926;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened with AssetManager.openFd; the descriptor is closed here.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {

	final TrackInfoListener listener;

	AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor fd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to the asset's own region of the descriptor's
			// file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and failure alike, so the retriever is released and the descriptor
			// closed on every path.
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// the tags are read; a failed close loses nothing
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		listener.onTrackInfo(result);
	}
}
