/*
 * Passed between screens and AudioService as a Parcelable. A track's identity is the pair of type
 * and uri. Title and description are fixed at construction, while artist, album and year stay null
 * until someone sets them.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri is a file name under the playlist's asset folder (ASSET), or
 * the http address of a file (REMOTE) or of a live stream (STREAM).
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public final Type type;
    public final String uri;
    public final String title;
    public final String description;
    /**
     * The constructor does not set these; they are null unless assigned and are carried through
     * the parcel.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** An item that stands for no track: it is the same as no playlist's item. */
    public static AudioItem empty() {
        return new AudioItem(Type.ASSET, "", "", "");
    }

    /** Whether a and b are the same track; two nulls are. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, null) is true; areSame(null, x) and areSame(x, null) are false for any
        // non-null x.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Title and description are ignored, and TextUtils.equals treats two null uris as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type == Type.REMOTE;
    }

    /** A remote file can be kept for offline use; assets are bundled and streams never end. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR; the type travels as its enum name.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take type, uri, title and
            // description in the order they were written. An unknown or null type name makes
            // valueOf throw.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
