/*
 * A background task that opens the first URI with MediaMetadataRetriever, reads artist, album and
 * year into a TrackInfo and always releases the retriever. A failure to open or read the source
 * yields null. readTags and release are package-visible so other code in the package can use them.
 */
package com.za2;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
public class UrlMetadataTask extends InfoLoadTask<String> {
    public UrlMetadataTask(InfoCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one for network URLs; an empty map sends no extra
            // headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports a source it cannot open with a RuntimeException, which becomes
            // a null result.
            return null;
        } finally {
            release(retriever);
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent tag; an empty string is stored instead, so
        // TrackInfo fields stay non-null.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors from release are swallowed so they cannot replace the result already returned
        // from the try.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
