package com.mivorio.dev453956.app910069;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. What uri holds depends on type: an http(s) URL for REMOTE and
 * LIVE_STREAM, a path inside the APK assets relative to the playlist's folder for ASSET, and a
 * file path (or file: URI) on the device for LOCAL_FILE. The uri is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the entries of R.array.Podcast35519_track_types.
     */
    public enum Type {
        /** A downloadable file on a server, e.g. a podcast episode: streamed or cached. */
        REMOTE,
        /** An endless server stream (internet radio): streamed only, never downloaded. */
        LIVE_STREAM,
        /** A file shipped in the APK assets, under the playlist's folder. */
        ASSET,
        /** A file already on the device. */
        LOCAL_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its uri is null, so sameAs is false for it and it matches no playlist entry.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, 0, Type.REMOTE);

    public String uri, title, description, artist, album, date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type;

    AudioItem(String uri, String title, String description, String artist, String album,
              String date, int duration, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.date = date;
        this.duration = duration;
        // A null type becomes REMOTE, so type is never null and hashCode and writeToParcel can use
        // it.
        this.type = type != null ? type : Type.REMOTE;
    }

    /**
     * An item with no uri: it is the sameAs of no item, not even of itself.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe equals. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return EqualityUtils.areEqual(a, b);
    }

    /** Played from a server (stream, download or cache) rather than from the APK or device. */
    public boolean isRemote() {
        // LIVE_STREAM counts too, so the player looks up a kept download for it as for REMOTE.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The same track: same uri and type, whatever the other fields say (metadata may have been
     * filled in on one copy only).
     */
    public boolean sameAs(AudioItem other) {
        // Metadata is ignored, but type counts: the same path as ASSET and as LOCAL_FILE are
        // different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field. Use sameAs to find the same track when one copy has more metadata.
        return duration == other.duration && type == other.type
                && EqualityUtils.areEqual(uri, other.uri)
                && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(date, other.date);
    }

    @Override
    public int hashCode() {
        // Uses only uri and type, so items that are equal always hash alike.
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel must read the fields back in exactly this order.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the order of
            // writeToParcel.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields read from the track arrays; build() makes the item.
     */
    public static class Builder {
        public String uri, title, description;
        public Type type;

        public AudioItem build() {
            // Artist, album and date stay null and duration 0 (unknown); a null type becomes
            // REMOTE.
            return new AudioItem(uri, title, description, null, null, null, 0, type);
        }
    }
}
