/*
 * Plain parcelable record passed between playlist code and playback. Identity rests on uri and
 * title, and whether a track is remote is judged from the uri.
 */
package com.ixlerel.dev17601.app613926;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is the bare file name inside the playlist's audio
 * folder; a remote or stream track's uri is its http(s) URL. artist, album and year are filled in
 * when the track's tags are read.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        /**
         * Ordinals are written into parcels, so the order of the constants is what readers decode.
         */
        ASSET, REMOTE, STREAM, PODCAST;

        /**
         * Parses a `*_track_types` entry. An unknown name is REMOTE for an http(s) uri, else ASSET.
         */
        public static TrackType fromName(String name, String uri) {
            // Example: " Stream " gives STREAM; "video" with an https uri gives REMOTE; null with
            // "song.mp3" gives ASSET.
            if (name != null) {
                String n = name.trim();
                for (TrackType t : values()) {
                    if (t.name().equalsIgnoreCase(n)) return t;
                }
            }
            return isHttp(uri) ? REMOTE : ASSET;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance with public mutable fields: empty() returns it to every caller, so
     * changing it changes it for all.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a single null does not.
        if (a == null || b == null) return a == b;
        return a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Description, tags and track type are ignored; TextUtils.equals treats two null values as
        // equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Judged from the uri alone, so it can disagree with trackType, for instance for an ASSET
        // entry whose uri starts with https.
        return isHttp(uri);
    }

    private static boolean isHttp(String s) {
        if (s == null) return false;
        // Locale.US keeps case-folding independent of the device language.
        String l = s.trim().toLowerCase(Locale.US);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    // == Parcelable == //

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Read in the exact order writeToParcel writes; an ordinal outside values() throws.
        trackType = TrackType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null trackType throws NullPointerException here.
        dest.writeInt(trackType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
