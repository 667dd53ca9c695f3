package com.galvolix.kumpulanlaguminang;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (inside the playlist's folder), a file path,
 * or an http(s) address of a file or of a live stream, as source says.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's uri points. The names, in lower case, are the track types of the resource
     * arrays.
     */
    public enum Source {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(final String uri, final String title, final String description, final Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The one item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are given and name the same track.
     */
    public static boolean isCurrent(final AudioItem item, final AudioItem current) {
        return item != null && item.sameAs(current);
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only files on a web server can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return source == Source.URL && hasUri();
    }

    /**
     * Same uri and source; titles and tags may differ.
     */
    public boolean sameAs(final AudioItem other) {
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
