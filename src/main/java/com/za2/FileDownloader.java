/*
 * Requests queue and run one at a time on the IntentService worker thread, while onStartCommand
 * handles CANCEL on the main thread. A cancel records its time per URI in cancelTimes and cancels
 * the running token if it matches. begin checks that map, so a queued request that was already
 * cancelled stops before fetching. download streams into a .part file, polls the token between
 * reads, and renames the file on success. The map and the active fields are shared by both threads
 * and are only touched under the service's lock.
 */
package com.za2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A service which downloads one file per request over HTTP into a temporary file next to the
 * target and renames it when complete.
 */
public class FileDownloader extends IntentService
{
    // The broadcast manager is used to report the progress and outcome of each request.
    private LocalBroadcastManager broadcastManager;

    /**
     * The latest CANCEL time per URI: a request for that URI made at or before it is cancelled.
     * Guarded by this service, as are the active fields below.
     */
    private final Map<String, Long> cancelTimes = new HashMap<>();
    /**
     * The active fields describe the request now running, so a CANCEL can tell whether it applies;
     * they are cleared when onHandleIntent ends.
     */
    private String activeUri;
    private long activeTimestamp;
    private CancelToken activeCancelToken;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so every broadcast finds the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // If the service is destroyed mid-download, this makes the running download stop early.
        synchronized (this)
        {
            // The token is null between requests, when there is nothing to stop.
            if (activeCancelToken != null)
                activeCancelToken.cancel();
        }

        super.onDestroy();
    }

    /**
     * Each download request broadcasts DOWNLOADING, then PROGRESS at least once while it
     * fetches, and ends in one DOWNLOADED, CANCELLED or ERROR broadcast. Every broadcast carries
     * all of the request's extras.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        // CANCEL intents still reach this method because onStartCommand passes them on to the
        // queue.
        if ((intent == null) || "com.za2.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // Cancelling is handled in onStartCommand.
            return;
        }

        String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.za2.extra.TO_PATH");
        // A missing TIMESTAMP reads as 0, so any CANCEL recorded for the URI at time 0 or later
        // stops this request.
        CancelToken cancelToken = begin(fromUri, intent.getLongExtra("com.za2.extra.TIMESTAMP", 0L));

        if (cancelToken.isCancelled())
        {
            // A request cancelled before it starts gets only this broadcast, with no DOWNLOADING
            // first.
            broadcast("com.za2.FileDownloader.broadcast.CANCELLED", intent);
        }
        else
        {
            broadcast("com.za2.FileDownloader.broadcast.DOWNLOADING", intent);
            // Unless OVERWRITE is true, an existing target file is kept.
            if (!intent.getBooleanExtra("com.za2.extra.OVERWRITE", false) && new File(toPath).exists())
            {
                // The file is already there; it counts as downloaded without fetching.
                broadcast("com.za2.FileDownloader.broadcast.DOWNLOADED", intent);
            }
            else
            {
                download(intent, fromUri, toPath, cancelToken);
            }
        }

        synchronized (this)
        {
            // Clearing these keeps a later CANCEL from touching the token of a request that has
            // already ended.
            activeUri = null;
            activeCancelToken = null;
        }
    }

    private void download(Intent intent, String fromUri, String toPath, CancelToken cancelToken)
    {
        // Data goes to the target name plus ".part", so "/a/b.mp3" is written as "/a/b.mp3.part"
        // and a partial file never sits under the final name.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.za2.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int responseCode = connection.getResponseCode();
            // Any status other than 200 ends the request with an ERROR whose message reads, for
            // example, "404 Not Found".
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, responseCode + " " + connection.getResponseMessage());
                return;
            }

            // The type is compared without parameters such as "; charset=utf-8".
            String contentType = connection.getContentType();
            // For example, "audio/mpeg; charset=utf-8" becomes "audio/mpeg", and a missing header
            // gives "".
            String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim());
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.za2.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is lowercased before the lookup, so the list must hold lowercase types:
            // "Text/HTML" is looked up as "text/html".
            if ((unacceptable != null) && unacceptable.contains(mimeType.toLowerCase(Locale.ROOT)))
            {
                broadcastError(intent, getString(R.string.unacceptable_content_type, mimeType));
                return;
            }

            // This is -1 when the server gives no length, and it is broadcast as TOTAL_BYTES
            // unchanged.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always report, because now minus 0 passes the
            // 500 ms check.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile))
            {
                byte[] buffer = new byte[8192];
                // The token is checked after each read, so a cancel takes effect within one
                // 8192-byte chunk, and the chunk read at that moment is not written.
                for (int n; ((n = in.read(buffer)) >= 0) && !cancelToken.isCancelled(); )
                {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // At most two progress reports a second, so the receivers are not flooded.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500)
                    {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }

            if (cancelToken.isCancelled())
            {
                // The partial file is removed and the target is left as it was.
                partFile.delete();
                broadcast("com.za2.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // A final report with the full count, because the loop's last report may be up to 500
            // ms older.
            broadcastProgress(intent, progressBytes, totalBytes);
            // A failed rename goes to the catch below, which deletes the part file and broadcasts
            // ERROR.
            if (!partFile.renameTo(new File(toPath)))
                throw new IOException(getString(R.string.unable_to_rename_file, partFile.getPath()));
            broadcast("com.za2.FileDownloader.broadcast.DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            partFile.delete();
            // Some IOExceptions carry no message, and then the exception's own text is used.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally
        {
            // Runs on every exit, including the early returns for a bad status or type.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Makes the request the active one, with a token already cancelled if a CANCEL for its URI
     * came at or after the time it was requested.
     */
    private synchronized CancelToken begin(String fromUri, long timestamp)
    {
        activeUri = fromUri;
        activeTimestamp = timestamp;
        activeCancelToken = new CancelSignal();
        // Example: a CANCEL at 2000 recorded for the URI cancels a request stamped 1500 or 2000
        // but not one stamped 2500.
        Long cancelTime = cancelTimes.get(fromUri);
        if ((cancelTime != null) && (timestamp <= cancelTime))
            activeCancelToken.cancel();
        return activeCancelToken;
    }

    private synchronized void cancel(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // Only the latest time is kept: with 3000 recorded, a CANCEL at 2000 leaves the map
        // unchanged. Entries are never removed.
        if ((cancelTime == null) || (cancelTime < timestamp))
            cancelTimes.put(fromUri, timestamp);
        // The running request stops only if it is for the same URI and was requested at or before
        // this cancel.
        if ((activeCancelToken != null) && fromUri.equals(activeUri) && (activeTimestamp <= timestamp))
            activeCancelToken.cancel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The running download and the queued requests for the URI are cancelled here on the
            // main thread. super.onStartCommand still queues this intent, which then does nothing.
            if ((action != null) && action.equals("com.za2.FileDownloader.action.CANCEL"))
            {
                String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
                if (fromUri != null)
                    cancel(fromUri, intent.getLongExtra("com.za2.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Broadcast sender methods
    //

    private void broadcast(String action, Intent intent)
    {
        broadcastManager.sendBroadcast(reply(action, intent));
    }

    private void broadcastProgress(Intent intent, long progressBytes, long totalBytes)
    {
        Intent retval = reply("com.za2.FileDownloader.broadcast.PROGRESS", intent);
        retval.putExtra("com.za2.extra.PROGRESS_BYTES", progressBytes);
        retval.putExtra("com.za2.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(retval);
    }

    private void broadcastError(Intent intent, String message)
    {
        Intent retval = reply("com.za2.FileDownloader.broadcast.ERROR", intent);
        retval.putExtra("com.za2.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(retval);
    }

    private static Intent reply(String action, Intent intent)
    {
        Intent retval = new Intent();
        retval.setAction(action);
        retval.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can tell requests apart by
        // FROM_URI or TO_PATH.
        retval.putExtras(intent);
        return retval;
    }
}
