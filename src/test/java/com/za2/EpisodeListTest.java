package com.za2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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

    /** Opens the list screen and runs the system's part until it shows the feed's episodes. */
    private Podcast_1588534445_4207753a9c open() {
        screen = Robolectric.buildActivity(Podcast_1588534445_4207753a9c.class).setup();
        system.until(() -> list().getChildCount() == 3);
        system.settle();
        return screen.get();
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler);
    }

    /** A row's texts: "title | date | status". */
    private String row(int index) {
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
        for (int i = 0; i < items.getCount(); i++) {
            String title = ((MenuItem) items.getItem(i)).getTitle().toString();
            titles += (i > 0 ? ", " : "") + title;
            chosen = (title.equals(pick) ? i : chosen);
        }
        if (chosen >= 0) {
            shadowOf(dialog).clickOnItem(chosen);
        } else {
            dialog.dismiss();
        }
        return titles;
    }

    /** The service intent the app has just started, after handing it on. */
    private Intent sent() {
        Intent intent = shadowOf(system.app).peekNextStartedService();
        system.step();
        return intent;
    }

    private Intent shown() {
        return shadowOf(system.app).getNextStartedActivity();
    }

    @Test
    public void listFillsFromTheFeedThenFromTheSavedFile() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            open();
            assertEquals("Podcast", screen.get().getTitle().toString());
            assertEquals("Episode 3: Winter | Dec 7, 2026 | ", row(0));
            assertEquals("Episode 1: Summer | Oct 5, 2026 | ", row(2));
            system.until(() -> Podcast_1588534445_4207753a9c_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.SAVED);
            assertTrue(system.app.getFileStreamPath("Podcast_1588534445_4207753a9c_playlist.json").isFile());

            shadowOf(screen.get()).clickMenuItem(R.id.refresh);
            assertTrue(sent().getAction().endsWith("PlaylistManager.action.EXPAND"));
            system.settle();
        }
        // The web host is gone: the next start can only show the saved file.
        screen.pause().stop().destroy();
        open();
        assertEquals("Episode 2: Autumn | Nov 2, 2026 | ", row(1));
    }

    @Test
    public void contextMenuDownloadsPlaysDeletesAndShares() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            Podcast_1588534445_4207753a9c activity = open();
            assertEquals("Download and play, Download, Stream, Share", menu(1, "Download"));
            Intent request = sent();
            assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
            assertEquals(EPISODE2, request.getStringExtra("com.za2.extra.FROM_URI"));
            system.until(() -> row(1).endsWith("| Queued"));

            // The downloader's outcome (FileDownloader, issue 2): the file and its broadcast.
            String path = request.getStringExtra("com.za2.extra.TO_PATH");
            Files.copy(Paths.get("stubs/webhost/podcast.example.com/episodes/episode2.wav"), Paths.get(path),
                    StandardCopyOption.REPLACE_EXISTING);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent("com.za2.FileDownloader.broadcast.DOWNLOADED").putExtras(request));
            system.until(() -> row(1).endsWith("| Downloaded"));

            assertEquals("Play, Delete, Share", menu(1, "Play"));
            Intent play = sent();
            assertEquals("com.za2.audio.action.PLAY", play.getAction());
            assertEquals(1, play.getIntExtra("com.za2.extra.TRACK_INDEX", -1));

            menu(1, "Delete");
            system.until(() -> row(1).endsWith("| Ready"));
            assertFalse(new File(path).exists());

            menu(1, "Share");
            Intent share = shown();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to Episode 2: Autumn (Nov 2, 2026) " + EPISODE2, share.getStringExtra(Intent.EXTRA_TEXT));

            menu(2, "Download and play");
            assertTrue(sent().getBooleanExtra("com.za2.extra.AUTOPLAY", false));
        }
    }

    @Test
    public void optionsMenuAndRowTap() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            Podcast_1588534445_4207753a9c activity = open();
            String actions = "";
            for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
                activity.findViewById(id).performClick();
                actions += sent().getAction() + " ";
            }
            shadowOf(activity).clickMenuItem(R.id.stop);
            actions += sent().getAction();
            assertEquals("com.za2.audio.action.PLAY com.za2.audio.action.PAUSE com.za2.audio.action.STOP com.za2.audio.action.STOP", actions);

            shadowOf(activity).clickMenuItem(R.id.share);
            String text = shown().getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.startsWith("Listening to Episode 3: Winter") && text.endsWith("episode3.wav"));

            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, Podcast_1588534445_4207753a9c_PlaylistManager.getCurrentPlaylist().repeatMode);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, Podcast_1588534445_4207753a9c_PlaylistManager.getCurrentPlaylist().repeatMode);

            list().getChildAt(2).performClick();
            Intent episode = shown();
            assertEquals(Podcast_1588534445_4207753a9c_Episode.class.getName(), episode.getComponent().getClassName());
            assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

            shadowOf(activity).clickMenuItem(R.id.preferences);
            PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, shown()).setup().get();
            ListPreference playMode = (ListPreference) ((PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content)).findPreference("DEFAULT_PLAY_MODE");
            assertEquals("Stream", playMode.getSummary().toString());
            playMode.setValue("DOWNLOAD");
            system.step();
            assertEquals("Download and play", playMode.getSummary().toString());
            assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(preferences));
        }
    }
}
