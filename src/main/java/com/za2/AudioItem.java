/*
 * A value object for one playable source, parcelable so it can travel in intents and broadcasts.
 * Its URI decides the rest: the is* methods classify it by prefix, and two items match only by
 * equal, non-empty URIs.
 */
package com.za2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode, a live stream, a local file or an asset.
 */
public class AudioItem implements Parcelable {
    public enum StreamType {
        ON_DEMAND, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    /**
     * Publication date as the feed gives it, "" when unknown.
     */
    public String date = "";
    /**
     * Length in seconds, 0 when unknown.
     */
    public int duration;
    public StreamType streamType = StreamType.ON_DEMAND;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description) {
        // A null URI becomes "" so the prefix checks never see null; title and description are
        // kept as given.
        this.uri = (uri != null ? uri : "");
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // A null first item never matches; the second is checked by isSameAs.
        return (a != null) && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Two items with empty URIs never count as the same track.
        return (other != null) && (uri.length() > 0) && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isLocal() {
        return uri.startsWith("/") || uri.startsWith("file:");
    }

    /**
     * A plain relative name is a file of the app's assets.
     */
    public boolean isAsset() {
        return (uri.length() > 0) && !isRemote() && !isLocal() && !uri.contains(":");
    }

    public boolean isDownloadable() {
        // A live stream is never downloadable, even when remote.
        return isRemote() && !streamType.isLive();
    }

    public boolean isStreamable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // The type goes as its name, which createFromParcel turns back with valueOf.
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the write order exactly; the first three strings fill the
            // constructor as uri, title and description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
