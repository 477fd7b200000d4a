package com.obrerix.dubapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is (type), and what is shown of it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The lower-case names are the words of the R.array.*_track_types
     * arrays.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A file on the web, streamed or downloaded. */
        REMOTE,
        /** A live stream on the web. */
        LIVE,
        /** A podcast feed, whose episodes become the tracks. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public static TrackType fromWord(String word) {
            return valueOf(word.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", TrackType.REMOTE, "", "");

    public final String uri;
    public final TrackType type;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String date = "";
    public String year = "";
    /** Length in seconds; 0 when unknown. */
    public int duration;

    public AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
    }

    /** The placeholder for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Whether the track's URI is worth showing when it is shared: one on the web. */
    public boolean showsUrl() {
        return isRemote();
    }

    /** Whether this is the same track as the other, which may be a parcelled copy. */
    public boolean matches(AudioItem other) {
        return equals(other);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.matches(second);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem) other;
        return uri.equals(item.uri) && type == item.type && title.equals(item.title)
                && description.equals(item.description);
    }

    @Override
    public int hashCode() {
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(year);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
