/*
 * Keeps a map of audio file entries keyed by file id, fetches missing audio into a cache directory
 * by starting FileDownloader, and saves or loads that map through AudioCacheSaver and
 * AudioCacheLoader. Callers come in through the public query and download methods or through
 * onStartCommand actions, and the results come back as local broadcasts. Four inner receivers,
 * registered in onCreate, turn those broadcasts into map state changes and resend them as
 * AudioCache.broadcast events. A counter of started downloads keeps a foreground notification up;
 * when it reaches zero the map is saved if it changed and the notification is removed. A static
 * registry maps cache filenames to maps, so setCurrentFile and the loader can reuse a map that is
 * already in memory.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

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
 * This service downloads and manages the audio library
 *
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    // Default cache size
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Assigned in onCreate and used by every notify method and receiver, so none of them can run
     * before onCreate without a NullPointerException.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is declared above
     * audioCache because field initializers run in textual order; declared below it, the map at
     * the next field would receive null.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override public void onDelete(final String fileId, final String filePath, boolean deleted) {
            if (deleted) {
                notifyDeleted(fileId, filePath);
            } else {
                notifyErrorMessage(fileId, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The map in use. setCurrentFile and the loader's merge path replace it, and onDestroy sets it
     * to null, which is why every accessor below checks it for null before delegating.
     */
    AudioCacheMap audioCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Shared by every instance of the service in the process and keyed by cache filename.
     * registerCache creates it on first use, so findCache returns null until then. A
     * ConcurrentHashMap rejects null keys and values, which is why registerCache filters both.
     */
    private static Map<String, AudioCacheMap> caches;

    private StatusListener statusListener;

    /**
     * File ids with a download in flight. Each removal site sets it back to null once it is empty,
     * and isPending treats null as empty, so null and an empty set mean the same thing.
     */
    private Set<String> pendingUrls;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the current map belongs to. It is sent with every download so the
     * receivers can tell whether a result belongs to this map. It starts empty, so no broadcast
     * counts as current until setCurrentFile runs.
     */
    String currentFilename = "";

    /**
     * Name of the save in progress, or empty. startSaving refuses a second save under the same
     * name, and the saver receiver ignores outcomes for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty. load skips a request for this name, and the loader
     * receiver clears it when a matching load finishes, is cancelled or fails.
     */
    private String loadingFilename;
    /**
     * A cache file to load once the running save finishes. The saver receiver loads it on any save
     * outcome, and load clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * Stamped on each item status change and after a load; lastSaveTime is stamped only when a
     * save succeeds. hasChanged compares the two, e.g. change at 5000 and save at 4000 means
     * changed; a save at 6000 then makes it unchanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download calls that raised the foreground notification and have not yet been
     * answered. It is clamped at zero whenever it is decremented, so an extra answer cannot drive
     * it negative.
     */
    private int activeDownloads;


    /**
     * All maps the service creates get this size, 1024.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private void showForegroundNotification(Notification notification) {
        // This counts calls, not distinct files. Each download() call that enqueues a
        // FileDownloader adds one here. The downloader and updater receivers take one off when a
        // pending or current-cache download ends.
        activeDownloads++;
        // Each call reuses the same notification id, so the notification is replaced rather than
        // added. Progress updates later post to the same id through notificationManager.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * DELETED carries the file id as FROM_URI and the removed path as TO_PATH. It is sent both
     * from the map listener and from deleteCached.
     */
    final void notifyDeleted(String fileId, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI", fileId);
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both receivers once a download has been recorded, with the same extras as DELETED.
     */
    final void notifyDownloaded(String fileId, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI", fileId);
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download instead of starting a transfer when the file is cached and still on disk,
     * with the same extras as DOWNLOADED.
     */
    private void notifyAlreadyInCache(String fileId, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI", fileId);
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty and no message is attached, so listeners cannot tie this error to
     * one file.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike notifyError this names the file and carries readable text, e.g. the
     * unable_to_delete_file string formatted with the path.
     */
    final void notifyErrorMessage(String fileId, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILE", fileId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED is sent only after a load was applied to the current map or merged into it.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the cache filename tells them apart.
     */
    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty name. A null cache removes the name, and any other cache replaces
     * what was stored, so the last registration for a name wins.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }

            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    // Mark a file as not found
    private static void markNotFound(Context context, String filename) {
        // Writes a true boolean under "notfound_" plus the filename into the private preferences
        // file "AudioCacheService". apply() commits to memory at once and writes to disk in the
        // background.
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("notfound_" + filename, true);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Each accessor from here down delegates to the current map. After onDestroy has nulled the
     * map they return a neutral value: an empty item, false or an empty string.
     */
    public final CacheItem getItem(String fileId) {
        if (audioCache != null) {
            return audioCache.getItem(fileId);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasEntry(String fileId) {
        if (audioCache != null) {
            return audioCache.hasEntry(fileId);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fileId) {
        if (audioCache != null) {
            return audioCache.isCached(fileId);
        } else {
            return false;
        }
    }

    public final String getCacheDirectory() {
        if (audioCache != null) {
            return audioCache.getCacheDirectory();
        } else {
            return "";
        }
    }

    /**
     * The path the map stores for this id. download sets it before the transfer starts, so it is
     * the target path even while the file is still downloading.
     */
    public final String getFilePath(String fileId) {
        if (audioCache != null) {
            return audioCache.getFilePath(fileId);
        } else {
            return "";
        }
    }

    /**
     * The reverse lookup, from a stored path back to its file id.
     */
    public final String getFileKey(String filePath) {
        if (audioCache != null) {
            return audioCache.getFileKey(filePath);
        } else {
            return "";
        }
    }

    /**
     * Same as download with no forced reset and no autoplay.
     */
    public final boolean enqueueDownload(String fileId) {
        return download(fileId, false, false, null);
    }

    /**
     * Returns true when the id is already pending, already cached with its file on disk, or newly
     * enqueued. It returns false for a null or empty id, a missing map, or storage that is not
     * ready. The pending check comes first, so a repeated request neither enqueues a second
     * transfer nor bumps activeDownloads.
     */
    public final boolean download(String fileId, boolean reset, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // Already downloading, ignore it
        if (isPending(fileId)) {
            return true;
        }

        if ((audioCache != null) && (fileId != null) && (fileId.length() > 0)) {
            // Already in cache?
            if ((!reset) && (audioCache.isCached(fileId))) {
                String filePath = audioCache.getFilePath(fileId);
                File file = new File(filePath);
                if (file.exists()) {
                    // Update the state to show it is cached
                    audioCache.setState(fileId, CacheItem.CacheState.READY);

                    notifyAlreadyInCache(fileId, filePath);

                    return true;
                }
            }

            // Check that the storage is ready
            if (StorageUtil.isStorageReady()) {
                // Show a notification in the notification bar that we're downloading files
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counts up before the transfer starts. The matching countdown happens in
                // FileDownloaderReceiver or AudioCacheUpdaterReceiver when the download is saved,
                // cancelled or fails.
                showForegroundNotification(notification);

                // Update the state to queued
                audioCache.setState(fileId, CacheItem.CacheState.QUEUED);

                // Make sure the cache directory exists
                File dirFile = new File(audioCache.getCacheDirectory());
                // The result is ignored; mkdirs returns false both when the directory already
                // exists and when it could not be created.
                dirFile.mkdirs();

                // The target path is created and stored in the map before the intent is built, and
                // TO_PATH is read back from the map, so the two cannot differ.
                String outFilePath = audioCache.createFilePath(fileId);
                audioCache.setFilePath(fileId, outFilePath);

                // Enqueue the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI", fileId);
                intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH", audioCache.getFilePath(fileId));
                intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file active at this moment. If the user
                // switches cache files before it finishes, the receiver compares this tag with
                // currentFilename and hands the result to AudioCacheUpdater instead.
                intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TIMESTAMP",
                        System.currentTimeMillis());
                // The PendingIntent travels with the download and comes back in its DOWNLOADED
                // broadcast, where it is fired if AUTOPLAY is true.
                if (autoplayIntent != null) {
                    intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // OVERWRITE is always false here, even when reset forced this download.
                intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");

                intent.putStringArrayListExtra(
                        "com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // Marked pending only after startService, and it stays pending until a downloader
                // or updater outcome removes it.
                addPending(fileId);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever the id was cached and storage was ready, before the delete has
     * finished. The real outcome comes later as a DELETED or ERROR broadcast. It returns false
     * when the id is not cached, so an entry that is merely queued is left alone.
     */
    public final boolean deleteCached(String fileId) {
        if ((audioCache != null) && (fileId != null) && (fileId.length() > 0)) {
            if (StorageUtil.isStorageReady()) {
                if (audioCache.isCached(fileId)) {
                    final String filePath = audioCache.getFilePath(fileId);
                    // Final copies let the anonymous callback below capture the id and path.
                    final String key = fileId;

                    if ((filePath != null) && (filePath.length() > 0)) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // FileDeleteTask receives the path through execute, and its callback
                            // reports whether the file was removed.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // On success the entry is unpinned and set back to READY
                                        // rather than removed, so it stays known to the map.
                                        audioCache.setPinned(key, false);
                                        audioCache.setState(key, CacheItem.CacheState.READY);

                                        notifyDeleted(key, filePath);
                                    } else {
                                        notifyErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // The file is already gone, so the entry is reset the same way but no
                            // DELETED broadcast is sent. An empty stored path changes nothing yet
                            // still returns true.
                            audioCache.setPinned(key, false);
                            audioCache.setState(key, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    // Add a URL to the set of pending downloads
    private void addPending(String fileId) {
        // Created on first use. Adding an id that is already present changes nothing, so a
        // DOWNLOADING broadcast for an id that download already added is harmless.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(fileId);
    }

    // Download status broadcasts from the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPendingCache = false;

            String action = intent.getAction();

            // Whether the download belongs to the current audio cache file
            String downloadFilename =
                    intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a" while the current file is now "b" gives false,
            // so only a matching map entry lets its DOWNLOADING, PROGRESS, CANCELLED or ERROR
            // broadcast through.
            boolean isForCurrentCache = ((downloadFilename != null) && (downloadFilename.equals(currentFilename)));

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileId = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI");
                if ((fileId != null) && (fileId.length() > 0) &&
                        ((isForCurrentCache) || (audioCache.hasEntry(fileId)))) {
                    String filePath = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH");

                    audioCache.setState(fileId, CacheItem.CacheState.DOWNLOADING);

                    // Adds the id to pending even when this instance did not enqueue it, so the
                    // later DOWNLOADED, CANCELLED or ERROR broadcast for it takes the countdown
                    // path.
                    addPending(fileId);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI", fileId);
                    localIntent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(localIntent);
                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileId = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI");
                if ((fileId != null) && (fileId.length() > 0)) {
                    if ((isForCurrentCache) || (audioCache.hasEntry(fileId))) {
                        String filePath = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH");

                        // Pinned before the state changes, so listeners reacting to DOWNLOADED
                        // already see the entry pinned.
                        audioCache.setPinned(fileId, true);

                        // Update the state to show it is cached
                        audioCache.setState(fileId, CacheItem.CacheState.DOWNLOADED);

                        // If autoplay was requested send an intent to handle it that way
                        if (intent.getBooleanExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download is still
                                    // recorded and announced.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before the removal below, because isPending would return false
                        // afterwards and the countdown would be skipped.
                        isPendingCache = ((isForCurrentCache) || (isPending(fileId)));

                        // Remove it from the pending list
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileId);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        notifyDownloaded(fileId, filePath);

                        // Only downloads for the current cache or still pending count down. At
                        // zero the map is saved if it changed, and only then is the notification
                        // removed.
                        if (isPendingCache) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloaded for another cache file, let the updater record it there
                    if (!isForCurrentCache) {
                        String filePath = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH");
                        if ((downloadFilename != null) && (!downloadFilename.isEmpty())
                                && (fileId != null) && (!fileId.isEmpty()) && (filePath != null)
                                && (!filePath.isEmpty())) {
                            Intent updateIntent = new Intent(
                                    "com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied across, so the updater's SAVED broadcast can return them to
                            // AudioCacheUpdaterReceiver.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(
                                    "com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUDIO_CACHE_FILENAME",
                                    downloadFilename);
                            updateIntent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.KEY", fileId);
                            updateIntent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.PATH", filePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                     }
                }
            }

            // Progress only updates the notification; the map state is left as DOWNLOADING.
            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileId = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI");
                if ((fileId != null) && (fileId.length() > 0) &&
                        ((isForCurrentCache) || (audioCache.hasEntry(fileId)))) {
                    long progressBytes =
                            intent.getLongExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.PROGRESS_BYTES", 0);
                    long totalBytes =
                            intent.getLongExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH");
                    String filename = "";

                    if (filePath != null) {
                        filename = filePath;
                        // Keeps the text after the last slash, or after the last backslash if
                        // there is no slash; e.g. "/data/cache/x.mp3" becomes "x.mp3".
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0) slash = filename.lastIndexOf('\\');
                        if (slash >= 0) filename = filename.substring(slash + 1);
                    }

                    // Both byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap. The
                    // builder is shared, so the progress set here stays on it until it is set
                    // again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Posting under the foreground notification's id replaces that notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileId = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI");
                if ((fileId != null) && (fileId.length() > 0) &&
                        ((isForCurrentCache) || (audioCache.hasEntry(fileId)))) {
                    // The state is set for any accepted id, but the pending list and counter
                    // change only when the download belongs to the current cache or is pending.
                    audioCache.setState(fileId, CacheItem.CacheState.CANCELLED);

                    if ((isForCurrentCache) || (isPending(fileId))) {
                        // If we were queued up remove ourselves from the list
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileId);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileId = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI");
                if ((fileId != null) && (fileId.length() > 0) &&
                        ((isForCurrentCache) || (audioCache.hasEntry(fileId)))) {
                    audioCache.setState(fileId, CacheItem.CacheState.ERROR);

                    String errorMessage =
                            intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the file id; without one,
                    // the generic error with no file is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.ERROR");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        localIntent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.ERROR_MESSAGE", errorMessage);
                        localIntent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILE", fileId);

                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        notifyError();
                    }

                    // The same countdown as CANCELLED, so a failed download still lets the
                    // notification come down.
                    if ((isForCurrentCache) || (isPending(fileId))) {
                        // If we were queued up remove ourselves from the list
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileId);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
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
     * Handles outcomes from AudioCacheUpdater, which records a finished download into a cache file
     * other than the current one. It never changes the current map's state; it only settles the
     * pending list, the counter and the DOWNLOADED broadcast. Example: SAVED for a pending id
     * removes it, announces it and counts down; SAVED for an id not pending just announces it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileId = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.KEY");
                if ((fileId != null) && (fileId.length() > 0)) {
                    String filePath = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.PATH");

                    // If autoplay was requested send an intent to handle it that way
                    if (intent.getBooleanExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Read once before the removal, which would otherwise make it false.
                    boolean isPendingCache = isPending(fileId);

                    // If we were queued up remove ourselves from the list
                    if (isPendingCache) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileId);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        notifyDownloaded(fileId, filePath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(fileId, filePath);
                    }
                }
            }

            // Cancelled and failed updates send no broadcast to listeners; they only release the
            // pending slot and the counter.
            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileId = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.KEY");
                if ((fileId != null) && (fileId.length() > 0)) {
                    boolean isPendingCache = isPending(fileId);

                    if (isPendingCache) {
                        // If we were queued up remove ourselves from the list
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileId);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileId = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.KEY");
                if ((fileId != null) && (fileId.length() > 0)) {
                    boolean isPendingCache = isPending(fileId);

                    if (isPendingCache) {
                        // If we were queued up remove ourselves from the list
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileId);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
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
     * The progress setters below do nothing once onDestroy has nulled the map.
     */
    public final void setProgress(String id, int progress) {
        // Let the map handle updating the progress
        if (audioCache != null) {
            audioCache.setProgress(id, progress);
        }
    }

    public final void setProgressState(String id, int progress, CacheItem.CacheState state) {
        if (audioCache != null) {
            audioCache.setProgressState(id, progress, state);
        }
    }

    // Check to see if the file is in the process of being downloaded
    final boolean isPending(String fileId) {
        // Null-safe for both the set and the id.
        return ((pendingUrls != null) && (fileId != null) && (pendingUrls.contains(fileId)));
    }

    public final void setState(String id, CacheItem.CacheState state) {
        if (audioCache != null) {
            audioCache.setState(id, state);
        }
    }

    public final void setPinned(String fileId, boolean pinned) {
        if (audioCache != null) {
            audioCache.setPinned(fileId, pinned);
        }
    }

    /**
     * Built once and reused for every notification, so settings such as content text and progress
     * carry over between builds unless overwritten. It posts to the "audio_cache" channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    final void save(String filename) {
        // An empty name or a save already running under the same name is dropped inside
        // startSaving.
        startSaving(filename, audioCache);
    }

    final void load(String filename) {
        // Skips a null or empty name and a name that is already loading, so repeated requests
        // start the loader only once.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME", filename);

                loadingFilename = filename;

                startService(intent);

                // Clear the queued one now that it is being loaded
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Outcomes for a name other than savingFilename are ignored. All three outcomes clear
     * savingFilename and start the queued load, but only SAVED updates lastSaveTime, so after a
     * cancelled or failed save hasChanged stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(localIntent);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // load already clears the queue when it starts this name; clearing it
                        // again here also covers the case where load skipped the name because it
                        // was already loading.
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    notifyCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    notifyError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null map and a save already running under this name. The map
     * is registered under the name before the saver starts, so it can be found by that name while
     * the save runs.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap) {
        if ((filename != null) && (filename.length() > 0) && (audioCacheMap != null) &&
                (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Register the map under this filename
            registerCache(filename, audioCacheMap);

            intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME", filename);

            savingFilename = filename;

            // Started as a foreground service, which Android O and later require for a service
            // started while the app may be in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Call to set the active audio cache
    final void setCurrentFile(String filename, boolean ready) {
        // With no map registered for the name, a new empty map becomes current and a load is
        // started. With a map found, it becomes current; when ready is true it first takes the old
        // map's entries through mergeFrom, and when ready is false the old map is dropped
        // unmerged. Example: setCurrentFile("a") registers an empty M1; when LOADED for "a"
        // arrives and the registry holds M2, M2 merges M1 and replaces it.
        AudioCacheMap cacheMap = findCache(filename);
        if (cacheMap == null) {
            audioCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

            // The new map gets itemListener here, because its own constructor call receives only
            // mapListener.
            audioCache.statusListener = itemListener;

            registerCache(filename, audioCache);

            load(filename);
        } else {
            cacheMap.mapListener = mapListener;
            cacheMap.statusListener = itemListener;
            if (ready) {
                if ((audioCache != null) && (cacheMap != audioCache)) {
                    cacheMap.mergeFrom(audioCache);
                }
            }
            audioCache = cacheMap;
        }

        // Set last, so downloads started from here on are tagged with the new name.
        currentFilename = filename;
    }

    public static AudioCacheMap findCache(String filename) {
        // Returns null for a null or empty name and before anything has been registered.
        if (((filename != null) && (filename.length() > 0)) && (caches != null)) {
            return caches.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Stamps lastChangeTime on every item status change, which makes hasChanged true until the
     * next successful save, and broadcasts STATUS_CHANGE with the state's enum name.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override public void onStatusChanged(final String fileId, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.STATUS", status.name());
            intent.putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILE", fileId);

            broadcastManager.sendBroadcast(intent);

            // statusListener is forwarded to only when it is non-null.
            if (statusListener != null) {
                statusListener.onStatusChanged(fileId, status);
            }
        }
    };

    /**
     * Handles AudioCacheLoader outcomes. A normal load is applied only if it is still the current
     * file. A MERGE_AND_DELETE load folds another cache file into the current map and then removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.MERGE_AND_DELETE", false)) {
                        // We're loading this in order to merge it into the current map and
                        // delete it
                        boolean finished = false;

                        // The current file itself is never merged this way, since the steps below
                        // would then delete the current cache file.
                        if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap cacheMap = findCache(filename);
                            // Example: current "b", loaded "a". Map "a" takes b's entries, becomes
                            // current, is registered as "b", file "a" is deleted, "a" is marked
                            // not found and its registry entry is removed.
                            if (cacheMap != null) {
                                cacheMap.mapListener = mapListener;
                                cacheMap.statusListener = itemListener;
                                if ((audioCache != null) && (cacheMap != audioCache)) {
                                    cacheMap.mergeFrom(audioCache);
                                }
                                audioCache = cacheMap;

                                registerCache(currentFilename, audioCache);

                                // Delete the merged file
                                File file = getFileStreamPath(filename);

                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        // The delete result is ignored; the merge counts as done
                                        // either way.
                                        @Override
                                        public void onDeleted(boolean deleted) {}
                                    }).execute(path);

                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if ((filename.length() > 0) && (caches != null)) {
                                    caches.remove(filename);
                                }

                                finished = true;
                            }
                        }

                        // Nothing is broadcast when no map was registered for the name, so a merge
                        // that found nothing stays silent.
                        if (finished) {
                            lastChangeTime = System.currentTimeMillis();

                            notifyLoaded(filename);
                        }
                    } else {
                        // A LOADED broadcast for a file that is no longer current is ignored, and
                        // loadingFilename is left as it was.
                        if (filename.equals(currentFilename)) {
                            // If the named file is the one that was previously pre-loaded take
                            // the pre-loaded list and use that instead of clearing it out and
                            // starting over
                            setCurrentFile(filename, true);

                            // It is no longer queued
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            notifyLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");

                // Only the load this instance is tracking is reported as cancelled.
                if ((cacheFilename != null) && (cacheFilename.equals(loadingFilename))) {
                    notifyCancelled(cacheFilename);
                    loadingFilename = "";
                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");

                // A merge source that no longer exists is only marked not found; no error is sent,
                // because the current cache is unaffected.
                if (intent.getBooleanExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");

                // Errors from merge loads are dropped; only the tracked normal load reports an
                // error.
                if (!intent.getBooleanExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private void saveIfChanged() {
        // Saves under currentFilename, so nothing is saved while that name is still empty.
        if (hasChanged()) {
            save(currentFilename);
        }
    }

    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive this instance through ServiceBinder and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because every later step that reports anything depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Low importance and the disabled lights,
        // vibration and badge keep download notices quiet, and VISIBILITY_SECRET hides them on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Guarantees a map of this service's own before any listener is attached, replacing null
        // or the shared AudioCacheMap.DEFAULT_MAP.
        if ((audioCache == null) || (audioCache == AudioCacheMap.DEFAULT_MAP)) {
            // Ensure we have a regular cache map
            audioCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }

        // Attached here rather than in the field initializer, because itemListener is declared
        // after audioCache and is still null when that initializer runs.
        audioCache.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.DOWNLOADED");
            statusFilter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.DOWNLOADING");
            statusFilter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.PROGRESS");
            statusFilter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.CANCELLED");
            statusFilter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.ERROR");
            statusFilter.addCategory("android.intent.category.DEFAULT");

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, statusFilter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);

            // The tracked names are reset together with receiver registration, so outcomes from an
            // earlier instance's save or load do not match.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);

            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true; // Want onRebind calls
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is released, so no broadcast reaches a
        // receiver after audioCache is null.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while the map is still set. startSaving registers it under currentFilename, so the
        // static registry keeps it reachable after this service is gone.
        saveIfChanged();

        // Listeners are detached so a map kept in the static registry does not call back into the
        // destroyed service.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.mapListener = null;
        }

        audioCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, but a
        // start intent without an action would throw at the first equals call.
        String action = intent.getAction();

        if (action.equals("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");
            // An empty or missing filename falls back to the current cache file; if that is also
            // empty, save ignores the request.
            if (((filename == null) || (filename.length() == 0)) &&
                    ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when there has been a status change
            // since the last successful save.
            if ((!intent.getBooleanExtra(
                    "com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.ONLY_IF_CHANGED", false)) || hasChanged()) {
                save(filename);
            }
        } else if (action.equals("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            // As with saving, an empty name falls back to the current file, and load ignores a
            // name that is still empty.
            load(filename);
        } else if (action.equals("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes download's reset flag, forcing a fresh download even
            // when the file is already cached.
            download(intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI"));
        }

        // Not sticky, so a killed service is not restarted to redeliver commands.
        return Service.START_NOT_STICKY;
    }
}
