/*
 * Background intent service that loads, expands and saves a playlist, one queued request at a time
 * on its worker thread, and reports each outcome as a local broadcast. setStatus writes each step
 * both to a volatile field and to a private shared preferences file, so the static helpers can
 * report progress from any context without the service instance. A static currentPlaylist links
 * the steps: LOAD sets it, EXPAND reads it and replaces it with the expanded playlist, and SAVE
 * writes it out. An EXPAND with no current playlist ends in ERROR_EXPANDING. CANCEL is handled in
 * onStartCommand instead, which sets a flag and cancels the active store and expander while a
 * request may still be running.
 */
package com.za2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1588534445_4207753a9c_PlaylistManager extends IntentService {
    /**
     * Starts at UNKNOWN. It is volatile because onDestroy and onStartCommand on the main thread
     * read it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced with a new store for each load and save. It is volatile so that a CANCEL on the
     * main thread reaches the store that is currently in use.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in the shown code, so later LOAD and EXPAND requests on
     * the same instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every broadcast method depends on it, so none can run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast_1588534445_4207753a9c_PlaylistManager() {
        super("Podcast_1588534445_4207753a9c_PlaylistManager");
    }

    /**
     * A max age of 0 means no age limit in loadPlaylist. Intents built here therefore accept a
     * stored playlist of any age, and the one-day default in onHandleIntent applies only when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent startIntent;
        startIntent = new Intent("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.LOAD", null, context, Podcast_1588534445_4207753a9c_PlaylistManager.class);
        startIntent.putExtra("com.za2.PlaylistManager.extra.FILENAME", playlistFilename);
        startIntent.putExtra("com.za2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startIntent;
    }

    /**
     * Returns a playlist only when the stored file is read and is fresh enough; on that path it
     * also sets FRESH and hands the playlist to AudioService. Other outcomes return null: STALE,
     * NOT_FOUND or ERROR_LOADING is set, or, when the store is cancelled or has failed, the status
     * is left as the caller's LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Store the current time in this variable for use later
                long timeLoaded = System.currentTimeMillis();

                loader.read(this, playlistFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Do nothing
                } else {
                    // The age is taken from the time captured before the read, so read time does
                    // not count. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms
                    // earlier, the age exceeds the limit and the result is STALE. A timestamp in
                    // the future gives a negative age, which is also STALE unless maxAge is 0 or
                    // less.
                    long ageMillis = timeLoaded - loader.timestamp;
                    if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge)) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works when no service is running.
     * A missing key gives UNKNOWN; a stored string that is not an enum name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * All action and broadcast names used here start with this prefix; for example, the LOAD
     * action is the prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.za2.Podcast_1588534445_4207753a9c.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist updatedPlaylist) {
        Podcast_1588534445_4207753a9c_PlaylistManager.currentPlaylist = updatedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; a failed write takes the same path. SAVING is set
     * before the write, so onDestroy leaves the store running while the save is in progress.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError copies the status field into the intent, so setting ERROR_SAVING first is
        // what puts that value in the broadcast.
        broadcastError(playlistFilename, null);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.za2.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step, so the instance and the static
     * helpers see the same value.
     */
    private void setStatus(PlaylistStatus updatedStatus) {
        this.status = updatedStatus;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a getStatus call that follows sees the new
                // value; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reflects whatever status was set last, so callers must set the error status
     * before calling this. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.za2.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.za2.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.za2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so LOADING from a load that is still running counts as busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // Unless a save is in progress, cancel the playlist store's outstanding work
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isWaiting())) {
                loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs these requests one after another on a single worker thread, so LOAD,
     * EXPAND and SAVE never overlap in one instance.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so an invalid request still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra("com.za2.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.za2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

                // Cancellation wins even when a playlist was built. A cancelled expander left over
                // from an earlier EXPAND on this instance also counts.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra("com.za2.PlaylistManager.extra.FILENAME", playlistFilename);
                        loadedIntent.putExtra("com.za2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    // STATUS carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the store failed without an exception.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.za2.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.za2.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;

                int filesResId = -1;
                int titlesResId = -1;
                int descriptionsResId = -1;
                int trackTypesResId = -1;
                String playlistFilename = null;
                boolean shouldSavePlaylist = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource ids come from the intent; an absent extra reads as 0.
                    filesResId = intent.getIntExtra("com.za2.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.za2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.za2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.za2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFilename = intent.getStringExtra("com.za2.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename still reads the save flag;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        shouldSavePlaylist = intent.getBooleanExtra("com.za2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;
                // When the cancelled flag is set, the expander is not built and the step is
                // reported as CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the current playlist's id, name, author,
                            // language, description and artwork; only the tracks come from the
                            // resource arrays.
                            expander.author = playlist.author;
                            expander.language = playlist.language;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // An expander cancelled during the build is reported as CANCELLED_EXPANDING even
                // if build returned a playlist, and nothing is saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is replaced only
                    // afterwards.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before the broadcast is sent, so receivers see the expanded
                    // playlist.
                    currentPlaylist = newPlaylist;

                    if (newPlaylist != null) {
                        expandedIntent.putExtra("com.za2.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save reuses the request's filename and reports its own SAVED or error
                    // broadcast after the EXPANDED broadcast.
                    if (shouldSavePlaylist) {
                        savePlaylist(newPlaylist, playlistFilename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE works on whatever currentPlaylist holds, which may be one loaded, expanded
                // or set through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.za2.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent would only reach it
     * after the current request finished. The intent is still passed to super, and onHandleIntent
     * has no branch for it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
