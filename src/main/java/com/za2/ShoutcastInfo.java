/*
 * Parses a station's comma-separated status line into listener counts, bitrate and song title.
 * parse returns null for any malformed line, and empty() gives a shared zero-filled instance with
 * an empty title for callers that need a value.
 */
package com.za2;

/**
 * A live stream station's figures, as its server's /7.html page gives them:
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class ShoutcastInfo {
    /**
     * One instance shared by every caller of empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int listenerSlots;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns null when the page holds no such line.
     */
    static ShoutcastInfo parse(String html) {
        // Tags are stripped first, so "<body>3,1,10,50,7,128,A, B</body>" becomes
        // "3,1,10,50,7,128,A, B".
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: the example splits into six numbers and
        // the title "A, B".
        String[] fields = text.split(",", 7);
        // Fewer than six commas means the text is not a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            // Every slot of the station counts, taken or free.
            info.listenerSlots = info.maxListeners;
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            // A non-numeric value in any field that is read rejects the whole line.
            return null;
        }
    }
}
