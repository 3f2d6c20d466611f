/*
 * Checks SetRingtoneService, which takes an audio item and a ringtone type, stores the sound as a
 * media store entry, makes it the default for that type, and replies with a local RINGTONE_SET or
 * ERROR broadcast. setAsSound starts the service and steps SystemPart until listen has recorded
 * the reply. describe and contents read the resulting entry back. The first test fetches episodes
 * from the stub host. The second registers an AudioCacheMap holding a downloaded file for a URI
 * the host lacks, so only the cached copy can succeed.
 */
package com.za2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String EPISODES = "http://podcast.example.com/episodes/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemPart system = new SystemPart(app);
    /**
     * Filled by the receiver and cleared by each setAsSound call, so its first entry is the reply
     * to the latest request.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void episodeBecomesTheNotificationSoundAndAMissingOneIsAnError() throws Exception {
        listen();
        try (StubWebHost host = SystemPart.webHost()) {
            assertEquals("RINGTONE_SET", setAsSound(EPISODES + "episode1.wav", RingtoneManager.TYPE_NOTIFICATION));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            // The entry lies in "Notifications", keeps the episode's file name, and has
            // IS_NOTIFICATION set to 1 for the notification type.
            assertEquals("Notifications episode1.wav 1", describe(sound));
            // The stored bytes equal the stub host's file, so the sound is copied unchanged.
            assertArrayEquals(Files.readAllBytes(new File("stubs/webhost/podcast.example.com/episodes/episode1.wav").toPath()),
                    contents(sound));

            assertEquals("ERROR", setAsSound(EPISODES + "missing.wav", RingtoneManager.TYPE_NOTIFICATION));
            // A failed request leaves the earlier default in place.
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    @Test
    public void downloadedCopyIsUsedWhenTheCacheHoldsOne() throws Exception {
        listen();
        NetworkUtils.setContext(app);
        AudioCacheMap cache = new AudioCacheMap();
        String uri = EPISODES + "gone.wav";
        // The cache chooses the path for this URI. Three known bytes written there let the test
        // tell the cached copy from anything fetched.
        File downloaded = new File(cache.createFilePath(uri));
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[] {1, 2, 3});
        cache.setFilePath(uri, downloaded.getPath());
        cache.setDownloaded(uri, true);
        // The registration is static and would outlive this test, so the finally block clears it
        // again.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try (StubWebHost host = SystemPart.webHost()) {
            // the web host has no gone.wav: only the downloaded file can be copied
            assertEquals("RINGTONE_SET", setAsSound(uri, RingtoneManager.TYPE_RINGTONE));
            assertArrayEquals(new byte[] {1, 2, 3},
                    contents(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    private void listen() {
        IntentFilter filter = new IntentFilter("com.za2.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.za2.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The namespace is stripped, so results hold only RINGTONE_SET or ERROR.
                results.add(intent.getAction().replace("com.za2.SetRingtoneService.", ""));
            }
        }, filter);
    }

    /** Starts the service as the list screen does and returns the outcome it broadcasts. */
    private String setAsSound(String uri, int type) {
        results.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.za2.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Episode", ""));
        intent.putExtra("com.za2.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.za2.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        // startService only queues the intent. until hands it to the service and waits for the
        // reply broadcast.
        system.until(() -> !results.isEmpty());
        return results.get(0);
    }

    /** The media store entry's folder, name and notification flag. */
    private String describe(Uri sound) {
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION};
        try (Cursor entry = app.getContentResolver().query(sound, columns, null, null, null)) {
            entry.moveToFirst();
            return entry.getString(0) + " " + entry.getString(1) + " " + entry.getInt(2);
        }
    }

    private byte[] contents(Uri sound) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            return in.readAllBytes();
        }
    }
}
