/*
 * Exercises the playlist model directly, without services. One test expands the shipped one-entry
 * feed through the stub web host into three dated episodes, newest first, then writes it with
 * PlaylistStore and reads it back. The other test builds a playlist straight from the resource
 * arrays, without expansion, and steps through it under each repeat mode.
 */
package com.za2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model: the shipped feed expanded, stored and read back; built and stepped. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String NAME = "Podcast_1588534445_4207753a9c/podcast_playlist_1";
    private static final String EP = "http://podcast.example.com/episodes/episode";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the file list varies between calls. A one-element file array still lines up with the
     * shipped one-entry title, description and type arrays.
     */
    private Playlist.PlaylistExpander expander(String[] files) {
        Resources res = app.getResources();
        return new Playlist.PlaylistExpander(NAME, NAME).addTracks(files,
                res.getStringArray(R.array.Podcast_1588534445_4207753a9c_track_titles),
                res.getStringArray(R.array.Podcast_1588534445_4207753a9c_track_descriptions),
                res.getStringArray(R.array.Podcast_1588534445_4207753a9c_track_types));
    }

    @Test
    public void expandsShippedFeedThenWritesAndReadsIt() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Podcast_1588534445_4207753a9c_track_files);
        Playlist expanded;
        try (StubWebHost host = SystemPart.webHost()) {
            // build fetches the feed, so it must run while the stub host is up.
            expanded = expander(files).build();
            // A feed the host lacks makes build return null instead of throwing.
            assertNull(expander(new String[]{"http://podcast.example.com/missing.xml"}).build());
        }
        String[][] episodes = {
                {"Episode 3: Winter", EP + "3.wav", "Mon, 07 Dec 2026 10:00:00 +0000", "3723"},
                {"Episode 2: Autumn", EP + "2.wav", "Mon, 02 Nov 2026 10:00:00 +0000", "754"},
                {"Episode 1: Summer", EP + "1.wav", "Mon, 05 Oct 2026 10:00:00 +0000", "95"}};
        assertEquals(3, expanded.size());
        for (int i = 0; i < 3; i++) {
            AudioItem item = expanded.getItem(i);
            assertEquals(episodes[i][0], item.title);
            assertEquals(episodes[i][1], item.uri);
            assertEquals(episodes[i][2], item.date);
            assertEquals(Integer.parseInt(episodes[i][3]), item.duration);
        }
        // The class key is the part of NAME before the slash.
        assertEquals("Podcast_1588534445_4207753a9c", expanded.classKey);

        Playlist.PlaylistExpander cancelled = expander(files);
        cancelled.cancel();
        // A cancel made before build also makes it return null.
        assertNull(cancelled.build());

        // A non-zero index shows that the current position is stored and restored on reading, not
        // reset to 0.
        expanded.setCurrentIndex(2);
        Playlist.PlaylistStore out = new Playlist.PlaylistStore(expanded);
        out.write(app, "p.json");
        Playlist.PlaylistStore in = new Playlist.PlaylistStore();
        in.read(app, "p.json");
        Playlist loaded = in.buildPlaylist(app);
        // The reader restores the writer's timestamp, so the age of a loaded file is measured from
        // the time it was written.
        assertEquals(out.timestamp, in.timestamp);
        assertTrue(loaded.matches(expanded));
        assertEquals(2, loaded.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            AudioItem a = expanded.getItem(i);
            AudioItem b = loaded.getItem(i);
            // All four fields are joined into one string per item, so a mismatch shows every field
            // at once.
            assertEquals(a.title + a.description + a.date + a.duration, b.title + b.description + b.date + b.duration);
        }

        try {
            // Reading a missing file throws FileNotFoundException rather than leaving the store
            // empty.
            new Playlist.PlaylistStore().read(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void buildsFromArraysAndStepsAtTheEndsByRepeatMode() {
        int files = R.array.Podcast_1588534445_4207753a9c_track_files;
        int titles = R.array.Podcast_1588534445_4207753a9c_track_titles;
        int types = R.array.Podcast_1588534445_4207753a9c_track_types;
        // The type array marks the feed entry as expandable. Passing the titles in place of the
        // types gives false.
        assertTrue(Playlist.isExpandable(app, types, files));
        assertFalse(Playlist.isExpandable(app, titles, files));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = NAME;
        int descriptions = R.array.Podcast_1588534445_4207753a9c_track_descriptions;
        // Adding the same one-entry arrays twice gives two items, each the unexpanded feed URL
        // titled "Podcast".
        Playlist p = builder.addTracks(app, files, titles, descriptions, types)
                .addTracks(app, files, titles, descriptions, types).build();
        assertEquals(2, p.size());
        assertEquals("http://podcast.example.com/feed.xml", p.getItem(1).uri);
        assertEquals("Podcast", p.getItem(1).title);
        assertEquals(0, p.getCurrentIndex());

        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        // A return of -1 means no step was taken and the index stays where it was, as the
        // getCurrentIndex check below shows. With no repeat mode set, neither end wraps and a
        // finished track does not advance.
        assertEquals(-1, p.previous());
        assertEquals(1, p.next(manual));
        assertEquals(-1, p.next(manual));
        assertEquals(-1, p.next(ended));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a track ending replays the current index, 1. A manual next still stops
        // at the end, and previous steps back only as far as 0.
        assertEquals(1, p.next(ended));
        assertEquals(-1, p.next(manual));
        assertEquals(0, p.previous());
        assertEquals(-1, p.previous());
        assertEquals(0, p.next(ended));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions. Previous from 0 goes to the last index, 1, and next
        // from 1 goes back to 0. A track ending now advances instead of replaying.
        assertEquals(1, p.previous());
        assertEquals(0, p.next(manual));
        assertEquals(1, p.next(ended));
        assertEquals(0, p.next(ended));
    }
}
