/*
 * Keeps one in-memory AudioCacheMap of audio items for the current cache file and runs downloads,
 * deletes, loads and saves of that cache through helper services. Requests come in as start
 * intents or direct calls. Work is handed to the FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services, whose local broadcasts come back to four inner receivers that
 * update the map and counters and re-announce results as AudioCache broadcasts. Item status
 * changes stamp a change time, and a save is started when that time is newer than the last
 * confirmed save, such as when the last active download ends. A static registry keyed by cache
 * file name holds the maps that loads and saves hand over between services.
 */
package com.caldarel;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from cache file name to map, shared by every instance and by the static
     * accessors; it stays null until the first putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Turns the map's report of a finished delete into a DELETED broadcast, or into an ERROR
     * broadcast carrying a localized message that names the file path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean successfullyDeleted) {
            if(successfullyDeleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Map of the current cache file. It starts empty here and is replaced by loadCache or a
     * merge-and-delete load, and it is set to null in onDestroy, which is why the delegating
     * methods below check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    /**
     * Name of the cache file the current map belongs to. Download requests carry it, and
     * downloader replies are matched against it to decide whether they belong to this map.
     */
    String currentFileName = "";
    /**
     * Only cleared in this class; when it is non-empty after a save finishes, that file is loaded.
     */
    private String queuedFileName = "";
    /**
     * Name of the save or load now in flight, or empty. A second request for the same name is
     * dropped until the matching reply clears it.
     */
    private String savingFileName, loadingFileName;
    /**
     * Wall-clock times compared by isChangedSinceSave. lastChangeTime is stamped by every item
     * status change and by applied loads, and lastSaveTime only by a confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight. It is created on first add and set back to null once
     * emptied, so null and empty mean the same here.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads that still hold the foreground notification; each end path
     * counts it down and clamps it at zero.
     */
    private int activeDownloads;
    private AudioCacheApi.StatusListener statusListener;

    public AudioCacheService() {
        super();
    }

    /**
     * All downloads share one notification id, so each call replaces the same notification while
     * the counter records one more holder.
     */
    private void showForegroundNotification(Notification notify) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notify);
    }

    /**
     * Built once on first use and then reused; callers change its text and progress before each
     * build, so those settings carry over between notifications. The channel id matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            Context appContext = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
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
     * Registers a map under a file name, or removes the entry when map is null, since
     * ConcurrentHashMap accepts no null values. An empty or null name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if(map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if(fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Records that the named cache file was not found by writing the boolean "notfound_" plus the
     * file name as true in the private "AudioCacheService" preferences. apply() writes it to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName == null || fileName.length() <= 0) return;
        final SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                String notFoundKey = "notfound_" + fileName;
                editor.putBoolean(notFoundKey, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The saver intent carries only the file name; the map itself is placed in the static registry
     * under that name just before the saver service is started in the foreground.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null) return;
        // A save of this name is already running, so nothing is started until its SAVED, CANCELLED
        // or ERROR reply clears savingFileName.
        if (fileName.equals(savingFileName)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        saverIntent.putExtra("com.caldarel.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Saves the current map under currentFileName only when a status change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if(isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * These setters only pass through to the current map; any status change they cause comes back
     * through cacheStatusListener.
     */
    public final void setItemPosition(String filePath, int position) {
        if(cacheMap != null)
            cacheMap.setPosition(filePath, position);
    }

    public final void setItemStatusAt(String filePath, int position, CacheItem.Status status) {
        if(cacheMap != null)
            cacheMap.setStatusAt(filePath, position, status);
    }

    public final void setItemStatus(String filePath, CacheItem.Status status) {
        if(cacheMap != null)
            cacheMap.setStatus(filePath, status);
    }

    public final void setItemAvailable(String filePath, boolean available) {
        if(cacheMap != null)
            cacheMap.setAvailable(filePath, available);
    }

    /**
     * Each broadcast below goes through LocalBroadcastManager, so only receivers registered in
     * this app process get it.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldarel.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // tell newly downloaded
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldarel.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldarel.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldarel.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast without a message; FILE is set to an empty string rather than a name.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.caldarel.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a change at time 1300 after a confirmed save at 1200 gives true; after the next
     * confirmed save, at 1400, it gives false until another change.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Tolerates a null URI and a null set by answering false.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts the loader for a cache file unless a load of the same name is already in flight. It
     * uses startService rather than a foreground start, unlike the saver.
     */
    final void loadFile(String fileName) {
        if(fileName == null || fileName.length() <= 0)
            return;
        // loadingFileName is cleared by the loader receiver's replies, after which the same file
        // can be loaded again.
        if (!fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.caldarel.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // reset queued
            if(fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Makes the named file's map current. A map already in the registry is adopted, and with
     * mergePrevious it is merged with the map that was current; otherwise an empty map is made
     * current at once and the loader is started to fill it.
     */
    final void loadCache(String fileName, boolean mergePrevious) {
        AudioCacheMap map = getCacheMap(fileName);
        // No registered map yet: the fresh empty map is registered under the name before the load
        // starts, so the name resolves to it while the loader runs.
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // A registered map may have been built elsewhere, so both listeners are attached
            // before it becomes current; without them its changes would not reach this service's
            // broadcasts or change time.
            map.deleteListener = mapDeleteListener;
            map.statusListener = cacheStatusListener;
            // Merging is skipped when the registered map is already the current one.
            if (mergePrevious && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so replies matched against currentFileName now refer to this file.
        currentFileName = fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast is sent, since every
        // broadcast and registration below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen and has no badge, lights or vibration; its id matches the builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // cacheMap may have been set to null by an earlier onDestroy of this instance or may be
        // AudioCacheMap.EMPTY; in both cases a fresh map is used.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        // Attached here and not in the field initializer at construction, because fields
        // initialize in textual order and cacheStatusListener is still null when cacheMap is first
        // created.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only if not already present, so a repeated onCreate
        // registers none twice; onDestroy unregisters and nulls them.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.caldarel.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.caldarel.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.caldarel.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.caldarel.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.caldarel.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.caldarel.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.caldarel.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.caldarel.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
               broadcastManager.registerReceiver(saverReceiver, saverFilter);
               // A fresh saver receiver cannot see replies to saves started before it existed, so
               // the in-flight marker is cleared to let new saves start.
               savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.caldarel.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.caldarel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.caldarel.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.caldarel.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reason as for the saver: loads started before this receiver existed would
                // never clear the marker.
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.caldarel.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.caldarel.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.caldarel.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is unregistered, so this instance does not handle the
        // SAVED reply to this last save.
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Listeners are detached first so that a map still held in the static registry stops
        // calling back into this destroyed service.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; actions that match none of the branches do nothing. The
        // START and SET_ITEM branches have no body.
        String action = intent.getAction();
        String filePath, fromUri;
        if(action.equals("com.caldarel.AudioCache.action.START")) {

        } else if(action.equals("com.caldarel.AudioCache.action.SAVE_CACHE")) {
            filePath = intent.getStringExtra("com.caldarel.extra.FILENAME");
            // An empty or missing file name falls back to the current cache file; if that is empty
            // too, saveCache ignores the request.
            if (filePath == null || filePath.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) filePath = currentFileName;
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.caldarel.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED set and no change since the last confirmed save means no save is
            // started.
            if (!saveOnlyIfChanged || isChangedSinceSave())
                saveCache(filePath);
        } else if(action.equals("com.caldarel.AudioCache.action.LOAD_CACHE")) {
            filePath = intent.getStringExtra("com.caldarel.extra.FILENAME");
            if (filePath == null || filePath.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) filePath = currentFileName;
            }
            // Only starts the loader; the map becomes current later, when the LOADED reply names
            // the current file.
            loadFile(filePath);
        } else if(action.equals("com.caldarel.AudioCache.action.SET_ITEM")){

        } else if(action.equals("com.caldarel.AudioCache.action.DOWNLOAD")){
            fromUri = intent.getStringExtra("com.caldarel.extra.FROM_URI");
            boolean overwriteDownload =  intent.getBooleanExtra("com.caldarel.extra.OVERWRITE", false);
            boolean doAutoplay = intent.getBooleanExtra("com.caldarel.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldarel.extra.AUTOPLAY_INTENT");
            // The return value of download is not used on this path; outcomes reach clients only
            // as broadcasts.
            download(fromUri, overwriteDownload, doAutoplay, autoplayIntent);
        } else if(action.equals("com.caldarel.AudioCache.action.DELETE")) {
            fromUri = intent.getStringExtra("com.caldarel.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // Not restarted by the system if killed, so a lost request is not redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public final String getCachePath() {
        if(cacheMap != null)
            return cacheMap.getCachePath();
        return "";
    }

    /**
     * Value passed as the first constructor argument of each AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Returns true when a download is already pending, the file is already cached, or a new
     * download was started, and false for a null or empty URI, no current map, or no network.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null checks; isPendingDownload answers false for a null URI, so a
        // null still reaches the false return below.
        if (isPendingDownload(fromUri)) return true;
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // A cached entry counts only if its file still exists on disk. If the file is gone, or
        // overwrite is set, the code falls through to a fresh download; an already-cached file
        // needs no network.
        if(!overwrite && cacheMap.isCached(fromUri)) {
            final String toPath = cacheMap.getPath(fromUri);
            // Example: a cached entry whose file exists is set to READY, ALREADY_IN_CACHE is
            // broadcast and no download, notification or counter change happens.
            if(new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Without a network, false is returned before the notification, status or path is touched.
        if(!NetworkChecker.isNetworkAvailable())
            return false;
        // Only a download that is started posts the notification and counts one active download,
        // which its completion counts back down.
        Notification notify = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notify);
        // The status change goes through cacheStatusListener, so it also stamps lastChangeTime and
        // sends a STATUS_CHANGE broadcast.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        File directory = new File(cacheMap.getCachePath());
        directory.mkdirs();
        // The path is created and stored in the map before the downloader starts, so the TO_PATH
        // extra reads back the stored value.
        final String path = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.caldarel.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldarel.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.caldarel.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.caldarel.extra.AUTOPLAY", autoplay);
        // The replies carry this name back as AUDIO_CACHE_FILENAME; the downloader receiver
        // compares it with currentFileName to tell whether the reply still belongs to the current
        // map.
        intent.putExtra("com.caldarel.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.caldarel.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.caldarel.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.caldarel.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.caldarel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // Marked pending only after the service start, and stays pending until a DOWNLOADED,
        // CANCELLED or ERROR reply removes it; meanwhile repeat calls return true at once.
        addPendingDownload(fromUri);
        return true;
    }

    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final boolean deleteItem(final String fromUri) {
        // A delete also requires the network check to pass, and returns false otherwise, although
        // it only touches local files.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isNetworkAvailable()) return false;
        // Items the map does not report as cached cannot be deleted and give false.
        if(!cacheMap.isCached(fromUri))
            return false;
        final String path = cacheMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
            // If the file exists, the map and broadcast are updated only from the delete task's
            // callback; if it is already gone, the entry is marked unavailable and READY at once,
            // without a DELETED broadcast.
            if (new File(path).exists()) {
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        if (success) {
                            cacheMap.setAvailable(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleteTask.execute(path);
            } else {
                cacheMap.setAvailable(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        // True means a delete was handled or started, not that it succeeded; the outcome arrives
        // as a DELETED or ERROR broadcast. An empty stored path also returns true without changing
        // anything.
        return true;
    }

    /**
     * With no current map, a CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String filePath) {
        if(cacheMap != null)
            return cacheMap.getItem(filePath);
        return CacheItem.empty();
    }

    public final boolean containsItem(String filePath) {
        if(cacheMap != null)
            return cacheMap.contains(filePath);
        return false;
    }

    public final boolean isCached(String filePath) {
        if(cacheMap != null)
            return cacheMap.isCached(filePath);
        return false;
    }

    public final String getItemPath(String filePath) {
        if(cacheMap != null)
            return cacheMap.getPath(filePath);
        return "";
    }

    public final String getItemDirectory(String filePath) {
        if(cacheMap != null)
            return cacheMap.getDirectory(filePath);
        return "";
    }

    final void broadcastLoaded(String fileName) {
        // tell loaded
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // tell newly cancelled
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the loader's replies. A merge-and-delete load folds another cache file's map into
     * the current one and removes that file; a plain load makes a file current only if it is still
     * the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Loader replies with a null or empty FILENAME are ignored.
            if("com.caldarel.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.caldarel.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge-and-delete of the current file itself is ignored, as is one with no
                    // map registered under its name.
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.caldarel.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        boolean notify = false;
                        if(!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                // The merged map takes over as current and is registered under the
                                // current file's name, so the current name now resolves to the
                                // merged data while the old name is dropped below.
                                cacheMap = map;
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; that stored file is deleted in the background and the
                                // delete result is not used.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                boolean fileExists = file.exists();
                                if (fileExists) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // result is not used
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The file is marked not found so it is not treated as an existing
                                // cache file again.
                                markNotFound(AudioCacheService.this, fileName);
                                // fileName is never empty here, since the outer check requires a
                                // non-empty name.
                                if(fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                notify = true;
                            }
                        }
                        // Stamping the change time makes the merged data count as unsaved, so the
                        // next saveIfChanged writes it under the current name.
                        if(notify) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // A plain load is applied only if its file is still current. A reply for a
                        // file the user has since left is not applied.
                        loadCache(fileName, true);
                        // reset queued
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // The load is over, so a later load of that file is started again.
                        loadingFileName = "";
                    }
                }
            } else if("com.caldarel.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                // Only the reply to the load now in flight is acted on; a CANCELLED for any other
                // name is ignored.
                String path = intent.getStringExtra("com.caldarel.extra.FILENAME");
                if(path != null && path.equals(loadingFileName)) {
                    broadcastCancelled(path);
                    loadingFileName = "";
                }
            } else if("com.caldarel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // A missing file in merge-and-delete mode is only recorded in the preferences,
                // with no broadcast; in a plain load, the in-flight one ends with an ERROR
                // broadcast.
                String path = intent.getStringExtra("com.caldarel.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.caldarel.extra.MERGE_AND_DELETE", false);
                if(isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, path);
                } else {
                    if (path != null && path.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.caldarel.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                // Errors during merge-and-delete are ignored, and loadingFileName stays as it is
                // in that mode.
                String path = intent.getStringExtra("com.caldarel.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.caldarel.extra.MERGE_AND_DELETE", false);
                if(!isMergeAndDelete) {
                    if (path != null && path.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies for the save now in flight; replies naming any other file are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if("com.caldarel.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String path = intent.getStringExtra("com.caldarel.extra.FILENAME");
                if(path != null && path.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime; CANCELLED and ERROR below leave
                    // it, so the changes still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(path);
                    savingFileName = "";
                    // Whatever the outcome, the end of a save starts the queued load, if any, and
                    // clears the queue.
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.caldarel.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String path = intent.getStringExtra("com.caldarel.extra.FILENAME");
                if(path != null && path.equals(savingFileName)) {
                    broadcastCancelled(path);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.caldarel.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String path = intent.getStringExtra("com.caldarel.extra.FILENAME");
                if(path != null && path.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads that finished for a cache file other than
     * the current one; it ends pending downloads and frees their notification slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if("com.caldarel.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.caldarel.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.caldarel.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("com.caldarel.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is read only when AUTOPLAY is set, and a
                    // cancelled PendingIntent is ignored.
                    PendingIntent autoplayIntent = doAutoplay ? intent.getParcelableExtra("com.caldarel.extra.AUTOPLAY_INTENT") : null;
                    if(autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e){}
                    }
                    // A pending URI is removed and counted down; when no active download remains,
                    // the cache is saved if changed and the notification is removed. A non-pending
                    // URI only gets the DOWNLOADED broadcast.
                    if (isPendingDownload(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if("com.caldarel.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                // Cancel and error replies only end the pending download and count it down; no
                // broadcast is sent to clients here.
                String fromUri = intent.getStringExtra("com.caldarel.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.caldarel.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.caldarel.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0) {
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
     * Handles FileDownloader progress and results. Each reply is applied to the current map when
     * it names the current cache file or the current map contains its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Cache file name the download was requested for; a null value makes the reply
            // non-current.
            String filePath = intent.getStringExtra("com.caldarel.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filePath != null && filePath.equals(currentFileName);

            if("com.caldarel.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.caldarel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Requires the current map to be non-null, since contains is called on it
                    // directly.
                    if(isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.caldarel.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending even for downloads this instance did not start, so
                        // a later download() of it returns true early.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.caldarel.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.caldarel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean found = false;
                    // For a current reply the item is made available and DOWNLOADED before the
                    // autoplay intent is sent.
                    if(isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.caldarel.extra.TO_PATH");
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean doAutoplay = intent.getBooleanExtra("com.caldarel.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent = doAutoplay ? intent.getParcelableExtra("com.caldarel.extra.AUTOPLAY_INTENT") : null;
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e){}
                        }
                        // Only a current or pending download counts down activeDownloads; a reply
                        // matched only through contains does not.
                        if(isCurrent || isPendingDownload(fromUri)) {
                            found = true;
                        }
                        // Removed whether found or not, so after any DOWNLOADED reply the URI is
                        // no longer pending.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads started, activeDownloads is 2; the first
                        // DOWNLOADED leaves 1 and keeps the notification, the second reaches 0,
                        // saves if changed and removes the notification.
                        if(found) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads of another cache file are recorded by AudioCacheUpdater
                    if(!isCurrent) {
                        // The record is handed to the updater only when the cache file name, URI
                        // and path are all non-empty.
                        String toPath = intent.getStringExtra("com.caldarel.extra.TO_PATH");
                        if (filePath != null && !filePath.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.caldarel.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including autoplay, are copied first; then
                            // AUDIO_CACHE_FILENAME, KEY and PATH are set, which the updater
                            // receiver reads back.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.caldarel.extra.AUDIO_CACHE_FILENAME", filePath);
                            updaterIntent.putExtra("com.caldarel.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.caldarel.extra.PATH", toPath);
                            // The updater's SAVED, CANCELLED and ERROR replies come back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.caldarel.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.caldarel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.caldarel.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.caldarel.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.caldarel.extra.TO_PATH");
                        if (toPath != null) {
                            // Keeps only the file name for the notification text, splitting at the
                            // last '/' or, if there is none, the last '\\'; for example
                            // "/data/cache/a.mp3" becomes "a.mp3".
                            int separator = toPath.lastIndexOf('/');
                            if (separator < 0)
                                separator = toPath.lastIndexOf('\\');
                            if (separator >= 0)
                                toPath = toPath.substring(separator + 1);
                        }
                        else
                            toPath = "";
                        // Updates the shared builder and reposts under the same id used by
                        // startForeground, so the foreground notification shows the progress. Byte
                        // counts are cast to int for setProgress.
                        Notification notify =
                        getNotificationBuilder().setContentText(toPath).setProgress((int)total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            } else if ("com.caldarel.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.caldarel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean found = false;
                        // Like DOWNLOADED, only a current or pending download counts down; the URI
                        // is removed from the pending set in any case.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            found = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (found) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.caldarel.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.caldarel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.contains(fromUri)) {
                        // The ERROR status is set before the broadcast, so STATUS_CHANGE goes out
                        // ahead of the error.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errMsg = intent.getStringExtra("com.caldarel.extra.ERROR_MESSAGE");
                        // With no message, a bare ERROR broadcast is sent; otherwise the message
                        // is sent with the URI as FILE.
                        if (errMsg == null || errMsg.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(fromUri, errMsg);
                        }
                        boolean found = false;
                        if (isCurrent || isPendingDownload(fromUri)) {
                            found = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (found) {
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
     * Attached to every map this service makes current. Each status change stamps lastChangeTime,
     * so isChangedSinceSave turns true; then it broadcasts the change and forwards it to
     * statusListener when one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String item, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(item, status);
            if(statusListener != null)
                statusListener.onStatusChanged(item, status);
        }
    };

    /**
     * The status goes out as its enum constant name in STATUS, with the item key in FILE.
     */
    private void broadcastStatusChange(String item, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.caldarel.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldarel.extra.STATUS", status.name());
        intent.putExtra("com.caldarel.extra.FILE", item);
        broadcastManager.sendBroadcast(intent);
    }

}
