package com.ixlerel.dev17601.app613926;

/**
 * Receives the result of an AssetMetadataTask or UrlMetadataTask on the main thread.
 */
interface TrackInfoListener {
	/** @param metadata the track's tags, or null when it has none or could not be read */
	void onTrackInfo(TrackMetadata metadata);
}
