/*
 * Opens the Podcast list screen on a playlist saved beforehand, picks Track info from a row's
 * context menu, and reads the dialog it ends on. Rows 0 to 2 are the feed's episodes, newest
 * first; 3 and 4 are the two live stations. The second test holds the AsyncTask in a queue so the
 * progress dialog can be cancelled before the load runs.
 */
package com.za2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Track info, the list screen's group-6 context item (dialog 3, then dialog 2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private SystemPart system;
    private Podcast_1588534445_4207753a9c activity;

    /** Opens the list on its saved playlist: the feed's 3 episodes, a station, a station without /7.html. */
    private void open() throws Exception {
        String id = "Podcast_1588534445_4207753a9c/podcast_playlist_1";
        // Expanded before the screen starts, so the feed is fetched from the stub host here. The
        // saved file then holds five items: three episodes and two stations.
        Playlist saved = new Playlist.PlaylistExpander(id, id).addTracks(
                new String[] {"http://podcast.example.com/feed.xml", "http://radio.example.com:8000/",
                    "http://quiet.example.com:8000/"},
                new String[] {"", "Radio", "Quiet"}, new String[] {"", "Talk", "Music"},
                new String[] {"rss", "live", "live"}).build();
        system = new SystemPart(RuntimeEnvironment.getApplication()).bindable();
        // This is the file name the Podcast manager loads from, as in PlaylistManagerTest.
        new Playlist.PlaylistStore(saved).write(system.app, "Podcast_1588534445_4207753a9c_playlist.json");
        activity = Robolectric.buildActivity(Podcast_1588534445_4207753a9c.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Five rows in the adapter show that the saved playlist was loaded.
        system.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    private void select(int index) {
        // The row is passed as the item id, under group 6.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, index, 0, "Track info"));
    }

    /** Runs Track info on a row; returns the texts dialog 2 shows: title|station|description. */
    private String trackInfo(int index) {
        select(index);
        // showingTrackInfo is the activity's own flag, read here to wait for the info dialog.
        system.until(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text)
                + "|" + text(dialog, R.id.description_text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
        return shown;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty, so an entry without station text gives an empty middle
        // field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void showsEpisodeAndStationInfo() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            open();
            // Row 2 is the oldest episode. An episode has no station text.
            assertEquals("Episode 1: Summer||Long days by the sea.", trackInfo(2));
            String station = trackInfo(3);
            // (?s) lets .* cross line breaks in the multi-line station text.
            assertTrue(station, station.matches("(?s)Radio\\s+Morning Show\\|.*Listeners: 12 .*Bitrate: 128 kbps\\|Talk"));
            // The stub host has no station page for this station, so only its title and
            // description are shown.
            assertEquals("Quiet||Music", trackInfo(4));
        }
    }

    @Test
    public void cancellingTheProgressStopsTheLoad() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            open();
            // The load waits in this queue, so the cancel comes before it can run.
            List<Runnable> queued = new ArrayList<>();
            // The task's work goes into this list instead of running, until the test runs it by
            // hand.
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            select(3);
            // The task is captured before the cancel so its state can still be checked afterwards.
            InfoLoadTask task = activity.trackInfoTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // The step lets the screen handle the cancel before the queued load runs.
            system.step();
            queued.forEach(Runnable::run);
            system.settle();
            assertTrue(task.isCancelled());
            // The progress dialog is still the latest one, so no info dialog was opened after the
            // cancel.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(activity.showingTrackInfo);
        }
    }
}
