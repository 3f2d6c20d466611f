/*
 * Exercises the audio playback service under Robolectric through its real intent handling. Each
 * test sets a playlist, starts the service with action intents, and checks the state the service
 * reports in two ways: through its own getters and through the STATE_CHANGED and TRACK_CHANGED
 * broadcasts collected in heard. The media player shadow adds every data source it is handed to
 * played and reports each one as a second long, so moving the main looper on by 1000 ms ends the
 * current track. The cache map is cleared before each test so that no track is found as a
 * downloaded file unless a test registers one.
 */
package com.za2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Appending 1.wav, 2.wav and 3.wav gives the tracks at indexes 0, 1 and 2, so index 1 is
     * episode 2 throughout these tests.
     */
    private static final String EPISODES = "http://podcast.example.com/episodes/episode";

    private final SystemPart sp = new SystemPart(RuntimeEnvironment.getApplication());
    /**
     * Both broadcast actions land in one list in arrival order, and last() searches it for the
     * newest of one action.
     */
    private final List<Intent> heard = sp.heard("com.za2.broadcast.STATE_CHANGED", "com.za2.broadcast.TRACK_CHANGED");
    /** The sources the player was handed, in order. */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * The two trailing arrays are left full of nulls but keep the length 3, matching the three
     * files and titles.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander("Podcast_1588534445_4207753a9c/podcast_playlist_1", "Podcast")
            .addTracks(new String[] {EPISODES + "1.wav", EPISODES + "2.wav", EPISODES + "3.wav"},
                    new String[] {"One", "Two", "Three"}, new String[3], new String[3]).build();
    private AudioService service;

    @Before
    public void setUp() {
        // A null map under the cache file name means the service finds no downloaded copy;
        // downloadedEpisodePlaysFromItsFile installs its own map and puts null back in its finally
        // block.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Each track lasts a second and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The provider runs once per load, so played.size() counts loads: a resume that reuses
            // the prepared player leaves it unchanged, while a replay adds one.
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        service = sp.service(AudioService.class);
    }

    /**
     * Every request carries a track index and player type 2; the type comes back in STATE_CHANGED,
     * which playPauseStop checks. The tests assert straight after send, so they rely on settle to
     * have run the request's effects through.
     */
    private void send(String action, int trackIndex) {
        sp.app.startService(new Intent(action, null, sp.app, AudioService.class)
                .putExtra("com.za2.extra.TRACK_INDEX", trackIndex).putExtra("com.za2.extra.PLAYER_TYPE", 2));
        sp.settle();
    }

    /**
     * Keeps overwriting found, so the result is the latest matching intent, or null if none was
     * heard; callers dereference it directly, so a missing broadcast shows up as a
     * NullPointerException.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    /** The track the service plays, as its last TRACK_CHANGED and its own index say. */
    private void assertTrack(int index) {
        assertEquals(index, last("com.za2.broadcast.TRACK_CHANGED").getIntExtra("com.za2.extra.TRACK_INDEX", -1));
        assertEquals(index, service.playingIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playPauseStop() {
        service.setPlaylist(playlist);
        // Index 1 selects the second track, so the broadcast item and the first loaded source are
        // both episode 2.
        send(service.getActionPlay(), 1);
        Intent state = last("com.za2.broadcast.STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra("com.za2.extra.STATE"));
        assertEquals(2, state.getIntExtra("com.za2.extra.PLAYER_TYPE", 0));
        AudioItem item = state.getParcelableExtra("com.za2.extra.CURRENT_ITEM");
        assertEquals(EPISODES + "2.wav", item.uri);
        assertEquals(DataSource.toDataSource(EPISODES + "2.wav"), played.get(0));
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        // While playing, the service holds a foreground notification; after the pause below it is
        // expected to have left the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getActionPause(), 0);
        assertEquals("Paused", last("com.za2.broadcast.STATE_CHANGED").getStringExtra("com.za2.extra.STATE"));
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY of the paused track resumes it.
        send(service.getActionPlay(), 1);
        assertTrue(service.isPlaying());
        // One load in all: resuming did not hand the player the source again.
        assertEquals(1, played.size());

        send(service.getActionStop(), 0);
        assertEquals("Stopped", last("com.za2.broadcast.STATE_CHANGED").getStringExtra("com.za2.extra.STATE"));
        assertTrue(service.isStopped());
        // Once stopped, the service reports -1 for the position instead of a time.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() {
        service.setPlaylist(playlist);
        // Starting on the last track with the default repeat mode, NEXT stays on index 2, and
        // PREVIOUS then goes to 1.
        send(service.getActionPlay(), 2);
        send(service.getActionNext(), 0);
        assertTrack(2);
        send(service.getActionPrevious(), 0);
        assertTrack(1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, NEXT goes from 1 to 2 and then wraps from 2 to 0; PREVIOUS from 0
        // wraps back to 2.
        send(service.getActionNext(), 0);
        send(service.getActionNext(), 0);
        assertTrack(0);
        send(service.getActionPrevious(), 0);
        assertTrack(2);

        // The end of a track: ALL_TRACKS wraps, ONE_TRACK plays it again, OFF stops after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        sp.settle();
        assertTrack(0);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int loads = played.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        sp.settle();
        assertTrack(0);
        // ONE_TRACK replays index 0 by loading its source again, hence exactly one more entry in
        // played.
        assertEquals(loads + 1, played.size());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, two NEXT requests go from 0 to the last track, whose end then stops playback.
        send(service.getActionNext(), 0);
        send(service.getActionNext(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        sp.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadedEpisodePlaysFromItsFile() {
        NetworkUtils.setContext(sp.app);
        AudioCacheMap cache = new AudioCacheMap();
        // The cache map is given a file path for episode 3 and marked downloaded before it is
        // registered, so the service sees a complete local copy.
        String path = cache.createFilePath(EPISODES + "3.wav");
        cache.setFilePath(EPISODES + "3.wav", path);
        cache.setDownloaded(EPISODES + "3.wav", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist);
            // Index 2 is episode 3, the downloaded one, so the player must be handed the file path
            // rather than the remote URI.
            send(service.getActionPlay(), 2);
            assertTrue(service.isPlaying());
            assertTrue(service.isLocal());
            assertFalse(service.isStreaming());
            assertEquals(DataSource.toDataSource(path), played.get(0));
        } finally {
            // Put back even if an assertion fails, so the map never carries over into another
            // test.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void playOfAnUnknownPlaylistLoadsItFirst() throws Exception {
        Podcast_1588534445_4207753a9c_PlaylistManager.setCurrentPlaylist(playlist);
        // Saves the playlist through the manager service and waits for both the file and the SAVED
        // status, so the playlist can be found on disk when the service has to load it.
        sp.app.startService(new Intent("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.SAVE", null, sp.app,
                Podcast_1588534445_4207753a9c_PlaylistManager.class)
                .putExtra("com.za2.PlaylistManager.extra.FILENAME", "Podcast_1588534445_4207753a9c_playlist.json"));
        sp.until(() -> sp.app.getFileStreamPath("Podcast_1588534445_4207753a9c_playlist.json").exists()
                && Podcast_1588534445_4207753a9c_PlaylistManager.getStatus(sp.app) == PlaylistStatus.SAVED);

        // The play request the list screen hands out, sent to a service that holds no playlist.
        Podcast_1588534445_4207753a9c.createPlayPendingIntent(sp.app, playlist, 1, "Second", 7).send();
        sp.until(service::isPlaying);
        assertTrue(service.getPlaylist().isSame(playlist));
        // Index 1 maps to episode 2, and the now-playing text is the string passed with the
        // request.
        assertEquals(EPISODES + "2.wav", service.getCurrentItem().uri);
        assertEquals("Second", service.getNowPlayingText());
    }
}
