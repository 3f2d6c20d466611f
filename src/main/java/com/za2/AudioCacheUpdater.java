/*
 * An IntentService that records a finished audio download. It takes a SET_DOWNLOADED request with
 * cache filename, key and path extras, loads the cache map from that file into a new map, marks
 * the key's entry as downloaded at that path, and saves the map back. Each request ends in one
 * local SAVED, CANCELLED or ERROR broadcast carrying the request's extras. As in AudioCacheSaver,
 * onStartCommand goes foreground on Android O and later and, for a CANCEL action, cancels the
 * active load or save and stops the service.
 */
package com.za2;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * A service which updates the audio cache.
 */

public class AudioCacheUpdater extends IntentService
{
    // The broadcast manager is used to report the outcome of each request.
    private LocalBroadcastManager broadcastManager;

    /**
     * Same notification id and channel id as AudioCacheSaver.
     */
    static private int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    static private String CHANNEL_ID = "audio_cache";
    private boolean isForeground;

    /**
     * Volatile because it is written on the worker thread and cancelled from the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile CancelToken activeCancelToken;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)
            this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, the same versions on which onStartCommand posts a
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override public void onDestroy()
    {
        // Cancels a load or save still running on the worker so it can return early.
        if (activeCancelToken != null)
        {
            activeCancelToken.cancel();
            activeCancelToken = null;
        }

        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        // The label lets any failure or cancel leave the request at once with break handling and
        // still reach the foreground cleanup at the end.
        handling:
        if (intent != null)
        {
            final String action = intent.getAction();
            // Putting the constant first makes a null action simply fall through.
            if ("com.za2.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
            {
                /*
                 * An audio file has finished downloading.
                 */

                final String cacheFilename = intent.getStringExtra(
                    "com.za2.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be non-null and non-empty; the matching else
                // branch broadcasts ERROR otherwise.
                if ((cacheFilename != null) && (cacheFilename.length() > 0))
                {
                    final String cacheKey = intent.getStringExtra("com.za2.extra.KEY");
                    if ((cacheKey != null) && (cacheKey.length() > 0))
                    {
                        final String pathName = intent.getStringExtra("com.za2.extra.PATH");
                        if ((pathName != null) && (pathName.length() > 0))
                        {
                            boolean success = false;
                            // A new map is built for each request and loaded from the file, rather
                            // than taken from AudioCacheService.
                            AudioCacheMap cacheMap = new AudioCacheMap();

                            // onDestroy can null the field from the main thread while the load
                            // runs, so the token is read through a local.
                            CancelToken cancelToken = activeCancelToken = new CancelSignal();
                            try
                            {
                                // The load runs on the worker thread; a cancel from onStartCommand
                                // shows up only afterwards, through isCancelled.
                                cacheMap.load(this, cacheFilename, cancelToken);
                                if (cancelToken.isCancelled())
                                {
                                    // Loading the cache map was cancelled.

                                    broadcastCancelled(intent);
                                    // Clearing the field stops a later CANCEL or onDestroy from
                                    // cancelling a load that has finished.
                                    activeCancelToken = null;
                                    break handling;
                                }
                                activeCancelToken = null;
                                success = true;
                            }
                            catch (FileNotFoundException fnf)
                            {
                                // A missing file counts as success, so the entry is set on the new
                                // map and the save below writes it out.
                                success = true;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            // Any other IOException stops the request here, with nothing written.
                            if (!success)
                            {
                                broadcastError(intent);
                                activeCancelToken = null;
                                break handling;
                            }

                            // The three updates for cacheKey are the path, the downloaded flag and
                            // the DOWNLOADED status, all in memory until the save below.
                            cacheMap.setFilePath(cacheKey, pathName);
                            cacheMap.setDownloaded(cacheKey, true);
                            cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.DOWNLOADED);

                            // Now write the updated cache map back out.

                            if ((cacheFilename != null) && (cacheFilename.length() > 0))
                            {
                                // Reset so that only the outcome of the save decides between SAVED
                                // and ERROR.
                                success = false;

                                // A fresh token, so a cancel aimed at the load does not carry over
                                // to the save.
                                cancelToken = activeCancelToken = new CancelSignal();
                                try
                                {
                                    cacheMap.save(this, cacheFilename,
                                        cancelToken);
                                    // A cancelled save sends CANCELLED and leaves the request,
                                    // with no SAVED or ERROR after it.
                                    if (cancelToken.isCancelled())
                                    {
                                        // Saving the cache map was cancelled.

                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    activeCancelToken = null;
                                    success = true;
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }

                                Intent retval;
                                if (!success)
                                {
                                    // An error occurred when writing the cache map.

                                    broadcastError(intent);
                                }
                                else
                                {
                                    // The cache map was written out successfully,

                                    retval = new Intent();
                                    // SAVED is sent only after the save completed without being
                                    // cancelled.
                                    retval.setAction("com.za2.AudioCacheUpdater.broadcast.SAVED");
                                    retval.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        retval.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(retval);
                                }
                            }
                            else
                            {
                                // An invalid name for the cache map.

                                broadcastError(intent);
                            }
                        }
                        else
                        {
                            // An invalid pathname was supplied.

                            broadcastError(intent);
                        }
                    }
                    else
                    {
                        // An invalid key was supplied.

                        broadcastError(intent);
                    }
                }
                else
                {
                    // An invalid filename for the cache map was supplied.

                    broadcastError(intent);
                }
            }
            else if ("com.za2.AudioCacheUpdater.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
        // Reached after every intent, including the early exits through break handling, so the
        // foreground notification never outlives a request.
        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL arrives here while an
     * earlier request may still be running on the worker.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Notification notification = new NotificationCompat.
                    Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
                isForeground = true;
                // Every non-null intent brings the service to the foreground on O and later,
                // including a CANCEL one, which is stopped at once below.
                startForeground(NOTIFICATION_ID, notification);
            }

            final String action = intent.getAction();
            if ((action != null) && action.equals("com.za2.AudioCacheUpdater.action.CANCEL"))
            {
                // Cancels whichever load or save holds the token now; the worker then sends
                // CANCELLED. stopSelf leads to onDestroy, which cancels and clears the token
                // again.
                if (activeCancelToken != null)
                    activeCancelToken.cancel();

                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, where a CANCEL action does nothing
        // more.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Broadcast sender methods
    //

    private void broadcastError(Intent intent)
    {
        // Sends ERROR with the request's extras copied, so a receiver can tell which request
        // failed.
        Intent retval;

        retval = new Intent();
        retval.setAction("com.za2.AudioCacheUpdater.broadcast.ERROR");
        retval.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            retval.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(retval);
    }

    private void broadcastCancelled(Intent intent)
    {
        // Sends CANCELLED with the request's extras copied, the same way broadcastError does.
        Intent retval;

        retval = new Intent();
        retval.setAction("com.za2.AudioCacheUpdater.broadcast.CANCELLED");
        retval.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            retval.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(retval);
    }
}
