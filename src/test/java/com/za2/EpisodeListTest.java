/*
 * Drives the episode list screen as a user would, with the real services behind it and a stub web
 * host serving the feed. It checks what the rows, context menus, options menu and player controls
 * show and what intents they start. open() builds the activity and waits for three rows. row() and
 * menu() read and operate rows by position, while sent() and shown() return the service and
 * activity intents the app started. saved() closes the screen and rewrites the saved playlist
 * file's timestamp and one title, so a test can tell whether a reopened list came from the feed or
 * from that file.
 */
package com.za2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    private static final String EPISODE2 = "http://podcast.example.com/episodes/episode2.wav";

    private final SystemPart system = new SystemPart(RuntimeEnvironment.getApplication()).bindable();
    private ActivityController<Podcast_1588534445_4207753a9c> screen;

    {
        // A fresh process: no cache map left in memory by another test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Opens the list screen and runs the system's part until it shows the feed's episodes. */
    private Podcast_1588534445_4207753a9c open() {
        screen = Robolectric.buildActivity(Podcast_1588534445_4207753a9c.class).setup();
        // The feed has three episodes, so three child rows means the list is filled; settle then
        // lets any work still pending finish before the test reads the rows.
        system.until(() -> list().getChildCount() == 3);
        system.settle();
        return screen.get();
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler);
    }

    /** A row's texts: "title | date | status". */
    private String row(int index) {
        // An episode with no cache state has an empty status, so its row ends in "| " with nothing
        // after it.
        return text(index, R.id.title_text) + " | " + text(index, R.id.date_text) + " | " + text(index, R.id.status_text);
    }

    private String text(int index, int id) {
        return ((TextView) list().getChildAt(index).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu item titled pick, if any; returns the titles. */
    private String menu(int index, String pick) {
        list().getChildAt(index).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        String titles = "";
        int chosen = -1;
        // Titles are joined with ", " and chosen keeps the index of the last title equal to pick,
        // or -1 if none matched, including when pick is null.
        for (int i = 0; i < items.getCount(); i++) {
            String title = ((MenuItem) items.getItem(i)).getTitle().toString();
            titles += (i > 0 ? ", " : "") + title;
            chosen = (title.equals(pick) ? i : chosen);
        }
        if (chosen >= 0) {
            shadowOf(dialog).clickOnItem(chosen);
        } else {
            // With nothing to pick, the dialog is dismissed so that no menu is left open for the
            // next call.
            dialog.dismiss();
        }
        return titles;
    }

    /** The service intent the app has just started, after handing it on. */
    private Intent sent() {
        // The intent is peeked rather than taken, so it is still queued when step hands it on.
        Intent intent = shadowOf(system.app).peekNextStartedService();
        system.step();
        return intent;
    }

    private Intent shown() {
        // Takes the next started activity off the queue, so each call sees a new one.
        return shadowOf(system.app).getNextStartedActivity();
    }

    /** Closes the screen, then rewrites its saved list as written that long ago, episode 2 renamed. */
    private void saved(long age) throws Exception {
        // The screen is fully closed and settled first, so its saved list is on disk before the
        // file is read and rewritten.
        screen.pause().stop().destroy();
        system.settle();
        Path file = system.app.getFileStreamPath("Podcast_1588534445_4207753a9c_playlist.json").toPath();
        // Only the first timestamp is replaced, set to now minus age; for example, age 3600000
        // gives a file an hour old, inside the one-day limit, while 2 * 86400000 gives one two
        // days old, which is past it.
        Files.write(file, new String(Files.readAllBytes(file), UTF_8).replace("Episode 2: Autumn", "Saved")
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - age)).getBytes(UTF_8));
    }

    @Test
    public void listFillsFromTheFeedThenFromTheSavedFileUpToADayOld() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            open();
            assertEquals("Podcast", screen.get().getTitle().toString());
            // The newest episode comes first, so row 0 is episode 3 and row 2 is episode 1, with
            // empty statuses before any download.
            assertEquals("Episode 3: Winter | Dec 7, 2026 | ", row(0));
            assertEquals("Episode 1: Summer | Oct 5, 2026 | ", row(2));
            system.until(() -> Podcast_1588534445_4207753a9c_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.SAVED);
            assertTrue(system.app.getFileStreamPath("Podcast_1588534445_4207753a9c_playlist.json").isFile());

            shadowOf(screen.get()).clickMenuItem(R.id.refresh);
            // Refresh asks the playlist manager to expand the feed again instead of reusing the
            // list already shown.
            assertTrue(sent().getAction().endsWith("PlaylistManager.action.EXPAND"));

            // The file is two days old, past the limit, so the reopened list comes from the feed
            // and episode 2 keeps its feed title rather than "Saved".
            saved(2 * 86400000L);
            open();
            assertEquals("Episode 2: Autumn | Nov 2, 2026 | ", row(1));
        }
        // The web host is gone: the list comes from the saved file.
        saved(3600000L);
        open();
        assertEquals("Saved | Nov 2, 2026 | ", row(1));
    }

    @Test
    public void contextMenuDownloadsPlaysStopsDeletesAndShares() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            open();
            // An episode with no local copy offers these four items; picking Download starts the
            // downloader with the episode URI as the source and a local target path, and that path
            // is checked again after Delete.
            assertEquals("Download and play, Download, Stream, Share", menu(1, "Download"));
            Intent request = shadowOf(system.app).peekNextStartedService();
            assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
            assertEquals(EPISODE2, request.getStringExtra("com.za2.extra.FROM_URI"));
            String path = request.getStringExtra("com.za2.extra.TO_PATH");
            system.until(() -> row(1).endsWith("| Downloaded"));

            AudioService player = system.service(AudioService.class);
            // Once downloaded, the menu shrinks to Play, Delete and Share, and Play starts the
            // player on that episode.
            assertEquals("Play, Delete, Share", menu(1, "Play"));
            system.settle();
            assertTrue(player.isPlaying());
            assertEquals(EPISODE2, player.getCurrentItem().uri);
            // While the episode plays, the menu leads with Pause and Stop instead of Play.
            assertTrue(menu(1, "Stop").startsWith("Pause, Stop, "));
            system.settle();
            assertTrue(player.isStopped());

            menu(1, "Delete");
            // Deleting takes the status back to Ready and removes the file the download wrote.
            system.until(() -> row(1).endsWith("| Ready"));
            assertFalse(new File(path).exists());

            menu(1, "Share");
            Intent share = shown();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The shared text is built from the title, the date in parentheses and the episode
            // URI.
            assertEquals("Listening to Episode 2: Autumn (Nov 2, 2026) " + EPISODE2, share.getStringExtra(Intent.EXTRA_TEXT));

            // Row 2 is episode 1, not yet downloaded, so its first item is offered, and that
            // request carries AUTOPLAY set to true.
            menu(2, "Download and play");
            assertTrue(shadowOf(system.app).getNextStartedService().getBooleanExtra("com.za2.extra.AUTOPLAY", false));
        }
    }

    @Test
    public void controlsAndOptionsMenu() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            Podcast_1588534445_4207753a9c activity = open();
            String actions = "";
            for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next}) {
                activity.findViewById(id).performClick();
                // Each button starts exactly one service action; with the common prefix stripped,
                // they read in click order.
                actions += sent().getAction().replace("com.za2.audio.action.", "") + " ";
            }
            assertEquals("PLAY PAUSE STOP PREVIOUS NEXT ", actions);
            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            // The current track is index 1, so the episode screen opens on episode 2.
            assertEquals(1, episode(shown()));

            AudioService player = system.service(AudioService.class);
            shadowOf(activity).clickMenuItem(R.id.stop);
            system.settle();
            assertTrue(player.isStopped());

            shadowOf(activity).clickMenuItem(R.id.share);
            // The shared text names the current track, episode 2, even after playback stopped.
            String text = shown().getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.startsWith("Listening to Episode 2: Autumn") && text.endsWith("episode2.wav"));

            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
            // The repeat indicator moves on from the mode in force, and the mode outlives a refresh.
            View indicator = new View(activity);
            indicator.setId(R.id.indicator_repeat);
            // The indicator view is given only the indicator's id, so the click counts as one on
            // the repeat indicator; from ONE_TRACK it moves to ALL_TRACKS, which must still hold
            // after the refresh below.
            activity.onClick(indicator);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            system.settle();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);

            list().getChildAt(2).performClick();
            // Tapping row 2 opens the episode screen at that same index.
            assertEquals(2, episode(shown()));

            shadowOf(activity).clickMenuItem(R.id.preferences);
            // The preferences screen is built from the intent the menu item started.
            PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, shown()).setup().get();
            ListPreference playMode = (ListPreference) ((PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content)).findPreference("DEFAULT_PLAY_MODE");
            assertEquals("Stream", playMode.getSummary().toString());
            playMode.setValue("DOWNLOAD");
            system.step();
            // After the value changes to DOWNLOAD, step lets the change apply; the summary then
            // follows the new value and getPlayMode reads it back.
            assertEquals("Download and play", playMode.getSummary().toString());
            assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(preferences));
        }
    }

    @Test
    public void aCacheSyncStillRunningWhenTheScreenStopsFinishes() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            Podcast_1588534445_4207753a9c activity = open();
            // Setting a status through the cache service puts an entry for episode 2 into the map
            // that the sync will read.
            system.service(AudioCacheService.class).setStatus(EPISODE2, CacheItem.CacheStatus.READY);
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            // An assertion thrown on the other thread would not fail the test, so any throwable is
            // captured here and checked after join.
            Throwable[] failure = {null};
            Thread sync = new Thread(() -> {
                try {
                    // doInBackground is called directly on a separate thread, so the sync runs
                    // outside the screen's lifecycle and can overlap with the stop.
                    activity.new CacheSyncTask().doInBackground();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            // The map is held while the sync reads it, so the screen stops mid-sync.
            synchronized (map) {
                sync.start();
                // Spins until the sync thread is blocked on the map's monitor, or has already
                // ended, so the stop really happens mid-sync; leaving the block then lets the sync
                // go on against a stopped screen.
                while (sync.getState() != Thread.State.BLOCKED && sync.isAlive()) {
                    Thread.sleep(1);
                }
                screen.pause().stop();
            }
            sync.join();
            assertEquals(null, failure[0]);
        }
    }

    /** The track an intent opens the episode screen with. */
    private static int episode(Intent intent) {
        // Fails unless the intent targets the episode screen; a missing index comes back as -1.
        assertEquals(Podcast_1588534445_4207753a9c_Episode.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("TRACK_INDEX", -1);
    }
}
