/*
 * Drives the playlist manager services through their intent protocol and checks the local
 * broadcasts they reply with. A request's action is the manager's prefix plus "action." and a
 * verb, and its extras use the shared "com.za2.PlaylistManager.extra." namespace. Replies are
 * prefix plus "broadcast." actions: listen collects them, and expect consumes them in order while
 * stepping SystemPart until one arrives. listen must run before the first request, or early
 * replies are missed. The tests cover expanding and saving the shipped feed, loading it back, each
 * load failure status, and the Audioplayer manager's save, load and expand, with AudioService
 * checked to receive the expanded playlist.
 */
package com.za2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This is the Podcast manager's prefix for actions and broadcasts. The Audioplayer test gets
     * its prefix from getPackagePrefix instead.
     */
    private static final String PODCAST = "com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.";
    private static final String FILE = "Podcast_1588534445_4207753a9c_playlist.json";
    private static final String EXTRA = "com.za2.PlaylistManager.extra.";

    /**
     * A new SystemPart per test instance gives each test its own service instances and start ids.
     */
    private final SystemPart sp = new SystemPart(RuntimeEnvironment.getApplication());
    private List<Intent> heard;

    private void listen(String prefix) {
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = prefix + "broadcast." + actions[i];
        }
        // heard is the live list the receiver appends to. expect removes from its head, so the
        // list works as a first-in, first-out queue of replies.
        heard = sp.heard(actions);
    }

    private Intent request(String prefix, Class<?> manager, String action, String filename) {
        // The explicit component lets SystemPart.step load the manager class from the intent and
        // hand the intent to that service's instance.
        return new Intent(prefix + "action." + action, null, sp.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private void start(String prefix, Class<?> manager, String action, String filename) {
        // Under Robolectric this only queues the intent. The manager receives it when SystemPart
        // steps, which happens inside expect's wait.
        sp.app.startService(request(prefix, manager, action, filename));
    }

    /** Waits for the next broadcast, checks its name and the STATUS it carries, if any. */
    private Intent expect(String prefix, String name, PlaylistStatus status) {
        sp.until(() -> !heard.isEmpty());
        // Because the head is removed, each call waits for the next reply. Calls must therefore
        // follow the manager's broadcast order, for example EXPANDED before SAVED.
        Intent intent = heard.remove(0);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        // A null status skips the STATUS check, for replies whose status does not matter to the
        // test.
        if (status != null) {
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
        return intent;
    }

    /** The four track arrays the list screen expands. */
    private static Intent tracks(Intent intent) {
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1588534445_4207753a9c_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1588534445_4207753a9c_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1588534445_4207753a9c_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1588534445_4207753a9c_track_types);
    }

    /** The player, asked to play a track of a playlist it does not hold yet. */
    private AudioService waitingToPlay(String playlistId, int index) {
        AudioService player = sp.service(AudioService.class);
        // onStartCommand is called directly, so the play request is in place before the manager
        // runs. The player is left holding only a playlist id it has no playlist for, and the
        // tests later check which track it ends up on.
        player.onStartCommand(new Intent("com.za2.audio.action.PLAY").putExtra("com.za2.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.za2.extra.TRACK_INDEX", index), 0, 1);
        return player;
    }

    @Test
    public void expandOfTheFeedIsSavedAndLoads() throws Exception {
        listen(PODCAST);
        Class<?> manager = Podcast_1588534445_4207753a9c_PlaylistManager.class;
        // As the list screen does: a template playlist, then EXPAND of the shipped track arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(sp.app);
        builder.name = "Podcast_1588534445_4207753a9c/podcast_playlist_1";
        // The manager's static current playlist holds the unexpanded template that EXPAND then
        // fills from the four track arrays.
        Podcast_1588534445_4207753a9c_PlaylistManager.setCurrentPlaylist(builder.build());
        AudioService player = waitingToPlay(builder.name, 0);
        try (StubWebHost host = SystemPart.webHost()) {
            // SAVE_AFTER_EXPANDING makes this one request produce two replies, EXPANDED and then
            // SAVED.
            sp.app.startService(tracks(request(PODCAST, manager, "EXPAND", FILE)).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            expect(PODCAST, "PLAYLIST_EXPANDED", null);
            expect(PODCAST, "PLAYLIST_SAVED", null);
        }
        // The player was handed the expanded playlist.
        assertEquals("Episode 3: Winter", player.getCurrentItem().title);
        assertEquals(PlaylistStatus.SAVED, Podcast_1588534445_4207753a9c_PlaylistManager.getStatus(sp.app));
        assertTrue(sp.app.getFileStreamPath(FILE).exists());

        // Clearing the static playlist ensures that LOAD has to read the file written above
        // instead of reusing memory.
        Podcast_1588534445_4207753a9c_PlaylistManager.setCurrentPlaylist(null);
        start(PODCAST, manager, "LOAD", FILE);
        assertEquals(builder.name, expect(PODCAST, "PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Podcast_1588534445_4207753a9c_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("Episode 3: Winter", loaded.getItem(0).title);
        assertEquals("http://podcast.example.com/episodes/episode1.wav", loaded.getItem(2).uri);
        // Item 2 is the oldest episode, and its duration of 95 comes from the stub feed.
        assertEquals(95, loaded.getItem(2).duration);
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        listen(PODCAST);
        Class<?> manager = Podcast_1588534445_4207753a9c_PlaylistManager.class;
        start(PODCAST, manager, "LOAD", FILE);
        expect(PODCAST, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // An empty file name gives an ERROR broadcast with ERROR_LOADING, not PLAYLIST_NOT_LOADED.
        start(PODCAST, manager, "LOAD", "");
        expect(PODCAST, "ERROR", PlaylistStatus.ERROR_LOADING);

        // Written a day and more ago: older than the default max age.
        try (FileOutputStream out = sp.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // 86400000 ms is one day, so one millisecond more makes the file just older than a
            // day.
            long written = System.currentTimeMillis() - 86400001L;
            // The file holds only a timestamp and an empty playlist, so its age is the only thing
            // that can make it STALE.
            out.write(("{\"timestamp\":" + written + ",\"playlist\":{\"id\":\"p\",\"items\":[]}}").getBytes("UTF-8"));
        }
        start(PODCAST, manager, "LOAD", FILE);
        expect(PODCAST, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // A cancel taken before the load: the load reports itself cancelled.
        start(PODCAST, manager, "CANCEL", null);
        // Without this extra the same file is reported STALE, as the previous step shows. The
        // status here must therefore come from the earlier CANCEL.
        sp.app.startService(request(PODCAST, manager, "LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        expect(PODCAST, "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast_1588534445_4207753a9c_PlaylistManager.getStatus(sp.app));
    }

    @Test
    public void audioplayerManagerSavesAndLoads() throws Exception {
        // This manager's prefix comes from the class rather than from a constant like PODCAST.
        String prefix = Audioplayer_1588534444_03bc128c27_PlaylistManager.getPackagePrefix();
        listen(prefix);
        Class<?> manager = Audioplayer_1588534444_03bc128c27_PlaylistManager.class;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(sp.app);
        builder.name = "Audioplayer_1588534444_03bc128c27/playlist";
        // These are the Podcast track arrays. Built without expansion, the playlist's first item
        // is the feed URL itself, as checked after loading.
        builder.addTracks(sp.app, R.array.Podcast_1588534445_4207753a9c_track_files, R.array.Podcast_1588534445_4207753a9c_track_titles,
                R.array.Podcast_1588534445_4207753a9c_track_descriptions, R.array.Podcast_1588534445_4207753a9c_track_types);
        Audioplayer_1588534444_03bc128c27_PlaylistManager.setCurrentPlaylist(builder.build());
        start(prefix, manager, "SAVE", "audioplayer.json");
        expect(prefix, "PLAYLIST_SAVED", null);

        Audioplayer_1588534444_03bc128c27_PlaylistManager.setCurrentPlaylist(null);
        // createLoadIntent builds the LOAD request itself, so it must agree with the protocol the
        // other requests follow.
        sp.app.startService(Audioplayer_1588534444_03bc128c27_PlaylistManager.createLoadIntent(sp.app, "audioplayer.json"));
        expect(prefix, "PLAYLIST_LOADED", null);
        Playlist loaded = Audioplayer_1588534444_03bc128c27_PlaylistManager.getCurrentPlaylist();
        assertEquals(builder.name, loaded.id);
        assertEquals("http://podcast.example.com/feed.xml", loaded.getItem(0).uri);
        // The file was written moments ago, so it is within the default age limit and counts as
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588534444_03bc128c27_PlaylistManager.getStatus(sp.app));

        // Index 2 rather than 0, so after expansion the player must land on the feed's third and
        // oldest episode.
        AudioService player = waitingToPlay(builder.name, 2);
        try (StubWebHost host = SystemPart.webHost()) {
            // No SAVE_AFTER_EXPANDING here, so EXPANDED is the only reply expected.
            sp.app.startService(tracks(request(prefix, manager, "EXPAND", "audioplayer.json")));
            expect(prefix, "PLAYLIST_EXPANDED", null);
        }
        assertEquals("Episode 1: Summer", player.getCurrentItem().title);
    }
}
