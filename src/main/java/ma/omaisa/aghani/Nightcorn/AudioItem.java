/*
 * Describes a playlist track and its metadata, and moves it between components as a Parcelable.
 * Two items are the same track when their uris are equal, and a shared empty instance never
 * matches any item.
 */
package ma.omaisa.aghani.Nightcorn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, parsed from a screen's track types array.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads take title, uri and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A null name stands for a track without a type.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item" instance; it matches no item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identical references count as the same, so two nulls, or EMPTY with itself, give true
        // even though EMPTY.matches(EMPTY) is false.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * Same track: equal uri, and neither is the empty item.
     */
    public boolean matches(AudioItem other) {
        // EMPTY is excluded by reference. An EMPTY sent through a parcel comes back as a new
        // object with an empty uri, which this test no longer rejects.
        return this != EMPTY && other != EMPTY && other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * True for an http(s) uri, which share texts append.
     */
    public boolean hasShareableUri() {
        // This is a case-insensitive prefix test; a uri shorter than the prefix simply fails it.
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isCacheable() {
        // isCacheable is false for LIVE_STREAM and PODCAST as well as ASSET.
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel: title, uri, description, artist, album,
        // year, then the type name.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }
}
