/*
 * An IntentService that saves an in-memory audio cache map, found through
 * AudioCacheService.getCacheMap by the FILENAME extra, back to storage on its worker thread. It
 * reports the outcome as a local SAVED, CANCELLED or ERROR broadcast that carries the request's
 * extras. onStartCommand runs on the main thread before each intent is queued: on Android O and
 * later it puts the service in the foreground, and for a CANCEL action it also cancels the running
 * save and stops the service. The cancel token field is shared by the worker thread,
 * onStartCommand and onDestroy.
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

import java.io.IOException;

/*
 * A service which saves an audio cache map.
 */

public class AudioCacheSaver extends IntentService
{
    // The broadcast manager is used to report the outcome of each request.
    private LocalBroadcastManager broadcastManager;

    /**
     * AudioCacheUpdater uses the same notification id and channel id.
     */
    static private int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    static private String CHANNEL_ID = "audio_cache";
    /**
     * Set when startForeground is called, so the later cleanup calls stopForeground only when it
     * is needed.
     */
    private boolean isForeground;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read and cancel it on the main thread.
     */
    private volatile CancelToken activeCancelToken;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)
            this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and onStartCommand posts a notification on
        // the same versions only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Keeps the notification quiet: hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override public void onDestroy()
    {
        // Cancels a save that may still be running on the worker, so it can stop early once the
        // service is torn down.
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

    // This is invoked on a worker thread.
    @Override protected void onHandleIntent(Intent intent)
    {
        String cacheName = intent.getStringExtra("com.za2.extra.FILENAME");
        boolean success = false;

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
        // A missing map or a null or empty name skips the save, leaving success false so that
        // ERROR is broadcast.
        if ((cacheMap != null) && (cacheName != null) && (cacheName.length() > 0))
        {
            // Each request gets a fresh token, so an earlier cancel does not carry over. It is
            // read through a local, since onDestroy clears the field.
            CancelToken cancelToken = activeCancelToken = new CancelSignal();

            try
            {
                // Both outcomes after save returns count as success, so a cancelled save sends
                // CANCELLED and never ERROR as well.
                cacheMap.save(this, cacheName, cancelToken);
                Intent retval;
                if (cancelToken.isCancelled())
                {
                    retval = new Intent();
                    retval.setAction("com.za2.AudioCacheSaver.broadcast.CANCELLED");
                    retval.addCategory(Intent.CATEGORY_DEFAULT);
                    // Copying the request extras lets a receiver match the reply to its request,
                    // for example by the FILENAME extra.
                    if (intent != null)
                        retval.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(retval);
                }
                else
                {
                    retval = new Intent();
                    retval.setAction("com.za2.AudioCacheSaver.broadcast.SAVED");
                    retval.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        retval.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(retval);
                }
                success = true;
            }
            catch (IOException e)
            {
                // success stays false here, so ERROR is broadcast below.
                e.printStackTrace();
            }
        }

        if (!success)
        {
            Intent retval = new Intent();
            retval.setAction("com.za2.AudioCacheSaver.broadcast.ERROR");
            retval.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                retval.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(retval);
        }

        // Leaves the foreground after each handled intent, whatever its outcome.
        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }
    }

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
                startForeground(NOTIFICATION_ID, notification);
            }

            final String action = intent.getAction();
            if ((action != null) &&
                action.equals("com.za2.AudioCacheSaver.action.CANCEL"))
            {
                // Only the save in progress is cancelled, and the worker sees it through
                // isCancelled once save returns; stopSelf leads to onDestroy, which cancels and
                // clears the token again.
                if (activeCancelToken != null)
                    activeCancelToken.cancel();

                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }

        // The superclass queues the intent, including a CANCEL one, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
