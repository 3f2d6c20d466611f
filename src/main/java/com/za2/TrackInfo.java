/*
 * A plain holder for artist, album and year text, each empty rather than null until set.
 */
package com.za2;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
