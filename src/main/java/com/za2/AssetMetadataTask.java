/*
 * Background work for the InfoLoadTask base: points a MediaMetadataRetriever at an asset's byte
 * range and returns what UrlMetadataTask.readTags reads from it.
 */
package com.za2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, and closes the descriptor it is given.
 */
public class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor> {
    public AssetMetadataTask(InfoCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            // An asset sits inside the APK file, so the retriever needs the start offset and
            // length, not just the descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return UrlMetadataTask.readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // A failed read gives a null result, not an exception; finally still releases the
            // retriever.
            return null;
        } finally {
            UrlMetadataTask.release(retriever);
        }
    }
}
