/*
 * Plain mutable holder of four text tags, passed to TrackInfoListener.
 */
package com.ixlerel.dev17601.app613926;

/**
 * Tags read from an audio file; a tag the file lacks is an empty string.
 */
class TrackMetadata {
	String title;
	String artist;
	String album;
	String year;
}
