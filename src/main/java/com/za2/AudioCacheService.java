/*
 * Keeps an audio cache map for one current playlist file, plus a static registry of maps keyed by
 * playlist filename, and turns start intents and AudioCacheApi calls into downloads, deletions,
 * saves and loads. Each download is sent to the FileDownloader service, and saves and loads go to
 * the AudioCacheSaver and AudioCacheLoader services; their results come back as local broadcasts
 * to the inner receivers. The receivers update the current map, the pending-download set, the
 * active-download counter and the saving and loading filenames that the methods share. When the
 * counter falls back to zero, the service saves changed data and leaves the foreground. onCreate
 * must run first, because it sets up the broadcast manager, the notification channel and all
 * receivers.
 */
package com.za2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map of the current playlist file, starts downloads and
 * deletions of cached audio, has cache maps loaded and saved by helper services
 * and reports every change through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Registry of cache maps by playlist filename, created on first registerCache and shared by
	 * every instance. startSaving registers a map before saving it, selectFile registers one
	 * before loading it, and mergeAndDelete drops the entry of a file once it has been merged.
	 */
	private static Map<String, AudioCacheMap> cacheMapsByKey;

	/**
	 * The four receivers are created and registered in onCreate and unregistered and nulled in
	 * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Filename of the map held in cache. It stays empty until selectCurrentFile or selectFile sets
	 * it. Download requests are tagged with it so results can be matched to the current playlist.
	 */
	private String currentFile = "";
	/**
	 * Filename of the save in flight. startSaving skips a second save of the same name, and each
	 * saver result clears it to empty, which allows a later save of that file.
	 */
	private String savingFile;
    /**
     * Filename of the load in flight. loadFile skips a repeat request for it, and a LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR result for that name clears it.
     */
    private String loadingFile;

    /**
     * A file to load once the running save ends. The saver receiver calls loadFile on it after
     * SAVED, CANCELLED or ERROR and then clears it, and loadFile also clears it when it loads that
     * name.
     */
    private String pendingFile = "";

    /**
     * Set in onCreate. Every broadcast and receiver registration goes through it, so any method
     * that broadcasts needs onCreate to have run.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * hasUnsavedChanges compares these two. Example: a save starts at 900, a status changes at
     * 1000, and SAVED then sets lastSaveTime to 900; because 1000 > 900, the change still counts
     * as unsaved.
     */
    private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * When the running save started; a change after it is not in the saved file.
	 */
	private long savingStartTime;
	/**
	 * Foreground downloads not yet finished. startForegroundNotification raises it, and each
	 * downloaded, cancelled or failed pending item lowers it. On reaching zero or below, it is
	 * clamped to zero, changes are saved and the foreground state ends.
	 */
	private int activeDownloads;
    /**
     * URIs with a download in flight. It is created on first add and set back to null once
     * emptied, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener to which broadcastListener forwards each status change after
     * broadcasting it; null means none.
     */
    private AudioCacheApi.StatusChangeListener statusListener;

	/**
	 * Set in onCreate and used to post progress updates under the same id as the foreground
	 * notification.
	 */
	private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes only the
     * text and bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts one more active download before calling startForeground. Repeated calls with the same
     * id replace the notification shown rather than adding a new one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
	    return 1024;
    }

    /**
     * With a live instance, this saves only if something changed since the last save. Otherwise it
     * starts the service with SAVE_CACHE and ONLY_IF_CHANGED, which onStartCommand handles the
     * same way.
     */
    static void saveCache(Context context, AudioCacheService cacheSvc) {
        if (cacheSvc != null) {
            cacheSvc.saveIfChanged();
        } else {
            // The intent carries no FILENAME, so onStartCommand falls back to the currentFile of
            // the instance that receives it.
            Intent saveIntent = new Intent("com.za2.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.za2.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the entry under that name, and any other
     * map replaces the entry.
     */
    public static void registerCache(String name, AudioCacheMap cacheMap) {
	    if (name != null && name.length() > 0) {
	        if (cacheMapsByKey == null) {
                cacheMapsByKey = new ConcurrentHashMap<>();
            }
            if (cacheMapsByKey != null) {
	            if (cacheMap != null) {
                    cacheMapsByKey.put(name, cacheMap);
                } else {
                    cacheMapsByKey.remove(name);
                }
            }
        }
    }

    /**
     * Records the file under the key "notfound_" plus its name in private preferences, and
     * loadAndMerge reads the same key to skip it. apply updates memory at once and writes to disk
     * in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name or a null map, or while a save of the same name is running.
     * The intent carries only the filename, so the map is first registered under that name, where
     * getCacheMap can find it.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                saveIntent.putExtra("com.za2.extra.FILENAME", filename);
                savingFile = filename;
                // Taken before the save starts, so a change made while it runs leaves
                // lastChangeTime above the lastSaveTime that SAVED sets.
                savingStartTime = System.currentTimeMillis();
                // On newer platforms this starts a foreground service; on older ones it falls back
                // to a plain startService.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts. When an item's file is removed, it
     * broadcasts DELETED if the file was deleted and an ERROR with a message if it was not.
     */
    private AudioCacheMap.EvictionListener evictionListener
        = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onItemRemoved(String key, String path, boolean wasDeleted) {
            // The file of an item was removed from this cache map.
            if (wasDeleted) {
                broadcastDeleted(key, path);
            } else {
                // The file could not be deleted.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

	/**
	 * Field initializers run in textual order, so evictionListener is already set here.
	 * broadcastListener is attached later, in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);

    /**
     * Every status change in the map goes through here. Updating lastChangeTime first is what
     * makes hasUnsavedChanges true, and the STATUS_CHANGE broadcast and the extra listener follow.
     */
    private AudioCacheApi.StatusChangeListener broadcastListener = new AudioCacheApi.StatusChangeListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // The status has changed on an item in the cache.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The status travels as its enum name, so receivers compare strings. The item key goes under
     * FILE.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheStatus status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.za2.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.za2.extra.STATUS", status.name());
        statusIntent.putExtra("com.za2.extra.FILE", key);
        localBroadcast.sendBroadcast(statusIntent);
    }

    /**
     * If no map for the file is in memory, an empty one, or with replaceCurrent the current one,
     * is made current at once and a load is started. The LOADED broadcast later calls this again
     * with replaceCurrent set, which merges whatever was added in the meantime. The outgoing map
     * is not registered here; callers do that.
     */
    private void selectFile(String filename, boolean replaceCurrent) {
        // Looks in the static registry first, so a map saved or loaded earlier under this name is
        // reused without a new load.
        AudioCacheMap nextCache = AudioCacheService.getCacheMap(filename);
        if (nextCache == null) {
            // The cache was not found in memory for this file. Create and load it.
            if (!replaceCurrent || cache == null)
                cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
            // A fresh map, or the current one kept, is registered under the new name before the
            // load starts. This way a later LOADED for it finds a map through getCacheMap and
            // takes the merge branch.
            cache.statusListener = broadcastListener;
            AudioCacheService.registerCache(filename, cache);
            loadFile(filename);
        } else {
            // Use the cache already in memory.
            nextCache.evictionListener = evictionListener;
            // An adopted map may have been built by a saver or loader, so both listeners are set
            // again to route its events here.
            nextCache.statusListener = broadcastListener;
            if (replaceCurrent && cache != null) {
                // Example: items A and B are added while file X loads. When X arrives with item C,
                // X's map takes A and B by merge and becomes current. When both are the same
                // object, the merge is skipped.
                if (nextCache != cache) {
                    // Merge the current cache map into the one of the requested file
                    nextCache.merge(cache);
                }
            }
            cache = nextCache;
        }
        currentFile = filename;
    }

    /**
     * Returns false for an empty name, for the current file, or when no map is registered under
     * that name. Otherwise the loaded map takes in the current one, becomes current under
     * currentFile, and its own file and registry entry are removed.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap theCache = AudioCacheService.getCacheMap(filename);
            if (theCache != null) {
                theCache.evictionListener = evictionListener;
                theCache.statusListener = broadcastListener;
                if (theCache != cache) {
                    // Merge the current cache into the loaded one
                    if (cache != null) {
                        theCache.merge(cache);
                    }
                }
                cache = theCache;
                // The merged map replaces the entry for the current file, so the next save writes
                // the merged content.
                AudioCacheService.registerCache(currentFile, cache);
                // now delete the file
                File cacheFile = getFileStreamPath(filename);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask((success) -> {
                        // Nothing to do once the file is gone.
                    });
                    task.execute(cacheFilePath);
                }
                // Marks the file as not found so that loadAndMerge never requests it again, even
                // if its deletion is still running.
                AudioCacheService.markNotFound(this, filename);
                if (filename != null && filename.length() > 0) {
                    if (cacheMapsByKey != null) {
                        cacheMapsByKey.remove(filename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty key, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMapsByKey != null) {
            return cacheMapsByKey.get(key);
        }
        return null;
    }

    /**
     * Saves under currentFile. startSaving ignores an empty currentFile, so nothing is saved
     * before a file is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Sent when a download request finds the file already present, so listeners get the local path
     * without a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCache = new Intent();
        alreadyInCache.setAction("com.za2.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra("com.za2.extra.FROM_URI", fromUri);
        alreadyInCache.putExtra("com.za2.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(alreadyInCache);
    }

    /**
     * Handles loader results. Results flagged MERGE_AND_DELETE come from loadAndMerge and go to
     * mergeAndDelete. Other results count only for the file being loaded or the current file, and
     * a load of a file that is no longer current is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	    @Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("com.za2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile
                    = intent.getStringExtra("com.za2.extra.FILENAME");
                if (loadedFile != null && loadedFile.length() > 0) {
                    if (intent.getBooleanExtra("com.za2.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache map into the current one and delete its file.
                        if (mergeAndDelete(loadedFile)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                    } else {
                        // The user may have switched files while this load ran, so only a result
                        // for the current file is adopted.
                        if (loadedFile.equals(currentFile)) {
                            // replaceCurrent is true here, so items added to the map while it
                            // loaded are merged into the loaded map rather than lost.
                            selectFile(loadedFile, true);
                            if (loadedFile.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Marks the newly selected content as changed, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                            // Clearing this lets a later loadFile of the same name send a new
                            // request.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.za2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	            String cancelledFile
                    = intent.getStringExtra("com.za2.extra.FILENAME");
	            // Only a cancel of the load in flight is reported; a stale one is dropped.
	            if (cancelledFile != null && cancelledFile.equals(loadingFile)) {
                    // item was cancelled
                    broadcastCancelled(cancelledFile);
                    loadingFile = "";
                }
            } else if ("com.za2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	            String unloadedFile
                    = intent.getStringExtra("com.za2.extra.FILENAME");
                // A missing file in merge mode is only recorded so loadAndMerge skips it from then
                // on. Listeners are not told.
                if (intent.getBooleanExtra("com.za2.extra.MERGE_AND_DELETE", false)) {
                    // Remember that this file is missing so it is not merged again.
                    AudioCacheService.markNotFound(AudioCacheService.this, unloadedFile);
                } else {
                    if (unloadedFile != null && unloadedFile.equals(loadingFile)) {
                        // broadcast the error.
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.za2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            String failedFile = intent.getStringExtra("com.za2.extra.FILENAME");
                // Failures of merge-mode loads are not reported, and neither is an error for a
                // file other than the one loading.
                if (!intent.getBooleanExtra("com.za2.extra.MERGE_AND_DELETE", false) && failedFile != null
                    && failedFile.equals(loadingFile)) {
                    // broadcast the error.
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results. Each branch acts only for the file in savingFile, clears it, and then
     * starts the load waiting in pendingFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.za2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.za2.extra.FILENAME");

                if (savedFile != null) {
                    if (savedFile.equals(savingFile)) {
                        // Uses the start time of the save, not the arrival time, so changes made
                        // while it ran are still seen as unsaved.
                        lastSaveTime = savingStartTime;
                        broadcastSaved(savedFile);
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.za2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.za2.extra.FILENAME");
                if (cancelledFile != null && cancelledFile.equals(savingFile)) {
                    // item was cancelled
                    broadcastCancelled(cancelledFile);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.za2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String failedFile = intent.getStringExtra("com.za2.extra.FILENAME");
                if (failedFile != null && failedFile.equals(savingFile)) {
                    // broadcast the error.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Both times start at zero, so this stays false until the first status change.
     */
    private boolean hasUnsavedChanges() {
	    return lastChangeTime > lastSaveTime;
    }

	/**
	 * Takes the part after the last forward slash, or, when the path has none, after the last
	 * backslash. Example: "/a/b/c.mp3" gives "c.mp3", "a\b" gives "b", a name without either is
	 * returned as is, and null gives "".
	 */
	static String getFileName(String filePath) {
		if (filePath == null) {
			return "";
		}

		int slashIndex = filePath.lastIndexOf('/');
		if (slashIndex < 0) slashIndex = filePath.lastIndexOf('\\');
		if (slashIndex >= 0) filePath = filePath.substring(slashIndex + 1);
		return filePath;
	}

	/**
	 * Built lazily on the channel that onCreate creates on newer platforms. setOnlyAlertOnce keeps
	 * progress updates from alerting again, and setOngoing keeps the notification from being
	 * swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
	    if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
	    return notificationBuilder;
    }

	/**
	 * Saves the current map under the given name; startSaving ignores an empty name.
	 */
	private void saveToCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Duplicates are ignored, so a URI is pending once however often it is added.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Order matters: the broadcast manager comes first because every receiver registers with it.
     * The channel must exist before the first notification is posted on newer platforms.
     */
    @Override
	public void onCreate() {
		super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Download notices are kept quiet: low importance, hidden on the lock screen, and no
            // badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually built a map already. This replaces it only if it is
        // missing or the shared EMPTY map, and then the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
        }
        cache.statusListener = broadcastListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.za2.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.za2.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.za2.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.za2.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.za2.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.za2.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.za2.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.za2.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Reset when the receiver registers, so no save is treated as running when the
                // service starts.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.za2.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.za2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.za2.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.za2.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Reset for the same reason, so a fresh instance has no load in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.za2.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.za2.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.za2.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
	}

	/**
	 * Receivers are unregistered first, so a save started here by saveIfChanged reports to no
	 * receiver of this instance. The map may stay in the static registry, so its listeners are
	 * detached to keep it from calling this instance again.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
		saveIfChanged();
		if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
		super.onDestroy();
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
	    // Returning true makes the platform call onRebind instead of onBind when a client binds
	    // again.
	    return true;
    }

	@Override
    public void onLowMemory() {
	    super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	    super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the action of the start intent. The intent and its action must be non-null,
	 * since both are dereferenced directly.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    String action = intent.getAction();

	    if (action.equals("com.za2.AudioCache.action.START")) {
            // Nothing to do beyond starting the service.
        } else if (action.equals("com.za2.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.za2.extra.FILENAME");
            // A request without FILENAME acts on the current file. If no file is current either,
            // the name stays empty and the save or load does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Save unconditionally unless asked to save only changed data
            if (!intent.getBooleanExtra("com.za2.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals("com.za2.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.za2.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.za2.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.za2.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
            boolean bOverwrite = intent.getBooleanExtra("com.za2.extra.OVERWRITE", false);
            boolean bAutoplay = intent.getBooleanExtra("com.za2.extra.AUTOPLAY", false);
            // The autoplay intent is passed through to the downloader and sent back with the
            // result, and the receivers fire it once the file is ready.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.za2.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, bOverwrite, bAutoplay, autoplayIntent);
        } else if (action.equals("com.za2.AudioCache.action.DELETE")) {
            // Delete the cached file for this uri.
            String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * -1 means no map is held, which is the case after onDestroy.
     */
    @Override public final int getProgress(String fromUri) {
        if (cache != null) return cache.getProgress(fromUri);
        return -1;
    }

    /**
     * These setters forward to the current map and do nothing without one. A status change made
     * through the map reaches broadcastListener and updates lastChangeTime.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    public final void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) cache.setProgress(fromUri, progress, status);
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    /**
     * A plain request: no overwrite and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri, boolean bAutoplay) {
        return startDownload(fromUri, false, bAutoplay, null);
    }

    /**
     * A URI that is already pending returns true without a second request. The foreground counter
     * is raised only when a download request is sent, so the already-cached and offline exits
     * leave it alone. It returns false when offline or when there is no map or URI.
     */
    public final boolean startDownload(String fromUri, boolean bOverwrite, boolean bAutoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With bOverwrite, the cache check is skipped and the file is fetched again.
            if (!bOverwrite && cache.isCached(fromUri)) {
                // file was already downloaded
                String localPath = cache.getFilePath(fromUri);
                // The map's entry is trusted only if the file is still on disk. If the file is
                // gone, the code falls through and downloads it again.
                if (new File(localPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, localPath);
                    return true;
                }
            }
            // Offline requests return false without touching the counter or the item status.
            if (NetworkUtils.isConnected()) {
                Notification notification = getNotificationBuilder()
                    .setContentText("").build();

                // Keep the service in the foreground while downloads are running.
                startForegroundNotification(notification);
                // QUEUED goes through the map's status listener, which broadcasts it and marks the
                // map as changed.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                File audioPath = new File(cache.getDirectory());
                audioPath.mkdirs();
                // The local path is created and stored in the map before the request, so TO_PATH
                // reads back the stored value.
                String filePath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.za2.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.za2.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.za2.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.za2.extra.AUTOPLAY", bAutoplay);
                // Tags the request with the current playlist file. The receiver can then tell
                // whether a result belongs to the current map even after the file has changed.
                downloadIntent.putExtra("com.za2.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.za2.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.za2.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.za2.extra.OVERWRITE", false);
                // Passed to the downloader as content types to reject; an HTML reply in place of
                // audio is one such case.
                ArrayList<String> unacceptableContentTypes = new ArrayList<>();
                unacceptableContentTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.za2.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
                startService(downloadIntent);
                // Added only after the request is sent. A DOWNLOADED result clears it, while
                // isPending decides whether the counter drops.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent theIntent = new Intent();
        theIntent.setAction("com.za2.AudioCache.broadcast.DOWNLOADED");
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra("com.za2.extra.FROM_URI", fromUri);
        theIntent.putExtra("com.za2.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(theIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.za2.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.za2.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(savedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.za2.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.za2.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(cancelledIntent);
    }

    /**
     * These getters forward to the current map and return a neutral value (false, "", an empty
     * item or NONE) when no map is held.
     */
    public final boolean isFileCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Path of a file of that name in the cache folder.
     */
    public final String getCachedFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final String getTempPath(String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasCacheEntry(String fromUri) {
        if (cache != null) {
            return cache.hasEntry(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Handles downloader results. A result counts if its AUDIO_CACHE_FILENAME matches the current
     * file or if the current map has an entry for the URI. Only DOWNLOADED also reaches results
     * from other playlists, which it passes to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.za2.extra.AUDIO_CACHE_FILENAME");
            boolean inCurrentPlaylist = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.za2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentPlaylist || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.za2.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // DOWNLOADING adds the URI to the pending set, so later results for it are
                        // counted as pending.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.za2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // remove the entry from pending downloads
                String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentPlaylist || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.za2.extra.TO_PATH");
                        // The file is marked downloaded before its status becomes DOWNLOADED, so a
                        // status listener already sees it as present.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.za2.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent
                                = intent.getParcelableExtra("com.za2.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the removal below, because isPending would be false
                        // afterwards.
                        boolean wasPending = inCurrentPlaylist || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last active download ends, the cache is saved if changed, and
                        // stopForeground(true) also removes the notification.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The item belongs to the map of another playlist file, so this forwards it to
                    // AudioCacheUpdater. This happens even when the current map also holds the
                    // URI.
                    if (!inCurrentPlaylist) {
                        // The item belongs to the cache map of another playlist file;
                        // let the updater record the download there.
                        String cacheFilename = intent.getStringExtra("com.za2.extra.AUDIO_CACHE_FILENAME");
                        String key = intent.getStringExtra("com.za2.extra.FROM_URI");
                        String path = intent.getStringExtra("com.za2.extra.TO_PATH");

                        // All three values are needed by the updater; if any is missing, the
                        // result is dropped.
                        if (cacheFilename == null || cacheFilename.isEmpty() ||
                            key == null || key.isEmpty() ||
                            path == null || path.isEmpty()) {
                            return;
                        }

                        Intent setDownloaded = new Intent("com.za2.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // Copies all downloader extras, including AUTOPLAY and its intent, so
                            // the updater's SAVED result can fire autoplay.
                            setDownloaded.putExtras(intent.getExtras());
                        }

                        setDownloaded.putExtra("com.za2.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        setDownloaded.putExtra("com.za2.extra.KEY", key);
                        setDownloaded.putExtra("com.za2.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                    }
                }
            }
            if ("com.za2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentPlaylist || cache.hasEntry(fromUri)) {
                        // Byte counts are narrowed to int for the bar. Example: 500 of 2000 bytes
                        // fills a quarter of it, with the file name shown below.
                        long bytesRead = intent.getLongExtra("com.za2.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.za2.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.za2.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            filename = getFileName(toPath);
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) bytesRead, false)
                            .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.za2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentPlaylist || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Only a pending or current-playlist download lowers the counter, and the
                        // same check is used in the ERROR branch.
                        if (inCurrentPlaylist || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.za2.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentPlaylist || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.za2.extra.ERROR_MESSAGE");

                        // When the downloader supplies a message, it is broadcast with the item.
                        // Without one, broadcastError sends a generic error whose FILE is empty.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.za2.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage: the message under ERROR_MESSAGE, the
                            // item under FILE.
                            errorIntent.putExtra("com.za2.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.za2.extra.FILE", fromUri);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (inCurrentPlaylist || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater, which records downloads in the maps of other playlist files.
     * SAVED fires autoplay and always broadcasts DOWNLOADED. Every branch lowers the counter only
     * when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.za2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.za2.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.za2.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.za2.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.za2.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key that is no longer pending was already counted elsewhere, so only the
                    // DOWNLOADED broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.za2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.za2.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.za2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.za2.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

        /**
         * A null set or a null URI counts as not pending.
         */
        final boolean isPending(String fromUri) {
            return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
        }

        /**
         * Only QUEUED or DOWNLOADING items get a cancel request. Bookkeeping waits for the
         * downloader's CANCELLED result, which goes through FileDownloaderReceiver.
         */
        public final void cancelDownload(String fromUri) {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheStatus status = cache.getStatus(fromUri);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.za2.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.za2.extra.FROM_URI", fromUri);
                    intent.putExtra("com.za2.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.za2.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }

    /**
     * Returns true once a cached entry is found, even though deletion happens later in a task
     * whose callback reports DELETED or an error. It returns false without a map or URI, when
     * offline, or when the item is not cached.
     */
    public final boolean deleteCachedFile(String fromUri) {
        String toDelete;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (cache.isCached(fromUri)) {
                    toDelete = cache.getFilePath(fromUri);
                    if (toDelete != null && toDelete.length() > 0) {
                        File file = new File(toDelete);
                        if (file.exists()) {
                            // On success the item is marked not downloaded and READY; on failure
                            // an error with the path is broadcast and the item is left as it was.
                            FileDeleteTask task = new FileDeleteTask((success) -> {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, toDelete);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toDelete));
                                }
                            });
                            task.execute(toDelete);
                        } else {
                            // The file is already gone, so the entry is reset without a DELETED
                            // broadcast.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

        /**
         * Both the message and the item key are included so listeners can show which file failed.
         */
        final void broadcastErrorMessage(String fromUri, String message) {
            Intent theIntent = new Intent();
            theIntent.setAction("com.za2.AudioCache.broadcast.ERROR");
            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
            theIntent.putExtra("com.za2.extra.ERROR_MESSAGE", message);
            theIntent.putExtra("com.za2.extra.FILE", fromUri);
            localBroadcast.sendBroadcast(theIntent);
        }

        /**
         * The local path goes under TO_PATH, the same extra the download broadcasts use.
         */
        final void broadcastDeleted(String fromUri, String fileName) {
            Intent theIntent = new Intent();
            theIntent.setAction("com.za2.AudioCache.broadcast.DELETED");
            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
            theIntent.putExtra("com.za2.extra.FROM_URI", fromUri);
            theIntent.putExtra("com.za2.extra.TO_PATH", fileName);
            localBroadcast.sendBroadcast(theIntent);
        }

        /**
         * Sets the map's downloaded flag, the same flag that deletion clears.
         */
        public final void setRetained(String fromUri, boolean value) {
            if (cache != null) {
                cache.setDownloaded(fromUri, value);
            }
        }

        /**
         * FILE is empty, which marks the error as not tied to any item.
         */
        final void broadcastError() {
            Intent theIntent = new Intent();
            theIntent.setAction("com.za2.AudioCache.broadcast.ERROR");
            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
            theIntent.putExtra("com.za2.extra.FILE", "");
            localBroadcast.sendBroadcast(theIntent);
        }

        /**
         * A repeat request for the file already loading is dropped. A load of the waiting
         * pendingFile clears it, so it is not loaded twice.
         */
        final void loadFile(String filename) {
            if (filename != null && filename.length() > 0) {
                if (!filename.equals(loadingFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.za2.extra.FILENAME", filename);
                    loadingFile = filename;
                    startService(loadIntent);

                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }

        /**
         * The filename must be non-null. Files marked not found and the current file are skipped.
         * loadingFile is not set, so this can run beside a normal load; the receiver tells these
         * results apart by the MERGE_AND_DELETE extra on the result.
         */
        public final void loadAndMerge(String filename) {
            if (filename.length() > 0) {
                boolean markedNotFound = false;
                if (filename.length() > 0) {
                    SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (prefs != null) {
                        markedNotFound = prefs.getBoolean("notfound_" + filename, false);
                    }
                }
                if (!markedNotFound) {
                    if (!filename.equals(currentFile)) {
                        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                        loadIntent.putExtra("com.za2.extra.FILENAME", filename);
                        // flag for the loader to merge the loaded map into the
                        // current one and delete its file afterwards.
                        loadIntent.putExtra("com.za2.extra.MERGE_AND_DELETE", true);
                        startService(loadIntent);
                    }
                }
            }
        }

        /**
         * Sent after a normal load is adopted and after a merge, so listeners can refresh from the
         * current map.
         */
        final void broadcastLoaded(String filename) {
            Intent theIntent = new Intent();
            theIntent.setAction("com.za2.AudioCache.broadcast.LOADED");
            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
            theIntent.putExtra("com.za2.extra.FILENAME", filename);
            localBroadcast.sendBroadcast(theIntent);
        }

        /**
         * The filename must be non-null. Selecting the current file does nothing. With no file
         * yet, the current map is kept and registered under the new name. Otherwise the outgoing
         * map is registered and saved, and then the new file is selected with a fresh map if it is
         * not in memory.
         */
        public final void selectCurrentFile(String filename) {
            if (filename.length() > 0) {
                if (cache != null) {
                    if (filename.equals(currentFile)) {
                        return;
                    }
                    if (currentFile == null || currentFile.length() <= 0) {
                        selectFile(filename, true);
                        return;
                    }
                    // Registering before saving keeps the outgoing map in the registry, so a later
                    // selection of that file finds it even before the save finishes.
                    registerCache(currentFile, cache);
                    saveToCache(currentFile);
                }
                selectFile(filename, false);
            }
        }

    /**
     * Sent when the downloader reports that a transfer began, with the URI and its local path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent downloading = new Intent();
        downloading.setAction("com.za2.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.za2.extra.FROM_URI", fromUri);
        downloading.putExtra("com.za2.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(downloading);
    }

}
