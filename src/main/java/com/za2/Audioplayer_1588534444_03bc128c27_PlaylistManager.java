/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job is started by an Intent whose action picks the job and whose extras carry the file name,
 * maximum age, resource ids and save flag. Each job records its progress with setStatus, which
 * updates an instance field and a shared-preferences entry; getStatus and the is* helpers read
 * that entry back from other components. Results reach the UI as local broadcasts, and a loaded or
 * expanded Playlist is kept in the static currentPlaylist, which later expand and save jobs read.
 * A cancel Intent is caught in onStartCommand on the calling thread and flags the running store or
 * expander.
 */
package com.za2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading, expanding and saving Playlists in the background.
 * The current Playlist can be accessed from anywhere through static accessors.
 * Status is persisted in shared preferences and communicated to the UI by broadcast events.
 */
public class Audioplayer_1588534444_03bc128c27_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action names, the broadcast names and the preferences file name, so all
     * of them sit under one namespace; the static field initializers below call it.
     */
    public static String getPackagePrefix(){
        return "com.za2.Audioplayer_1588534444_03bc128c27.PlaylistManager.";
    }
    /**
     * Reads the status that the most recent setStatus call persisted, so callers outside the
     * service can query it without a service instance; it falls back to UNKNOWN when the
     * preferences or the key are absent.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name; setStatus only ever writes status.name().
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand job
        // can end in a save when its save flag is set.
        return (status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING);
    }
    /**
     * Actions that can be performed by this service, delivered through Intents (see method "onHandleIntent").
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";               // Load a single Playlist from a file
    /**
     * The expand job reads the playlist to expand from currentPlaylist rather than from an extra,
     * so a load must have set it first.
     */
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";           // Expand the current Playlist
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";               // Save a single Playlist to a file
    private static final String ACTION_CANCEL = getPackagePrefix()  + "action.CANCEL";          // Cancel the current Action being performed (if any)

    /**
     * Broadcasts events from this background thread to the UI.
     */
    private static final String BROADCAST = getPackagePrefix() + "broadcast";
    /**
     * Before this broadcast is sent, currentPlaylist is already set, so receivers can read the new
     * playlist from getCurrentPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";     // UI should reload Playlist from store when
    // it receives notifications of this type
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED"; // UI should get status from Intent and take action
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";       // UI should get store filename from Intent and load Playlist from store
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";       // UI should get the Playlist id from Intent
    private static final String BROADCAST_ERROR = BROADCAST + ".ERROR";

    /**
     * Extras contain pertinent info communicated from the UI to this background thread via Intents (to start Actions),
     * or vice versa via broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.za2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.za2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.za2.PlaylistManager.extra.STATUS";
    /**
     * The four resource-id extras must name string-array resources; a missing extra reads as 0 and
     * is passed to getStringArray as is.
     */
    private static final String EXTRA_FILES_RES_ID = "com.za2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.za2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.za2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.za2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * An explicit 0 turns the age check off, since loadPlaylist only tests age when this value is
     * greater than zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.za2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.za2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Keys for the preference used to communicate status information to the UI
     */
    private static final String PREFS_FILE_NAME = "com.za2.Audioplayer_1588534444_03bc128c27.PlaylistManager";
    /**
     * Single key, so each setStatus overwrites the previous status and only the latest one is
     * kept.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Default max age of a loaded Playlist, used when the load Intent gives none;
     * playlists older than this are treated as stale.
     * Age is the number of milliseconds elapsed since the launch date held by the PlaylistStore.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; //24 hours
    /**
     * Local broadcast manager used to notify the UI
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the current Playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives any one service instance and is shared with every caller in
     * the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1588534444_03bc128c27_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Holds the current status of the Playlist.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile; nothing shown clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever store ran last, for a read or a write, so onDestroy and a cancel request can
     * reach the job in progress.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Kept after an expand finishes, so a later load also checks whether this expander was
     * cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Default Constructor is required
     */
    public Audioplayer_1588534444_03bc128c27_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audioplayer_1588534444_03bc128c27_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because every broadcast helper uses it; onCreate runs
        // before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is a writer and is left to finish, so a file being written is
        // not cut short when the service is destroyed; the expander is cancelled in either case.
        boolean saving = status == PlaylistStatus.SAVING;
        if (!saving) {
            if (loader != null) {
                if (loader.isRunning() ||
                        loader.isWaiting()) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }
        if (expander != null &&
                (expander.isWaiting() ||
                        expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel requests are handled here on the calling thread. Queued Intents only reach
     * onHandleIntent after the current job returns, so a cancel handled there would come too late.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        // The cancel Intent is still passed to the superclass and queued; onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an ACTION_LOAD Intent for this service.
     * Notification of the action's completion/failure is handled via broadcast events.

     * @param context The current context
     * @param filename The name of the playlist file to load
     * @see #onHandleIntent(Intent intent)
     *  */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588534444_03bc128c27_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With a max age of 0 the load never reports STALE; DEFAULT_MAX_AGE_MILLISECS applies only
        // when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle an Intent that was broadcast to this IntentService for processing sequentially in a separate thread.
     * Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE.
     *
     * @param intent The Intent to handle asynchronously. Additional info for performing the requested ACTION is passed as Extras.
     * @see IntentService#onHandleIntent(Intent intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        long maxAgeMillisecs;
        if (intent != null) {
            final String action = intent.getAction();

            // Load an existing Playlist from file
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips the read and reports ERROR_LOADING;
                // "".equals(null) is false, so both cases need their own test.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the read returns, because loadPlaylist does
                    // not report it; a cancelled load is broadcast as an error, whatever the read
                    // produced.
                    boolean loaderNotCancelled = loader == null || !loader.isCancelled();
                    boolean expanderNotCancelled = expander == null || !expander.isCancelled();
                    boolean loaderOrExpanderCancelled = !loaderNotCancelled || !expanderNotCancelled;
                    if (cancelled || loaderOrExpanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as valid here. The save is then attempted, and
                    // savePlaylist rejects the null name and reports ERROR_SAVING, for example
                    // when the save flag is true and no filename extra was given.
                    boolean saveFilenameIsValid = !"".equals(filename);
                    boolean saveAfterExpanding = saveFilenameIsValid &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This only sees a cancel that arrived before the expand began; a cancel
                    // during addTracks or build is caught by the expander check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Create a new playlist expander
                                expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                                                unexpandedPlaylist.name);
                                if (expander != null) {
                                    String[] filesArray = res.getStringArray(filesResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                    expander.description = unexpandedPlaylist.description;
                                    expander.genre = unexpandedPlaylist.genre;
                                    expander.category = unexpandedPlaylist.category;
                                    expander.artwork = unexpandedPlaylist.artwork;
                                    // The four arrays are handed over in a fixed order: files,
                                    // titles, descriptions, track types.
                                    playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }
                    // Reads the field, so when the cancelled branch above skipped creating a new
                    // expander, this tests the one left by an earlier expand job.
                    boolean expanderCancelled = expander != null && expander.isCancelled();
                    if (expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The order matters: status, then AudioService, then the broadcast,
                            // which stores the playlist in currentPlaylist, and only then the
                            // optional save, whose own status calls replace EXPANDED with SAVING
                            // and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the AudioService
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING and broadcasts an
                // error naming the file.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the store, then builds a playlist only if the read was neither cancelled nor failed
     * and the store is young enough. It sets a status for each outcome and returns null in every
     * case that is not FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before reading, so a cancel request or onDestroy can mark this store
        // CANCELLED while read runs.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when the load
                // began, not after the file is parsed.
                long timeLoaded = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age;
                    // Check the age of the playlist store
                    age = timeLoaded - loader.timestamp;
                    // If the playlist store is too old
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before the UI broadcast that
                        // onHandleIntent sends afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException exception) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore. Success is the only path that returns
     * early; a null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here, so an expand-then-save also counts as saving, and
            // onDestroy then leaves this writer running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before setStatus returns
                // and before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Updates both copies: the field feeds the status extra of the broadcasts from this instance,
     * and the preference feeds the static getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // Published before sending, so receivers that reload the playlist from the static
            // accessor see this one.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status reported here is whatever the last setStatus stored, normally STALE,
        // NOT_FOUND or ERROR_LOADING from loadPlaylist.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // An expanded playlist replaces the one it was built from, so a later save job writes
            // the expanded version.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by every failure and cancellation path. The status extra tells the cases apart, and
     * filename or playlist id are added only when known, so receivers must allow for either extra
     * being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
