/*
 * Opens the single-episode screen with a TRACK_INDEX extra, as the list screen does, with the real
 * services behind it. It checks the screen's texts, its play and pause buttons, its seek bar and
 * its download and delete actions. setUp clears the cache map, makes every media source report
 * 754000 ms, and builds the manager's playlist from the four track resource arrays while the stub
 * web host is up. open() and click() settle after acting, so assertions see the screen after the
 * services have answered.
 */
package com.za2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The episode screen, opened as the list screen opens it, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private final SystemPart sp = new SystemPart(RuntimeEnvironment.getApplication());
    private ActivityController<Podcast_1588534445_4207753a9c_Episode> screen;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        // 754000 ms is 12 minutes 34 seconds, which is the "12:34" total the screen must show.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(754000, 0));
        sp.bindable();
        // As the list screen does before it opens an episode: the expanded feed is the manager's playlist.
        String[][] arrays = new String[4][];
        // The arrays are read in the order addTracks takes them: files, titles, descriptions,
        // types.
        int[] ids = {R.array.Podcast_1588534445_4207753a9c_track_files, R.array.Podcast_1588534445_4207753a9c_track_titles,
                R.array.Podcast_1588534445_4207753a9c_track_descriptions, R.array.Podcast_1588534445_4207753a9c_track_types};
        for (int i = 0; i < 4; i++) {
            arrays[i] = sp.app.getResources().getStringArray(ids[i]);
        }
        try (StubWebHost host = SystemPart.webHost()) {
            Podcast_1588534445_4207753a9c_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistExpander("Podcast_1588534445_4207753a9c/podcast_playlist_1", "Podcast")
                            .addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build());
        }
    }

    private Intent episode(int index) {
        // The index goes under a bare "TRACK_INDEX" key, unlike the service's com.za2.extra keys.
        return new Intent(sp.app, Podcast_1588534445_4207753a9c_Episode.class).putExtra("TRACK_INDEX", index);
    }

    private void open(int index) {
        screen = Robolectric.buildActivity(Podcast_1588534445_4207753a9c_Episode.class, episode(index)).setup();
        sp.settle();
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        sp.settle();
    }

    @Test
    public void showsTheEpisodeAndFollowsThePlayer() {
        open(1);
        assertEquals("Episode 2: Autumn", text(R.id.title_text));
        // The track text counts from one, so index 1 reads "2 of 3".
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text).startsWith("Nov 2"));
        assertEquals("Leaves and the first frost.", text(R.id.description_text));
        assertEquals("12:34", text(R.id.time_total));

        AudioService player = sp.service(AudioService.class);
        click(R.id.play);
        assertEquals("http://podcast.example.com/episodes/episode2.wav", player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertEquals("Playing", text(R.id.status_text));
        // Only one of the play and pause buttons is visible at a time, and the pause then swaps
        // them back.
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        // The player moves on: TRACK_CHANGED takes the screen along.
        sp.app.startService(new Intent(player.getActionNext(), null, sp.app, AudioService.class));
        sp.settle();
        // NEXT from index 1 lands on index 2, the oldest episode, and the screen follows it.
        assertEquals("Episode 1: Summer", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
        // The list screen brings the screen forward with an index that has no episode: nothing changes.
        screen.newIntent(episode(3));
        assertEquals("Episode 1: Summer", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
    }

    @Test
    public void aDraggedSeekBarIsTheResumePoint() {
        open(1);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // A user's step along the bar (a twentieth of it), as the arrow key makes it.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // With a 754000 ms bar, a twentieth of it is 37700 ms.
        assertEquals(37700, bar.getProgress());
        // The screen is destroyed and reopened to show that the dragged position was kept, not
        // just held in the live view.
        screen.pause().stop().destroy();
        sp.settle();
        open(1);
        assertEquals(37700, ((SeekBar) view(R.id.seekbar)).getProgress());
        // 37700 ms is 37.7 seconds, which shows as 0:37 because the fraction is dropped.
        assertEquals("0:37", text(R.id.time_current));
    }

    private MenuItem item(int id) {
        return shadowOf(screen.get()).getOptionsMenu().findItem(id);
    }

    /** The titles of the play button's context menu. */
    private String contextMenu() {
        view(R.id.play).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        String titles = "";
        for (int i = 0; i < items.getCount(); i++) {
            // Each title is followed by a semicolon, so a menu of Play and Delete reads
            // "Play;Delete;".
            titles += ((MenuItem) items.getItem(i)).getTitle() + ";";
        }
        dialog.dismiss();
        return titles;
    }

    @Test
    public void downloadShowsProgressAndDeleteTakesItsPlace() throws Exception {
        open(1);
        // Delete is hidden until the episode has a downloaded copy.
        assertFalse(item(R.id.delete).isVisible());
        // Heard right after the screen's own receiver: what the screen shows for each PROGRESS.
        List<Boolean> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.za2.FileDownloader.broadcast.PROGRESS");
        // With DEFAULT among the filter's categories, PROGRESS intents that carry that category
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(sp.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The expected text uses the same short file-size formatting of PROGRESS_BYTES,
                // with 0 when the extra is absent.
                String bytes = Formatter.formatShortFileSize(context, intent.getLongExtra("com.za2.extra.PROGRESS_BYTES", 0));
                progress.add(text(R.id.status_text).startsWith("Downloading " + bytes));
            }
        }, filter);
        try (StubWebHost host = SystemPart.webHost()) {
            screen.get().onOptionsItemSelected(item(R.id.download));
            sp.until(() -> item(R.id.delete).isVisible());
        }
        // The check needs at least one PROGRESS broadcast, and the status must have matched on
        // every one of them.
        assertTrue(!progress.isEmpty() && !progress.contains(false));
        assertFalse(item(R.id.download).isVisible());
        // A downloaded episode's play button menu offers only Play and Delete.
        assertEquals("Play;Delete;", contextMenu());

        screen.get().onOptionsItemSelected(item(R.id.delete));
        // Deleting brings Download back into the options menu and the context menu and hides
        // Delete again.
        sp.until(() -> item(R.id.download).isVisible());
        assertFalse(item(R.id.delete).isVisible());
        assertTrue(contextMenu().contains("Download"));
    }
}
