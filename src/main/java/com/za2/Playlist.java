/*
 * Keeps tracks in a list with a current index that next and previous move according to playOrder
 * and repeatMode. Three nested classes fill it: PlaylistBuilder from resource arrays without using
 * the network, PlaylistExpander on a worker thread that fetches feeds and parses their items, and
 * PlaylistStore, which writes a playlist to a private app file as JSON and reads it back. All of
 * them add tracks through addItem, which also sets the current index to 0 for the first track. The
 * expander and the store keep volatile flags so that another thread can poll or cancel them.
 */
package com.za2;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order and a repeat mode. The track
 * arrays of a screen name plain tracks, live streams ("live") and RSS feeds ("rss"); a feed is
 * expanded into its episodes by PlaylistExpander.
 */
public class Playlist {
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { MANUAL }

    /**
     * These are compared with equals against entries of a screen's types array; any other value
     * means a plain track.
     */
    static final String TYPE_FEED = "rss";
    static final String TYPE_LIVE = "live";

    /**
     * Text fields start as "", and fromJson also gives "" for keys that are missing.
     */
    public String id = "";
    public String name = "";
    public String description = "";
    public String author = "";
    public String language = "";
    public String artwork = "";
    public String genre = "";
    public String category = "";
    /**
     * Asset folder that relative track names are read from, "" for the assets' root.
     */
    public String folder = "";
    /**
     * Class name of the screen that shows one track of this playlist.
     */
    public String detailActivity = "";
    /**
     * The part of the name before its first '/': the screen family that owns the playlist.
     */
    public String classKey = "";
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a playlist read back by fromJson keeps the Stopped default.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * This is -1 only while the list is empty; addItem moves it to 0 with the first track, and
     * nothing here removes tracks.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        int slash = name.indexOf('/');
        // For example, "news/daily" gives "news" and "music" gives "music".
        classKey = (slash >= 0 ? name.substring(0, slash) : name);
    }

    /**
     * Nothing is held outside the playlist objects themselves, so there is nothing to get ready.
     */
    static void prepare() {
    }

    /**
     * True when the track arrays hold a feed, whose episodes come from expanding it.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks both arrays up to the shorter length, and a "rss" type with an empty file entry
        // does not count. Example: types {"", "rss"} with files {"a.mp3", a feed URI} returns true
        // at the second entry.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    static AudioItem createItem(String file, String title, String description, String type) {
        AudioItem item = new AudioItem(file, title, description);
        // Any type other than "live", including "rss" and "", keeps the stream type that the
        // AudioItem constructor gives.
        if (TYPE_LIVE.equals(type)) {
            item.streamType = AudioItem.StreamType.LIVE;
        }
        return item;
    }

    private void addItem(AudioItem item) {
        // Duplicates are allowed, and tracks are only ever appended.
        items.add(item);
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing, and getTrackUri
        // turns that into "".
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : "";
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored: with three tracks, setCurrentIndex(5) leaves the current
        // index unchanged.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an empty playlist's -1 from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate URIs the later copies are never found
            // this way.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whatever its tracks.
     */
    public boolean isSame(Playlist other) {
        // An empty id never matches, not even on the same object, so two playlists built with the
        // name "" are not the same.
        return other != null && id.length() > 0 && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean matches(Playlist other) {
        // Checking the size first lets the loop index both lists without going out of range.
        if (!isSame(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none (the end of the
     * list with repeat off). A track that ended under ONE_TRACK is played again.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // A MANUAL advance under ONE_TRACK still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        int index;
        if (playOrder == PlayOrder.SHUFFLE && items.size() > 1) {
            // Picks one of the other tracks uniformly and never the current one: with 4 tracks at
            // index 2, nextInt(3) gives 0 to 2, so the index becomes 3, 0 or 1. Shuffle never runs
            // out of tracks, so repeatMode does not stop it.
            index = (currentIndex + 1 + new Random().nextInt(items.size() - 1)) % items.size();
        } else {
            index = currentIndex + 1;
            if (index >= items.size()) {
                // Example: at index 2 of 3 tracks the next index, 3, is past the end, which gives
                // -1, or 0 with ALL_TRACKS. On -1 the current index stays where it was.
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track and returns its index, or -1 at the start of the list unless
     * all tracks repeat.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Steps back in list order even under SHUFFLE.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Builds a playlist from a screen's track arrays.
     */
    public static class PlaylistBuilder {
        public String name = "";
        public PlaylistSource source = PlaylistSource.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivity = "";
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                // The files array sets the count, and shorter title, description or type arrays
                // give "" for the missing entries. Calling addTracks again appends more tracks.
                tracks.add(createItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        public Playlist build() {
            // The name serves as the id too, so isSame compares built playlists by name.
            Playlist playlist = new Playlist(name, name);
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.detailActivity = detailActivity;
            for (AudioItem track : tracks) {
                playlist.addItem(track);
            }
            return playlist;
        }
    }

    static String entry(String[] values, int index) {
        // A null or too-short array gives "" rather than throwing.
        return (values != null && index < values.length) ? values[index] : "";
    }

    /**
     * Turns the track arrays into a playlist, each feed entry becoming the feed's episodes. Runs
     * on a worker thread; cancel may come from another.
     */
    public static class PlaylistExpander {
        /**
         * Namespace URI that identifies itunes: elements once namespace processing is on.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String author = "";
        public String language = "";
        public String description = "";
        public String artwork = "";
        public String genre = "";
        public String category = "";

        private final String id;
        private final String name;
        /**
         * Empty by default, so build without addTracks gives a playlist with no tracks. The other
         * arrays may stay null because entry handles null.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Set by build on the worker thread and read by other threads, hence volatile: running is
         * true only during build, finished once build has returned, and cancelled once cancel has
         * been called.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns the expanded playlist, or null when cancelled or when a feed cannot be read.
         */
        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist(id, name);
                playlist.author = author;
                playlist.language = language;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.genre = genre;
                playlist.category = category;
                for (int i = 0; i < files.length; i++) {
                    // Checked before each entry, so a cancel stops the walk between feeds.
                    if (cancelled) {
                        return null;
                    }
                    String type = entry(types, i);
                    if (TYPE_FEED.equals(type)) {
                        // A feed that fails throws out of the loop, so one bad feed makes the
                        // whole build return null.
                        readFeed(files[i], playlist);
                    } else {
                        playlist.addItem(createItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                // A cancel during the last feed still gives null, even though readFeed returned
                // normally.
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The finally block sets these flags on every exit, including the returns and
                // exceptions.
                running = false;
                finished = true;
            }
        }

        private void readFeed(String feedUri, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUri).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 feed response becomes an IOException, which build reports as null.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUri);
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName gives the local name and getNamespace gives the URI,
                // so itunes:duration arrives as "duration" in the ITUNES namespace.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                try (InputStream in = connection.getInputStream()) {
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(in, null);
                    AudioItem item = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (cancelled) {
                            // Returns with the items added so far; build then sees the flag and
                            // returns null.
                            return;
                        }
                        if (event == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if ("item".equals(tag)) {
                                // Each item start begins a fresh track, and channel-level tags
                                // before the first item are skipped because item is still null.
                                item = new AudioItem();
                            } else if (item == null) {
                                continue;
                            } else if (ITUNES.equals(parser.getNamespace())) {
                                // Only duration is taken from the iTunes vocabulary; its other
                                // elements are ignored.
                                if ("duration".equals(tag)) {
                                    item.duration = parseDuration(parser.nextText());
                                }
                            } else if (parser.getNamespace().length() > 0) {
                                // Another vocabulary's element (media:title, ...), not the item's own.
                                continue;
                            } else if ("enclosure".equals(tag)) {
                                // With several enclosures, the last one's url wins, and a missing
                                // url attribute gives "".
                                String url = parser.getAttributeValue(null, "url");
                                item.uri = (url != null ? url : "");
                            } else if ("title".equals(tag)) {
                                // nextText reads up to the element's end tag, which keeps the
                                // event loop in step.
                                item.title = parser.nextText().trim();
                            } else if ("description".equals(tag)) {
                                item.description = parser.nextText().trim();
                            } else if ("pubDate".equals(tag)) {
                                // The date is kept as the feed's text and is not parsed here.
                                item.date = parser.nextText().trim();
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            // An item without an enclosure has nothing to play.
                            if (item != null && item.uri.length() > 0) {
                                playlist.addItem(item);
                            }
                            // Resetting the item means that tags between items are skipped until
                            // the next item starts.
                            item = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * "1:02:03" gives 3723, "12:34" gives 754 and "95" gives 95; anything else gives 0.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part multiplies what came before by 60, so "1:02:03" goes 1, 62, 3723.
                    // An empty text or part makes parseInt throw, which gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        public void cancel() {
            // Takes effect at build's next check, which comes before each entry and at each parser
            // event.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isWaiting() {
            // True only before build has started.
            return !running && !finished;
        }
    }

    /**
     * Writes a playlist with the time of writing to an app file as JSON, and reads it back.
     */
    public static class PlaylistStore {
        /**
         * CANCELLED is set from outside and then kept: finish never replaces it, and read does
         * nothing once it is set.
         */
        public enum PlaylistStoreState { WAITING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a thread polling the store sees changes made by the worker.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.WAITING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null for the no-argument store until read succeeds; buildPlaylist hands back whatever is
         * held.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        public boolean isWaiting() {
            return state == PlaylistStoreState.WAITING;
        }

        public Playlist buildPlaylist(Context context) {
            return playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a stored
         * playlist leaves the store FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            // A cancelled store neither reads nor throws.
            if (isCancelled()) {
                return;
            }
            state = PlaylistStoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reads until the stream reports its end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Any failure to open or read marks the store FAILED and is rethrown to the
                // caller.
                finish(PlaylistStoreState.FAILED);
                throw e;
            }
            try {
                // Decoded as UTF-8, the charset that write uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                // A cancel during parsing discards the result and leaves the previous playlist and
                // timestamp in place.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = PlaylistStoreState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(PlaylistStoreState.FAILED);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = PlaylistStoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // The timestamp is set before writing and is kept even if the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // The file is closed after this line; if closing fails, the catch below turns DONE
                // into FAILED.
                finish(PlaylistStoreState.DONE);
            } catch (JSONException e) {
                finish(PlaylistStoreState.FAILED);
                // JSON errors are wrapped so that callers handle a single IOException type.
                throw new IOException(e);
            } catch (IOException e) {
                finish(PlaylistStoreState.FAILED);
                throw e;
            }
        }

        // A cancel that arrived meanwhile is kept.
        private void finish(PlaylistStoreState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("language", playlist.language);
            json.put("artwork", playlist.artwork);
            json.put("genre", playlist.genre);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("detailActivity", playlist.detailActivity);
            json.put("playOrder", playlist.playOrder.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // currentIndex is saved, but state is not.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("date", item.date);
                track.put("duration", item.duration);
                track.put("streamType", item.streamType.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // The id and each track's uri are required, since getString throws when they are
            // missing, while optString gives "" and optInt gives 0 for the rest. The constructor
            // recomputes classKey from the stored name.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name"));
            playlist.description = json.optString("description");
            playlist.author = json.optString("author");
            playlist.language = json.optString("language");
            playlist.artwork = json.optString("artwork");
            playlist.genre = json.optString("genre");
            playlist.category = json.optString("category");
            playlist.folder = json.optString("folder");
            playlist.detailActivity = json.optString("detailActivity");
            // The default applies only when the key is missing; an unknown name throws from
            // valueOf.
            playlist.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.date = track.optString("date");
                item.duration = track.optInt("duration");
                item.streamType = AudioItem.StreamType.valueOf(track.optString("streamType", AudioItem.StreamType.ON_DEMAND.name()));
                playlist.addItem(item);
            }
            // addItem has already set index 0, so a saved index that is out of range keeps 0, or
            // -1 when there are no tracks: a saved 7 with three tracks stays 0.
            playlist.setCurrentIndex(json.optInt("currentIndex", 0));
            return playlist;
        }
    }
}
