/*
 * Keeps a map of audio download state (status, local path and downloaded flag for each remote URL)
 * for one named cache file at a time, and drives downloading, saving, loading and merging of that
 * map through other services started by intent. Callers bind to the service or send action intents
 * to onStartCommand. The work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and their results come back as local broadcasts handled by four inner
 * receivers registered in onCreate. Those receivers update the shared cache, the pending URL set
 * and the active download count, and send results on under AudioCache actions. While downloads are
 * counted as active the service stays in the foreground, and when the count reaches zero it saves
 * the map if it changed and leaves the foreground.
 */
package com.dalvitix.dev22.hindiaudiobible;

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
 * Per-file maps are kept in a static registry, while the map in use, the in-flight bookkeeping and
 * the timestamps belong to the instance and are touched only from lifecycle calls, binder calls
 * and receiver callbacks.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static registry of maps keyed by cache filename, created lazily by putCacheMap as a
     * ConcurrentHashMap. startSave registers the map here under the same name it puts in the saver
     * intent, so only the name travels in the intent.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    /**
     * Set to the current time on every status change and after a load or merge, and compared with
     * lastSaveTime by hasChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file being saved. A cancelled or failed save
     * leaves it unchanged, so the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * URLs this instance treats as in flight. It is null rather than empty: every removal that
     * empties it sets it back to null, and isPending checks for null.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the file the current cache belongs to. It is empty until switchFile or switchCache
     * sets it, and onStartCommand falls back to it when no filename extra is given.
     */
    private String currentFilename = "";
    /**
     * When non-empty after a save result, startLoad is called with it. It is cleared whenever a
     * load for that name starts.
     */
    private String queuedFilename = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File whose save is in flight, or empty when none is. startSave refuses a second save of the
     * same name until AudioCacheSaverReceiver sees SAVED, CANCELLED or ERROR for it.
     */
    private String savingFilename;
    /**
     * File whose load is in flight, or empty when none is. startLoad refuses the same name again
     * until the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * Number of downloads holding the foreground notification. enqueueDownload raises it before
     * any check, and releaseDownload or the result receivers lower it; it is clamped so it never
     * stays below zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every request and result goes through this in-process broadcaster, so only receivers in this
     * app process see them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Sets up the notification channel, makes sure a map with this instance's listeners is in
     * place, and registers each result receiver once.
     */
    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. This low-importance channel is hidden on the lock
        // screen and has no badge, lights or vibration, and its id must match the one used in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only if it is missing or
        // is the static EMPTY instance, so the listener below is never set on that static object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attaching the listener makes every status change update lastChangeTime and broadcast
        // STATUS_CHANGE.
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and nulls the field, so registrations stay paired.
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader result actions, which FileDownloaderReceiver
            // dispatches.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight yet, so startSave accepts any name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is in flight yet, so startLoad accepts any name.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
     * and START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START")) {
        }
        else if (action.equals("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
            // Without a filename extra the current file is used. If both are empty, startSave
            // rejects the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoad ignores an empty name and a name whose load is already in flight.
            startLoad(filename);
        }
        else if (action.equals("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent is handed on to FileDownloader and fired by a receiver
            // when the download completes.
            String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFilename only when hasChanges is true. It is called when
     * the active download count reaches zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Registers the map under the filename, records the name as saving and starts AudioCacheSaver.
     * On Android O and later, ContextCompat.startForegroundService requires the started service to
     * call startForeground.
     */
    private void startSave(String filename, AudioCacheMap map) {
        // Example: while "a" is saving, a request for "a" is dropped. A request for "b" replaces
        // savingFilename, so the later result for "a" no longer matches and
        // AudioCacheSaverReceiver ignores it.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the name and records it as loading. The loader receiver clears
     * loadingFilename on LOADED for the current file, on CANCELLED, and on non-merge
     * FILE_NOT_FOUND or ERROR.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // The queued load is now running, so it is taken out of the queue.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Registers a map under a filename, or removes the entry when the map is null. An empty or
     * null name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (map != null) {
                    cacheMap.put(filename, map);
                }
                else {
                    cacheMap.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMap != null) ? cacheMap.get(filename) : null;
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE. AudioCacheLoaderReceiver
     * then merges it into the current map and deletes it. The name must not be null, because
     * length is called on it.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    // The flag is written by markNotFound after a merge load reports the file
                    // missing or after a merge succeeds, so a finished or absent file is never
                    // requested again.
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never merged into itself.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME", filename);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the map registered under filename the current one, creating and loading it when none
     * is registered.
     */
    private void switchCache(String filename, boolean preload) {
        AudioCacheMap newCache = getCacheMap(filename);
        // If nothing is registered yet, a map is registered at once (with preload the current one,
        // keeping its entries) and filled by the load started here. The LOADED result calls this method again with preload.
        if (newCache == null) {
            cache = (preload && cache != null) ? cache : new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(filename, cache);
            startLoad(filename);
        }
        else {
            // Listeners are set on every switch, so whichever registered map becomes current
            // reports to this instance.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // With preload, newCache.merge receives the current map before the registered map
            // replaces it. Without preload the old entries are simply left behind in the registry.
            if (preload && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set in both branches, after the map has changed, so results tagged with the new name
        // match from now on.
        currentFilename = filename;
    }

    /**
     * Example: with no current file, switching to "a" keeps the current entries and starts loading
     * "a". From "a" to "b", "a" is registered and saved first, then "b" gets its registered map,
     * or a fresh one that is then loaded. Switching to the same name does nothing.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map is registered before the save starts, so the saver finds it
                // under the old name even after the switch.
                putCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Strictly greater, so a change and a save in the same millisecond count as no change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The ArraySet is created on first use, since the set is nulled whenever it empties.
     */
    private void trackPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * False when nothing is pending or the URL is null.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Downloads without overwrite or autoplay, with the same return rules as enqueueDownload.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. enqueueDownload and the PROGRESS handler set content text and
     * progress on the shared builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * Undoes the increment made by enqueueDownload on its early exits. When the last download
     * ends, the map is saved if it changed and the notification is removed.
     */
    private void releaseDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true when the URL is already pending, already on disk, or handed to FileDownloader.
     * It returns false when there is no cache, the URL is empty, or caching is disabled.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised and the service enters the foreground before any check. Every early
        // return below calls releaseDownload to balance this.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            releaseDownload();
            return false;
        }
        // Downloaded and still on disk: the status goes back to READY and ALREADY_IN_CACHE reports
        // the path. If the file is gone, the code falls through and downloads it again.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String filePath = cache.getPath(fromUri);
            if ((new File(filePath)).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);
                releaseDownload();
                return true;
            }
        }
        if (!CacheSettings.isCacheEnabled()) {
            releaseDownload();
            return false;
        }
        // Setting QUEUED triggers the status listener, which broadcasts the change and marks the
        // map as changed.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        (new File(cache.getDirectory())).mkdirs(); //noop if already exists
        // A fresh path is generated and stored on every download, replacing any earlier path for
        // the URL.
        String toPath = cache.generatePath(fromUri);
        cache.setPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", autoplay);
        // The map's name travels with the request, so FileDownloaderReceiver can tell whether a
        // result belongs to the current map even after switchFile.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always receives false here. The overwrite argument only decides whether
        // the already-downloaded check above runs.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.dalvitix.dev22.hindiaudiobible.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);
        // Tracked after the downloader starts, so a repeated enqueue of the same URL returns early
        // without raising the count.
        trackPending(fromUri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The downloader's CANCELLED broadcast then
     * lowers the active count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once a downloaded entry with a path is accepted, even though deletion finishes
     * later in FileDeleteTask. It returns false when caching is disabled or the URL is not marked
     * downloaded.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled() && cache.isDownloaded(fromUri)) {
            final String filePath = cache.getPath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if ((new File(filePath)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            // Success clears the flag, resets the status to READY and broadcasts
                            // DELETED. Failure broadcasts ERROR with the path in the message.
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                }
                else {
                    // The file is already gone, so the state is reset at once and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map, an empty item comes from CacheItem.empty(), so the result is never null.
     */
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * True for any URL with an entry, whatever its status.
     */
    public final boolean isReady(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    /**
     * Sets only the downloaded flag and leaves status and path alone.
     */
    public final void setFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(fromUri, flag);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Resolves a bare name inside the cache directory, or returns an empty string without a map.
     */
    public final String getFilePath(String fileName) {
        return cache != null ? new File(cache.getDirectory(), fileName).getPath() : "";
    }

    /**
     * Given to every map this service builds or adopts, and called with the result of a file
     * deletion done by the map. It sends DELETED on success and ERROR with a message on failure.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Declared after deleteListener because field initializers run in textual order; declared
     * earlier, it would receive a null listener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast.
     */
    private CacheListener.StatusCallback statusListener;

    /**
     * Receivers go first, so no late result touches the map. savingFilename is reset before
     * saveIfChanged, so a save of the same name is not refused. The save runs before the map is
     * nulled, because startSave needs it.
     */
    @Override public void onDestroy() {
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

        saveIfChanged();

        if (cache != null) {
            // A detached map left in the static registry no longer calls back into this destroyed
            // instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Binder clients reach the public methods through this wrapper around the service.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * Every status change in the current map passes through here, which is what makes hasChanges
     * true and keeps UI listeners informed.
     */
    private CacheListener.StatusCallback cacheStatusListener = new CacheListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name, so receivers compare against CacheState names.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATUS", state.name());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load switches in the current file or after a merge completes.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, and carries only the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used for save, load and download
     * failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists "notfound_" plus the filename in the private "AudioCacheService" preferences, which
     * loadAndMerge checks. apply writes asynchronously. It is static and takes a context so it
     * does not depend on instance state.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Maps FileDownloader results onto the current map and the download count, forwarding them
     * under AudioCache actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUDIO_CACHE_FILENAME");
            // A result belongs here when it was started for the current map, or when the current
            // map already has an entry for the URL.
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentFile && !cache.contains(fromUri)) {
                        // not in this cache, ignore
                    }
                    else {
                        String toPath = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URL again means a later enqueue of the same URL returns early
                        // while it downloads.
                        trackPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentFile && !cache.contains(fromUri)) {
                        // not in this cache, ignore
                    }
                    else {
                        String toPath = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH");
                        // The flag is set before the status, so the listener fired by setStatus
                        // sees the entry as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                        // The autoplay intent fires once when the file lands. An intent cancelled
                        // by its creator is ignored.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* ignore */
                                }
                            }
                        }
                        // Evaluated before the URL is removed from the set, because removing it
                        // first would always make this false.
                        boolean isPending = isCurrentFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file is recorded in that file by
                    // AudioCacheUpdater. This happens even when the current map also has the URL.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including autoplay and its intent, are
                                // copied, so AudioCacheUpdaterReceiver can fire autoplay when the
                                // update is saved.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only the shared notification is updated, and the map's status is left as it
                    // is.
                    if (isCurrentFile || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH");
                        String displayText = "";
                        if (toPath != null) {
                            // The text is the last path segment after '/' or, failing that, '\'.
                            // Example: "/data/files/abc.mp3" shows "abc.mp3", and a path with no
                            // separator is shown whole.
                            int n = toPath.lastIndexOf('/');
                            if (n < 0) {
                                n = toPath.lastIndexOf('\\');
                            }
                            if (n >= 0) {
                                displayText = toPath.substring(n + 1);
                            }
                            else {
                                displayText = toPath;
                            }
                        }
                        // The long byte counts are narrowed to int for a determinate progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The status becomes CANCELLED even when the download was not counted
                        // here.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only downloads this instance counts as in flight lower the active count.
                        // FileDownloader may report a cancel twice, and only the first report lowers it.
                        if (isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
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
            else if ("com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded as is. Without one, broadcastError
                        // sends the generic error.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Unlike a cancel, an error for the current file lowers the count even
                        // when the URL is no longer pending.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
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
    }

    /**
     * Saver results count only when they match savingFilename, so results of superseded saves are
     * dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, which makes hasChanges false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dalvitix.dev22.hindiaudiobible.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Whatever the outcome, a load queued behind this save starts next.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles plain loads of the current file and merge loads of other files requested by
     * loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        // Merging applies only to a file other than the current one whose map is
                        // in the registry.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap fromCache = getCacheMap(filename);
                            if (fromCache != null) {
                                if (fromCache != null) {
                                    fromCache.deleteListener = deleteListener;
                                    fromCache.statusListener = cacheStatusListener;
                                    // The loaded map takes in the current entries and then becomes
                                    // the current map, registered under the current filename.
                                    if (fromCache != cache && cache != null) {
                                        fromCache.merge(cache);
                                    }
                                    cache = fromCache;
                                    putCacheMap(currentFilename, cache);
                                }
                                // The merged file in app-private storage is deleted asynchronously
                                // with its result ignored, and it is marked not found and
                                // unregistered, so it is never merged twice.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            //nothing to do
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMap != null) {
                                    cacheMap.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the merged map as changed, so the next saveIfChanged persists
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Makes the registered map current, with preload merging the old entries
                        // if the registry holds a different map.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered, so loadAndMerge stops asking for it. No
                // error is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.extra.MERGE_AND_DELETE", false);
                // Merge load failures are silent. Only the load in flight reports an error.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                    // The autoplay intent copied from the downloader result fires once the other
                    // file has recorded the download.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* ignore */
                            }
                        }
                    }
                    // Evaluated before removal, since removing the URL first would make it false.
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    // DOWNLOADED is sent whether or not the URL was pending, while the count drops
                    // only for pending URLs.
                    broadcastDownloaded(fromUri, toPath);
                    if (isPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update only releases the pending URL and its count, and nothing
                    // is broadcast.
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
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
            else if ("com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A failed update is handled like a cancel: the count is released and no error
                    // is broadcast.
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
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
}
