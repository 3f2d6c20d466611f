/*
 * Each request runs on the IntentService's worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the sound type from the extras, opens the source through openTrack
 * and builds the media store row. It writes the copy the way the platform version needs and sets
 * the default only when the media store returned a URI. Any IOException or RuntimeException along
 * the way is printed and turns the reply into the error broadcast, so a reply is always sent.
 */
package com.za2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (asset, downloaded
 * file or remote URI) into the matching public sounds folder, adds the copy to the media store and
 * makes it that type's default, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.za2.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.za2.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra falls back to ringtone, which is also the folder publicFolder picks
        // for any type it does not know.
        int type = intent.getIntExtra("com.za2.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean success = false;

        // The source is opened first, so a missing track leaves no entry and no copy behind.
        try (InputStream in = openTrack(item, folder)) {
            // The copy keeps the source's file name: a URI ending in /show/ep12.mp3 gives
            // ep12.mp3, which also drives the MIME guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an unknown extension, and the row then has
            // no MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true for the standard types; any other type sets
            // none.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file in the public folder and hands
                // out the stream that writes it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder(type));
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
                    copy(in, out);
                }
            } else {
                // Before Android 10 the file is written straight into the public folder and only
                // then registered by its path in DATA.
                File directory = Environment.getExternalStoragePublicDirectory(publicFolder(type));
                // The result of mkdirs is ignored; a folder that cannot be made shows up as an
                // IOException from the stream below.
                directory.mkdirs();
                File file = new File(directory, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // A null insert result leaves success false, so the error broadcast goes out and the
            // default is untouched.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                success = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // Sent through LocalBroadcastManager, so only receivers in this process hear it.
        Intent result = new Intent(success ? "com.za2.SetRingtoneService.RINGTONE_SET" : "com.za2.SetRingtoneService.ERROR");
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String publicFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream; it returns 0 only for an empty buffer, which this
        // never passes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The asset in the playlist's folder, else the downloaded copy when the cache holds one, else
     * the remote file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty folder means the asset sits at the root of the assets.
            return getAssets().open(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The map is fetched by this fixed name and may be null when it is not in memory, in which
        // case the track is streamed from its URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }
}
