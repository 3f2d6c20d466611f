/*
 * Robolectric tests of the audio cache. They cover downloads started by intent against a stub web
 * host, the cache map saved, reloaded and updated across playlist files, cancellation before and
 * during work, and size-bound eviction. Each test records the local broadcasts of interest and
 * polls until the expected one appears, so assertions run only after the asynchronous services
 * have reported. Some requests are taken from the started-service queue and delivered by hand to
 * control when they run.
 */
package com.za2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.za2.CacheItem.CacheStatus;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache services and the downloader, through their intents and broadcasts, against the stub web host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Test episodes are this prefix plus a number and ".wav", as in EP + "1.wav".
     */
    static final String EP = "http://podcast.example.com/episodes/episode";
    final SystemPart sp = new SystemPart(RuntimeEnvironment.getApplication());
    /**
     * Every broadcast with these actions is collected here. await searches this list, so earlier
     * broadcasts stay visible until it is cleared.
     */
    final List<Intent> got = sp.heard("com.za2.FileDownloader.broadcast.PROGRESS",
            "com.za2.AudioCache.broadcast.DOWNLOADED", "com.za2.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.za2.AudioCache.broadcast.DELETED", "com.za2.AudioCache.broadcast.SAVED",
            "com.za2.AudioCacheLoader.broadcast.ERROR", "com.za2.AudioCacheUpdater.broadcast.SAVED");

    void start(String action, String uri) {
        // The intent is explicit, so AudioCacheService receives it without filter matching; the
        // track travels in FROM_URI.
        sp.app.startService(new Intent("com.za2.AudioCache.action." + action, null, sp.app, AudioCacheService.class)
                .putExtra("com.za2.extra.FROM_URI", uri));
    }

    /** Runs until a broadcast of that action has an extra equal to value, and returns it. */
    Intent await(SystemPart part, String action, String value) {
        // A one-element array holds the match because the lambda can only capture effectively
        // final locals.
        Intent[] hit = {null};
        part.until(() -> {
            for (Intent intent : got) {
                for (String name : intent.getExtras().keySet()) {
                    // Any extra may hold the value, so a broadcast matches whichever extra carries
                    // the URI or file name; the last match in the list wins.
                    if (intent.getAction().equals(action) && value.equals(intent.getExtras().get(name))) {
                        hit[0] = intent;
                    }
                }
            }
            return hit[0] != null;
        });
        return hit[0];
    }

    @Test
    public void downloadLandsInTheCacheFolderOnceAndDeleteRemovesIt() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            AudioCacheService cache = sp.service(AudioCacheService.class);
            String uri = EP + "1.wav";
            start("DOWNLOAD", uri);
            // The downloaded file's path comes back in TO_PATH.
            File file = new File(await(sp, "com.za2.AudioCache.broadcast.DOWNLOADED", uri)
                    .getStringExtra("com.za2.extra.TO_PATH"));
            assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
            // The file on disk and the progress total must both be 2044 bytes, the body served for
            // this episode.
            assertEquals(2044, file.length());
            // No .part file remains once the download completes.
            assertFalse(new File(file + ".part").exists());
            assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri));
            Intent progress = await(sp, "com.za2.FileDownloader.broadcast.PROGRESS", uri);
            assertEquals(2044, progress.getLongExtra("com.za2.extra.TOTAL_BYTES", 0));

            start("DOWNLOAD", uri);
            // A second request for a cached track is answered without fetching.
            await(sp, "com.za2.AudioCache.broadcast.ALREADY_IN_CACHE", uri);
            // No download was sent, so the download notification is not put back.
            assertTrue(shadowOf(cache).isForegroundStopped());

            start("DELETE", uri);
            await(sp, "com.za2.AudioCache.broadcast.DELETED", uri);
            assertFalse(file.exists());
            // Delete removes both the file and the map entry.
            assertFalse(cache.isFileCached(uri));
        }
    }

    @Test
    public void refusedTypeAndMissingFileEndInErrorAndCancelEndsInCancelled() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            AudioCacheService cache = sp.service(AudioCacheService.class);
            // One URI is a page of a type the cache refuses and the other is absent from the host.
            // Both must end in ERROR, with neither the final nor the temporary file left.
            for (String uri : new String[] {"http://podcast.example.com/index.html", EP + "9.wav"}) {
                start("DOWNLOAD", uri);
                sp.until(() -> cache.getStatus(uri) == CacheStatus.ERROR);
                assertFalse(new File(cache.getFilePath(uri)).exists());
                assertFalse(new File(cache.getTempPath(uri)).exists());
            }

            // The downloader is handed the cancel before it picks the request up.
            String uri = EP + "2.wav";
            cache.startDownload(uri, false, false, null);
            // The downloader's start request is taken off the queue so that it runs only when
            // delivered below, after the cancel.
            Intent request = shadowOf(sp.app).getNextStartedService();
            cache.cancelDownload(uri);
            sp.step();
            sp.service(FileDownloader.class).onStartCommand(request, 0, 0);
            sp.until(() -> cache.getStatus(uri) == CacheStatus.CANCELLED);
            // A cancelled download leaves no file in the cache.
            assertFalse(new File(cache.getFilePath(uri)).exists());

            // A request made after the cancel is not cancelled.
            sp.settle();
            start("DOWNLOAD", uri);
            await(sp, "com.za2.AudioCache.broadcast.DOWNLOADED", uri);
        }
    }

    @Test
    public void cacheMapOutlivesTheServiceAndAnotherPlaylistsFileGetsTheDownload() throws Exception {
        try (StubWebHost host = SystemPart.webHost()) {
            AudioCacheService cache = sp.service(AudioCacheService.class);
            String uri = EP + "3.wav";
            // Set before any file is selected: the first file selected takes it over.
            cache.setProgressWithStatus(uri, 4321, CacheStatus.PAUSED);
            cache.selectCurrentFile("cacheTestA");
            sp.settle();
            // SAVE_CACHE writes the current map, and its SAVED broadcast carries the file name.
            sp.app.startService(new Intent("com.za2.AudioCache.action.SAVE_CACHE", null, sp.app, AudioCacheService.class));
            await(sp, "com.za2.AudioCache.broadcast.SAVED", "cacheTestA");

            // A new process: the service is gone and no map is in memory.
            cache.onDestroy();
            // Clearing the registered map means the next service must load cacheTestA from
            // storage.
            AudioCacheService.registerCache("cacheTestA", null);
            SystemPart next = new SystemPart(sp.app);
            AudioCacheService again = next.service(AudioCacheService.class);
            again.selectCurrentFile("cacheTestA");
            // Loading is asynchronous, so the status is polled until the saved PAUSED entry
            // appears.
            next.until(() -> again.getStatus(uri) == CacheStatus.PAUSED);
            assertEquals(4321, again.getProgress(uri));

            // The download finishes after the user moved to playlist B (and A's map was saved).
            String other = EP + "1.wav";
            again.startDownload(other, false, false, null);
            Intent request = shadowOf(sp.app).getNextStartedService();
            // Clearing drops the earlier SAVED for cacheTestA, so the next await waits for the
            // save caused by switching to cacheTestB.
            got.clear();
            again.selectCurrentFile("cacheTestB");
            await(next, "com.za2.AudioCache.broadcast.SAVED", "cacheTestA");
            // The download runs only now, with cacheTestB current.
            next.service(FileDownloader.class).onStartCommand(request, 0, 0);
            await(next, "com.za2.AudioCacheUpdater.broadcast.SAVED", other);
            // Reading cacheTestA back from storage shows the finished download was recorded in the
            // file it was started under, next to the older PAUSED entry.
            AudioCacheMap a = new AudioCacheMap();
            a.load(sp.app, "cacheTestA", new CancelSignal());
            assertTrue(a.isCached(other));
            assertEquals(CacheStatus.DOWNLOADED, a.getStatus(other));
            assertEquals(CacheStatus.PAUSED, a.getStatus(uri));

            // A loader request with an empty file name must end in the loader's ERROR broadcast.
            sp.app.startService(new Intent(sp.app, AudioCacheLoader.class).putExtra("com.za2.extra.FILENAME", ""));
            await(next, "com.za2.AudioCacheLoader.broadcast.ERROR", "");
        }
    }

    @Test
    public void saverDestroyedMidSaveReportsCancelled() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // One entry gives the saver something to write.
        map.setStatus(EP + "1.wav", CacheStatus.PAUSED);
        AudioCacheService.registerCache("saverTest", map);
        AudioCacheSaver saver = sp.service(AudioCacheSaver.class);
        List<Intent> replies = sp.heard("com.za2.AudioCacheSaver.broadcast.SAVED",
                "com.za2.AudioCacheSaver.broadcast.CANCELLED", "com.za2.AudioCacheSaver.broadcast.ERROR");
        // The save runs on its own thread so this thread can destroy the service while the save
        // waits.
        Thread worker = new Thread(() -> saver.onHandleIntent(new Intent().putExtra("com.za2.extra.FILENAME", "saverTest")));
        // The map is held while the worker starts its save, so the service is destroyed mid-save.
        synchronized (map) {
            worker.start();
            // BLOCKED means the worker is waiting for a monitor, here the one held above; the
            // isAlive check ends the loop if the worker finishes first.
            while (worker.getState() != Thread.State.BLOCKED && worker.isAlive()) {
                Thread.sleep(1);
            }
            saver.onDestroy();
        }
        worker.join();
        sp.step();
        // Exactly one reply is sent, and it is CANCELLED rather than SAVED or ERROR.
        assertEquals(1, replies.size());
        assertEquals("com.za2.AudioCacheSaver.broadcast.CANCELLED", replies.get(0).getAction());
    }

    @Test
    public void evictionPastTheBoundDeletesTheFile() throws Exception {
        sp.service(AudioCacheService.class);
        List<String> evicted = new ArrayList<>();
        // A bound of 1 lets the map hold one entry; the listener records each evicted key with its
        // deleted flag.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) -> evicted.add(key + " " + deleted));
        File file = new File(map.createFilePath(EP + "1.wav"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilePath(EP + "1.wav", file.getPath());
        // Adding a second key pushes the first past the bound, which deletes its file at once.
        map.setStatus(EP + "2.wav", CacheStatus.QUEUED);
        assertFalse(file.exists());
        // Only the first key was evicted, and the listener was told its file was deleted.
        assertEquals(List.of(EP + "1.wav true"), evicted);
    }
}
