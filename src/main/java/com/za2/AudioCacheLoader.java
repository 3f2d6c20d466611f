/*
 * An IntentService worker: onStartCommand runs on the main thread and can cancel the load in
 * progress, while onHandleIntent runs queued requests one at a time on the worker thread. Each
 * request loads a new AudioCacheMap with its own CancelSignal, registers it when the load
 * completes and reports the outcome by local broadcast. The cancel token field is the state the
 * two threads share.
 */
package com.za2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service which loads an audio cache map from its file and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService
{
    // The broadcast manager is used to report the outcome of each request.
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread, but cancelled from the main thread in onStartCommand and
     * onDestroy.
     */
    private CancelToken activeCancelToken;

    public AudioCacheLoader()
    {
        // The name labels the worker thread.
        super("AudioCacheLoader");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        // Set before any intent is handled, since every request's reply is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // If the service is destroyed mid-load, this makes the running load stop early.
        if (activeCancelToken != null)
        {
            activeCancelToken.cancel();
            activeCancelToken = null;
        }

        super.onDestroy();
    }

    /**
     * Each load request ends in one LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast, which
     * carries the request's extras (FILENAME, MERGE_AND_DELETE). A null or empty FILENAME gives
     * ERROR.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || "com.za2.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
        {
            // Cancelling is handled in onStartCommand.
            return;
        }

        String cacheName = intent.getStringExtra("com.za2.extra.FILENAME");
        String result = "com.za2.AudioCacheLoader.broadcast.ERROR";

        if ((cacheName != null) && (cacheName.length() > 0))
        {
            AudioCacheMap cacheMap = new AudioCacheMap();
            // Each request gets a fresh token, so an earlier cancel does not carry over. The local
            // copy stays usable when onDestroy clears the field.
            CancelToken cancelToken = new CancelSignal();
            activeCancelToken = cancelToken;

            try
            {
                cacheMap.load(this, cacheName, cancelToken);
                // A cancelled load may have returned before adding any items, so its map is not
                // registered.
                if (cancelToken.isCancelled())
                {
                    result = "com.za2.AudioCacheLoader.broadcast.CANCELLED";
                }
                else
                {
                    // Registered before LOADED is sent, so the receiver finds the map under this
                    // name.
                    AudioCacheService.registerCache(cacheName, cacheMap);
                    result = "com.za2.AudioCacheLoader.broadcast.LOADED";
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is caught before IOException, which it extends; in the
                // other order this catch would not compile.
                result = "com.za2.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                // result stays ERROR.
                e.printStackTrace();
            }
            // Cleared after each request so a later cancel does not reach a finished token.
            activeCancelToken = null;
        }

        Intent retval = new Intent();
        retval.setAction(result);
        retval.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied in, so a receiver can match a reply to its FILENAME.
        retval.putExtras(intent);
        broadcastManager.sendBroadcast(retval);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The running load is signalled here on the main thread. super.onStartCommand still
            // queues this intent.
            if ((action != null) && action.equals("com.za2.AudioCacheLoader.action.CANCEL"))
            {
                // Null when no load is running; then only the stop below takes effect.
                if (activeCancelToken != null)
                    activeCancelToken.cancel();

                // Once the service stops, onDestroy cancels any token still set.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
