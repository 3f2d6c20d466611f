/*
 * A one-method callback that delivers a track's tags, or null when they could not be read.
 */
package com.za2;

/**
 * Receives the tags of a track, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
