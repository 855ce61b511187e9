/*
 * Runs playlist work on a background queue: it loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file, reporting each
 * outcome as a local broadcast. Intents are handled one at a time on the IntentService worker
 * thread. A cancel request is handled at once in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after each step. Every status change is kept in a field
 * and also written to shared preferences, so the static isLoading, isExpanding and isSaving
 * helpers can read it without a service instance. An expand needs a playlist already held in the
 * static currentPlaylist, which a load sets.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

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

public class Audioplayer_1584413498_249c96d0c1_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the last status under KEY_STATUS.
     */
    private static final String PREFS_NAME =
            "com.cyralor.shahihbukhariarabdanterjemahanlengkap.Audioplayer_1584413498_249c96d0c1.PlaylistManager";
    private static final String ACTION_PREFIX =
            "com.cyralor.shahihbukhariarabdanterjemahanlengkap.Audioplayer_1584413498_249c96d0c1.PlaylistManager.";
    /**
     * Extra keys use their own prefix, without the class segment that action names carry, so
     * receivers must use these constants rather than build the keys.
     */
    private static final String EXTRA_PREFIX =
            "com.cyralor.shahihbukhariarabdanterjemahanlengkap.PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so the loaded or expanded playlist stays available to getCurrentPlaylist and to
     * later intents after this service instance stops.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save; onStartCommand and onDestroy read it from the main thread
     * to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by ACTION_CANCEL, so once set every later load or expand in this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when the preferences or the key are missing; the stored text is always an
     * enum name written by putStatus, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                newStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return newStatus;
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    public Audioplayer_1584413498_249c96d0c1_PlaylistManager() {
        super("Audioplayer_1584413498_249c96d0c1_PlaylistManager");
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, and isSaving counts it as saving too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584413498_249c96d0c1_PlaylistManager.currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent loadIntent(Context context, String pathname) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584413498_249c96d0c1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathname);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent that
        // lacks this extra gets one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel is acted on here because onHandleIntent is busy with the current intent.
            // super.onStartCommand still queues it afterwards, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver, so it is left alone. Otherwise only a
        // loader that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state ==
                    Playlist.PlaylistLoader.LoaderState.PENDING ||
                    loader.state ==
                            Playlist.PlaylistLoader.LoaderState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private void broadcastError(String errFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status lets receivers tell which step failed, for example CANCELLED_LOADING
        // or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (errFile != null) {
            intent.putExtra(EXTRA_FILENAME, errFile);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            String playlistId;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS
                        );
                // A null or empty filename ends as ERROR_LOADING without attempting a load.
                if (file != null && !"".equals(file)) {
                    playlist =
                            loadPlaylist(file, maxAge);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is still dropped and reported as an error.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_FILENAME, file);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bintent);
                        return;
                    }
                    // A null result carries the status that loadPlaylist left, such as NOT_FOUND,
                    // STALE or ERROR_LOADING. It stays LOADING if the loader failed or was
                    // cancelled without an exception.
                    Intent bintent = new Intent();
                    bintent.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(bintent);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(file, null);
                return;
            } else {
                Resources res;
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    if (currentPlaylist != null) {
                        playlistId = currentPlaylist.id;
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String pathname = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs both the flag and a non-empty pathname. A null pathname
                        // passes this test, but savePlaylist then reports ERROR_SAVING.
                        boolean save = (!"".equals(pathname)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            // Expand errors never carry a filename.
                            broadcastError(null, playlistId);
                            return;
                        } else {
                            playlist = null;
                            if (currentPlaylist != null) {
                                res = getResources();
                                if (res != null) {
                                    // The expander takes id, title, author, album, artwork and
                                    // genre from the current playlist, and the tracks from the
                                    // four resource arrays.
                                    expander =
                                            new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.author = currentPlaylist.author;
                                    expander.album = currentPlaylist.album;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.genre = currentPlaylist.genre;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // The expander is null only when getResources returned null. In that case
                        // the playlist is also null, so the request ends as ERROR_EXPANDING.
                        if (expander == null || !expander.isCancelled()) {
                            if (playlist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told about the expanded playlist before
                                // currentPlaylist is replaced and before receivers hear of it.
                                AudioService.onPlaylistExpanded(playlist);
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bintent);
                                // The expanded broadcast goes out before the save, so status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                if (save) {
                                    savePlaylist(playlist, pathname);
                                    return;
                                }
                                return;
                            }
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null currentPlaylist or filename ends as ERROR_SAVING through
                        // savePlaylist.
                        savePlaylist(currentPlaylist, filename);
                        return;
                    } else {
                        // Unknown actions, including the queued ACTION_CANCEL, are dropped without
                        // a status change or a broadcast.
                        return;
                    }
                }
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long loadTime;
        long age;
        // Assigned before load so that a cancel arriving meanwhile can reach this loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Taken before the load, so the measured age excludes the time spent reading the file.
            loadTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed or cancelled load returns null and leaves the status unchanged.
            if (loader.isCancelled() || (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
                playlist = null;
            } else {
                // Example: timestamp 1000 and loadTime 5000 give an age of 4000. With maxAgeMillis
                // 3000 the result is STALE and null. A timestamp later than loadTime gives a
                // negative age and is also stale.
                age = loadTime - loader.timestamp;
                if (maxAgeMillis > 0L) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // FRESH is set only here, after the age check passes.
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // The saver is stored in the loader field. Because the status is SAVING,
                    // onDestroy leaves it running.
                    loader = new Playlist.PlaylistLoader(playlist);
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException. The error
        // broadcast carries the filename only when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
