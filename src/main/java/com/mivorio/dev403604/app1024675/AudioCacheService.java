/*
 * Runs an Android service that keeps a map from remote audio URIs to local files, downloads
 * missing files, and reports every outcome as a local broadcast. Start intents and direct calls
 * from bound clients lead to download, deleteItem, load and save, which hand the work to the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Their result
 * broadcasts come back through four inner receivers, which update item status, the
 * pendingDownloads set and the activeDownloads count that keeps the foreground notification alive.
 * Maps are shared across the process through a static registry keyed by cache file name, and
 * currentFile selects which one this instance edits. Change and save timestamps decide whether a
 * save is still owed when downloads finish or the service is destroyed.
 */
package com.mivorio.dev403604.app1024675;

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

public class AudioCacheService extends Service implements CacheServiceListener {
    /**
     * Passed as the size argument to each AudioCacheMap this class creates, through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Used both by startForeground and by notify in the progress handler, so progress updates
     * replace the foreground notification instead of adding a second one.
     */
    private static final int ANDROID_NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Channel id registered in onCreate on API 26 and later and passed to the shared notification
     * builder.
     */
    private static final String ANDROID_NOTIFICATION_CHANNEL = "audio_cache";

    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    /**
     * The stored preference key is this prefix plus a cache file name, holding true once
     * markNotFound has run for that name.
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * onStartCommand dispatches on these; ACTION_START and ACTION_SET_ITEM lead to no work there
     * beyond its return value.
     */
    private static final String ACTION_START = "com.mivorio.dev403604.app1024675.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev403604.app1024675.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev403604.app1024675.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev403604.app1024675.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev403604.app1024675.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev403604.app1024675.AudioCache.action.DELETE";

    /**
     * Extra keys used both on intents this class sends to worker services and on the broadcasts it
     * reads back from them, so the names must match on both sides.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev403604.app1024675.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev403604.app1024675.extra.TO_PATH";
    private static final String EXTRA_FILENAME = "com.mivorio.dev403604.app1024675.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev403604.app1024675.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_STATUS = "com.mivorio.dev403604.app1024675.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev403604.app1024675.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "com.mivorio.dev403604.app1024675.extra.FILE";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev403604.app1024675.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev403604.app1024675.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev403604.app1024675.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev403604.app1024675.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev403604.app1024675.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev403604.app1024675.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev403604.app1024675.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.mivorio.dev403604.app1024675.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev403604.app1024675.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev403604.app1024675.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev403604.app1024675.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev403604.app1024675.extra.MERGE_AND_DELETE";

    /**
     * Broadcasts this service sends through LocalBroadcastManager to its own listeners.
     */
    private static final String ACTION_LOADED = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.ERROR";

    private static final String ACTION_DOWNLOADED = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.DOWNLOADING";

    private static final String ACTION_LOCAL_DELETED = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.DELETED";
    private static final String ACTION_LOCAL_ALREADY_IN_CACHE = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.ALREADY_IN_CACHE";

    private static final String ACTION_STATUS_CHANGE = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Action of the intent sendSetDownloaded sends to AudioCacheUpdater.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev403604.app1024675.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Broadcasts received from the worker services; each group is registered with its own receiver
     * in onCreate.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.mivorio.dev403604.app1024675.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.mivorio.dev403604.app1024675.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.mivorio.dev403604.app1024675.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.mivorio.dev403604.app1024675.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.mivorio.dev403604.app1024675.FileDownloader.broadcast.ERROR";

    private static final String SAVER_SAVED = "com.mivorio.dev403604.app1024675.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.mivorio.dev403604.app1024675.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.mivorio.dev403604.app1024675.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_LOADED = "com.mivorio.dev403604.app1024675.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.mivorio.dev403604.app1024675.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.mivorio.dev403604.app1024675.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.mivorio.dev403604.app1024675.AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_SAVED = "com.mivorio.dev403604.app1024675.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.mivorio.dev403604.app1024675.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.mivorio.dev403604.app1024675.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Process-wide registry of maps keyed by cache file name; null until the first putCache
     * creates it as a ConcurrentHashMap, and shared by every instance of this class.
     */
    private static Map<String,AudioCacheMap> caches = null;

    /**
     * Turns file deletions reported by a map into broadcasts: a deleted broadcast when the item
     * was in the cache, otherwise an error carrying the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean wasInCache) {
            if (wasInCache) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above is already set here, but
     * cacheStatusListener at the end of the class is still null; onCreate attaches it later.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Name of the selected cache file, or "" when none; it is the registry key for cache and tags
     * each download so receivers can tell whose result they got.
     */
    String currentFile = "";
    /**
     * Name of the file whose save, or for loadingFile whose load, is in flight, "" when idle; it
     * suppresses duplicate requests and filters result broadcasts.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * File to load once the running save ends; the saver receiver starts that load, and load or a
     * matching loaded result clears it.
     */
    private String pendingSaveFile = "";
    /**
     * URIs whose downloads this instance is waiting on; created lazily, and set back to null
     * whenever it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Times in milliseconds from System.currentTimeMillis; both start at 0, so hasChanged is false
     * until the first markChanged.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once for each download call that is not already pending, lowered by finishDownload;
     * the foreground notification is removed when it reaches zero.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra receiver of status changes; cacheStatusListener skips it when null.
     */
    private CacheStatusListener listener;

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Returns null for a null or empty key, before the registry exists, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;
        if ((key != null) && (key.length() > 0)) {
            if (caches != null) {
                cache = caches.get(key);
            }
        }
        return cache;
    }

    /**
     * A null cache removes the entry for the key; a null or empty key is ignored, so no registry
     * is created for it.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache == null) {
                    caches.remove(key);
                } else {
                    caches.put(key, cache);
                }
            }
        }
    }

    /**
     * The key must not be null, because length() is called on it; an empty key returns false
     * without reading preferences.
     */
    static boolean wasNotFound(Context context, String key) {
        boolean rv = false;
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                String prefKey = PREF_PREFIX_NOTFOUND + key;
                rv = prefs.getBoolean(prefKey, false);
            }
        }
        return rv;
    }

    /**
     * apply() writes the flag asynchronously; null or empty keys are ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    String prefKey = PREF_PREFIX_NOTFOUND + key;
                    edit.putBoolean(prefKey, true);
                    edit.apply();
                }
            }
        }
    }

    // Merges a cache stored under another file into the current one, then deletes that file.
    private boolean mergeCache(String key) {
        boolean rv = false;
        // A key equal to currentFile is refused, so the file backing the selected map is never
        // deleted here.
        if ((key != null) && (key.length() > 0) && !key.equals(this.currentFile)) {
            AudioCacheMap mergeMap = getCache(key);
            if (mergeMap != null) {
                if (mergeMap != null) {
                    // The adopted map gets this service's listeners, so its deletions and status
                    // changes reach the broadcasts below.
                    mergeMap.mapListener = mapListener;
                    mergeMap.statusListener = cacheStatusListener;
                    if ((mergeMap != cache) && (cache != null)) {
                        // Entries of the map in use are merged into the registered map, and that
                        // map then replaces cache and is registered under currentFile.
                        mergeMap.merge(cache);
                    }
                    cache = mergeMap;
                    putCache(this.currentFile, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // deletion runs through AudioFileDeleter, and its callback ignores the result.
                File file = getFileStreamPath(key);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    AudioFileDeleter deleter = new AudioFileDeleter(new AudioFileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteComplete(boolean deleted) {
                        }
                    });
                    String[] files = {path};
                    deleter.execute(files);
                }
                // After this, wasNotFound reports true for key, and removing the registry entry
                // makes getCache(key) return null.
                markNotFound(this, key);
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.caches != null) {
                        AudioCacheService.caches.remove(key);
                    }
                }
                rv = true;
            }
        }
        return rv;
    }

    /**
     * Saves under currentFile only when a change is newer than the last confirmed save; startSaver
     * ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(this.currentFile, this.cache);
        }
    }

    /**
     * Saves the current map under key without any change check; startSaver still skips an empty
     * key or a file already being saved.
     */
    final void save(String key) {
        startSaver(key, this.cache);
    }

    /**
     * With no map registered under key, a new empty map is registered and a load is started, and
     * its data arrives later through AudioCacheLoaderReceiver; the old map is not merged in that
     * branch even when mergeCurrent is true.
     */
    final void selectCache(String key,  boolean mergeCurrent) {
        AudioCacheMap current = getCache(key);
        if (current == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.mapListener);
            this.cache.statusListener = this.cacheStatusListener;
            putCache(key, this.cache);
            load(key);
        } else {
            current.mapListener = mapListener;
            current.statusListener = cacheStatusListener;
            // When mergeCurrent is false the previous map's entries are not carried over; the
            // registered map simply takes its place.
            if (mergeCurrent && (this.cache != null) && (current != this.cache)) {
                current.merge(this.cache);
            }
            this.cache = current;
        }
        // Set in both branches, so currentFile changes at once even while the load started above
        // is still running.
        this.currentFile = key;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalServiceBinder holding this service.
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = this;

        // Set up notification channel before we may use it
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(ANDROID_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance and secret lockscreen visibility, with no badge, lights or vibration,
            // keep the download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The sentinel EMPTY map is replaced as well as null, so the service always edits a map of
        // its own.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.mapListener);
        }
        // Must be set here because cacheStatusListener was still null when the cache field
        // initializer ran.
        this.cache.statusListener = this.cacheStatusListener;

        // Each receiver is created and registered only when its field is null, so no receiver is
        // registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starting idle as "" means the first save request is never taken for a duplicate.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so the saver result for the final save below never reaches
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Resetting savingFile before saveIfChanged keeps startSaver's duplicate check from
            // skipping the final save of a file whose earlier save never reported back.
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry after this service ends, so its listeners are
        // detached to stop it calling into a destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.mapListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; getAction's result is compared with equals
        // directly.
        final String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                // A missing or empty filename falls back to currentFile; if both are empty, save
                // and load receive null or "" and do nothing.
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if ((file == null) || (file.length() == 0)) {
                    if ((this.currentFile != null) && (this.currentFile.length() > 0)) {
                        file = this.currentFile;
                    }
                }
                // With ONLY_IF_CHANGED true, the save runs only when a change is newer than the
                // last confirmed save.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChanged()) {
                    save(file);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if ((file == null) || (file.length() == 0)) {
                    if ((this.currentFile != null) && (this.currentFile.length() > 0)) {
                        file = this.currentFile;
                    }
                }
                load(file);
            } else if (action.equals(ACTION_SET_ITEM)) {
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The PendingIntent is passed on to FileDownloader and sent by
                // FileDownloaderReceiver once the file arrives.
                PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(fromUri, overwrite, autoPlay, playIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteItem(fromUri);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private boolean hasChanged() {
        // Strictly greater: a change and a save at the same millisecond, for example 1000 and
        // 1000, count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Cuts at the last '/', or at the last '\' only when there is no '/'; "/sdcard/cache/a.mp3"
     * gives "a.mp3", a name with neither is returned unchanged, and null gives "".
     */
    private static String baseName(String fullName) {
        String rv = "";
        if (fullName != null) {
            rv = fullName;
            int index = fullName.lastIndexOf('/');
            if (index < 0) {
                index = fullName.lastIndexOf('\\');
            }
            if (index >= 0) {
                rv = fullName.substring(index + 1);
            }
        }
        return rv;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued; false when there is no map, the URI is empty or storage is unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay,
                            PendingIntent autoPlayIntent) {
        boolean rv = false;
        // A URI already pending returns at once, without raising activeDownloads or touching the
        // notification.
        if (isPending(fromUri)) {
            rv = true;
        } else {
            // The notification is shown and activeDownloads raised before any check below. A call
            // that queues no download lowers the count again at the end.
            NotificationCompat.Builder builder = getNotificationBuilder();
            Notification notification = builder.setContentText("").build();
            showForegroundNotification(notification);
            if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // An item flagged as cached whose file is missing falls through and is downloaded
                // again; overwrite true skips this check entirely.
                if (!overwrite && this.cache.isCached(fromUri)) {
                    String toPath = this.cache.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        // The READY status change fires cacheStatusListener, which marks the map
                        // changed, so the finishDownload below also saves it.
                        this.cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        rv = true;
                        broadcastAlreadyInCache(fromUri, toPath);
                    }
                }
                if (!rv) {
                    // If storage is unavailable, nothing is queued, rv stays false and the counter
                    // raised above is lowered again at the end.
                    if (StorageChecker.isAvailable()) {
                        this.cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                        File cacheDir = new File(this.cache.getCachePath());
                        // The result of mkdirs is not checked; the directory is created before the
                        // file path inside it is made.
                        cacheDir.mkdirs();
                        // The new path is recorded in the map first, so getFilePath below returns
                        // that same path for the downloader intent.
                        String toPath = this.cache.createFilePath(fromUri);
                        this.cache.setPath(fromUri, toPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(fromUri));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        // Tags the download with the currently selected cache file, which
                        // FileDownloaderReceiver compares with currentFile to choose between this
                        // map and the updater.
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                        }
                        // The overwrite argument only decides whether the cached check above is
                        // skipped; the downloader is sent false in every case.
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                        this.startService(intent);
                        // Recorded only after the downloader service is started; the DOWNLOADING
                        // broadcast adds it again, and the set ignores the duplicate.
                        addPendingDownload(fromUri);
                        rv = true;
                    }
                }
            }
            // Only a queued download stays pending, so a cache hit or a failed check lowers the
            // counter again; for example 0 rises to 1 above and falls back to 0 here, which also
            // saves and stops the foreground notification.
            if (!isPending(fromUri)) {
                finishDownload();
            }
        }
        return rv;
    }

    public final boolean queueDownload(String fromUri) {
        // A plain queued download: overwrite and autoplay off, no PendingIntent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true once storage is available and the URI is flagged as cached, before the file is
     * gone; when the stored path is empty it still returns true but changes nothing.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean rv = false;
        if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (StorageChecker.isAvailable() && this.cache.isCached(fromUri)) {
                rv = true;
                final String path = this.cache.getFilePath(fromUri);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletion runs in AudioFileDeleter, and the result comes back through
                        // this callback.
                        AudioFileDeleter deleter = new AudioFileDeleter(new AudioFileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteComplete(boolean deleted) {
                                if (deleted) {
                                    // The callback reads the service's cache field when it runs,
                                    // so it updates whichever map is selected at that time.
                                    AudioCacheService.this.cache.setCached(fromUri, false);
                                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        String[] files = {path};
                        deleter.execute(files);
                    } else {
                        // When the file is already absent, the flags are cleared at once and no
                        // broadcast is sent.
                        this.cache.setCached(fromUri, false);
                        this.cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }
                }
            }
        }
        return rv;
    }

    /**
     * These accessors pass straight through to the selected map, returning "", false or an empty
     * CacheItem when there is none.
     */
    public final String getFilePath(String fromUri) {
        String rv = "";
        if (this.cache != null) {
            rv = this.cache.getFilePath(fromUri);
        }
        return rv;
    }

    public final String getFileName(String fromUri) {
        String rv = "";
        if (this.cache != null) {
            rv = this.cache.getFileName(fromUri);
        }
        return rv;
    }

    public final String getCachePath() {
        String rv = "";
        if (this.cache != null) {
            rv = this.cache.getCachePath();
        }
        return rv;
    }

    public final boolean isCached(String fromUri) {
        boolean rv = false;
        if (this.cache != null) {
            rv = this.cache.isCached(fromUri);
        }
        return rv;
    }

    public final boolean isPresent(String fromUri) {
        boolean rv = false;
        if (this.cache != null) {
            rv = this.cache.contains(fromUri);
        }
        return rv;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem rv;
        if (this.cache != null) {
            rv = this.cache.getItem(fromUri);
        } else {
            rv = CacheItem.empty();
        }
        return rv;
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (this.cache != null) {
            // Sets the item's cached flag, the same flag download checks and deleteItem clears.
            this.cache.setCached(fromUri, flag);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (this.cache != null) {
            this.cache.setSize(fromUri, size);
        }
    }

    public final void setItemStatusWithSize(String fromUri, int size, CacheItem.CacheItemStatus status) {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(fromUri, size, status);
        }
    }

    /*
     * Load cache from file
     *
     */

    final void load(String path) {
        // A request for the file already being loaded is ignored; loadingFile is set before the
        // service starts, so a fast result still matches.
        if ((path != null) && (path.length() > 0) && !path.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, path);
            this.loadingFile = path;
            this.startService(intent);
            // A queued load of the same file is dropped, because this load covers it.
            if (path.equals(this.pendingSaveFile)) {
                this.pendingSaveFile = "";
            }
        }
    }

    /*
     * Save cache to file
     *
     */

    private void startSaver(String path, AudioCacheMap cache) {
        // Registers the map under path before starting the saver, whose intent carries only the
        // file name; a second request for the file already being saved is dropped.
        if ((path != null) && (path.length() > 0) && (cache != null)) {
            if (!path.equals(this.savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(path, cache);
                intent.putExtra(EXTRA_FILENAME, path);
                this.savingFile = path;
                // ContextCompat.startForegroundService uses startForegroundService on API 26 and
                // later and startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /*
     * Ask the updater service to mark a download in another cache file
     *
     */

    private void sendSetDownloaded(String key, String path, String localPath, Intent downloaderIntent) {
        // Runs only when the cache file name, URI and local path are all non-empty; a null or
        // empty tag from the downloader drops the request.
        if ((key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()
                && (localPath != null) && !localPath.isEmpty()) {
            Context context = this.getApplicationContext();
            Intent intent;
            intent = new Intent(ACTION_SET_DOWNLOADED, null, context, AudioCacheUpdater.class);
            if (downloaderIntent != null) {
                // All downloader extras, autoplay ones included, are copied first, and the three
                // puts below then replace the file name, key and path.
                intent.putExtras(downloaderIntent.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, key);
            intent.putExtra(EXTRA_KEY, path);
            intent.putExtra(EXTRA_PATH, localPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /*
     * Notifications
     *
     */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so settings such as the last progress values persist until a
        // later caller overwrites them.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    ANDROID_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Raised on every call, even when the notification is already showing; startForeground
        // with the same id just replaces it.
        this.activeDownloads++;
        startForeground(ANDROID_NOTIFICATION_ID, notification);
    }

    private void removePendingDownload(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            // Going back to null keeps the rule that pendingDownloads is null whenever no download
            // is pending.
            if (pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String fromUri) {
        boolean rv = false;
        if ((this.pendingDownloads != null) && (fromUri != null)) {
            rv = this.pendingDownloads.contains(fromUri);
        }
        return rv;
    }

    private void finishDownload() {
        // Clamping at zero absorbs decrements with no matching increment, such as for downloads
        // added to the pending set by a DOWNLOADING broadcast; at zero, changes are saved and
        // stopForeground(true) removes the notification.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent with an empty file and no message, so listeners cannot tell which item failed.
        intent.putExtra(EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies downloader results to the selected map when the download's tag matches currentFile
     * or the URI is already in the map; a matching action runs only its own block.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing tag counts as another file, so DOWNLOADED results without one go to the
            // updater path.
            boolean isForCurrentFile = (file != null) && (file.equals(currentFile));
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForCurrentFile || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Adds the URI without raising activeDownloads, so the later
                        // finishDownload for it is absorbed by the clamp at zero.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForCurrentFile || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // A PendingIntent cancelled by its creator throws CanceledException, which
                        // is ignored so the download still completes here.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isPending false.
                        boolean wasPending = isForCurrentFile || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    // Downloads tagged with another file are also handed to the updater, even when
                    // the selected map held the URI and was updated above.
                    if (!isForCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        sendSetDownloaded(file, fromUri, path, intent);
                    }
                }
            }
            if (DOWNLOADER_PROGRESS.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForCurrentFile || cache.contains(fromUri)) {
                        // setProgress takes ints, so both counts are narrowed; 5,000,000 of
                        // 10,000,000 bytes shows the bar half full.
                        long downloadedSize = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalSize = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String display = path != null ? baseName(path) : "";
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText(display)
                                .setProgress((int) totalSize, (int) downloadedSize, false)
                                .build();
                        // Same id as the foreground notification, so progress updates it in place.
                        notificationManager.notify(ANDROID_NOTIFICATION_ID, notification);
                    }
                }
            }
            if (DOWNLOADER_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        // Only downloads this instance tracks, or ones tagged with the current
                        // file, lower the counter.
                        if (isForCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if (DOWNLOADER_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message is passed on with the URI; otherwise the generic
                        // error without a file is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isForCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads tagged with another cache file; EXTRA_KEY carries the
     * URI, as sendSetDownloaded sets it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay is read from the updater's broadcast, so the extras copied in
                    // sendSetDownloaded decide whether playback starts.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; a pending URI is also removed and closes
                    // its share of the download count.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Loads flagged with MERGE_AND_DELETE fold another file into the selected map; other results
     * count only for the file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if ((path != null) && (path.length() > 0)) {
                    boolean onlyIfNotLoaded = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (onlyIfNotLoaded) {
                        // Only a successful merge marks changes and broadcasts, so the merged map
                        // is saved later.
                        if (mergeCache(path)) {
                            markChanged();
                            broadcastLoaded(path);
                        }
                    } else if (path.equals(loadingFile)) {
                        // Adopts the map registered under path, merging the previous map's entries
                        // into it.
                        selectCache(path, true);
                        if (path.equals(pendingSaveFile)) {
                            pendingSaveFile = "";
                        }
                        // Marked changed so the merged result is saved by the next saveIfChanged.
                        markChanged();
                        broadcastLoaded(path);
                        loadingFile = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if ((path != null) && path.equals(loadingFile)) {
                    broadcastCancelled(path);
                    loadingFile = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                boolean onlyIfNotLoaded = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (onlyIfNotLoaded) {
                    // Records the not-found marker, so wasNotFound reports true for that file;
                    // markNotFound ignores a null name.
                    markNotFound(AudioCacheService.this, path);
                } else if ((path != null) && path.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if (LOADER_ERROR.equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                boolean onlyIfNotLoaded = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors on merge loads are dropped with no broadcast.
                if (!onlyIfNotLoaded) {
                    if ((path != null) && path.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles only the result for the file in savingFile; any outcome frees the saver slot and
     * starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if ((path != null) && path.equals(savingFile)) {
                    // Only a successful save updates lastSaveTime, so after a cancel or error
                    // hasChanged stays true and a later saveIfChanged tries again.
                    markSaved();
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, path);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if ((pendingSaveFile != null) && (pendingSaveFile.length() > 0)) {
                        // load clears pendingSaveFile itself when the names match; the reset below
                        // also covers a load skipped as a duplicate.
                        load(pendingSaveFile);
                        pendingSaveFile = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if ((path != null) && path.equals(savingFile)) {
                    broadcastCancelled(path);
                    savingFile = "";
                    if ((pendingSaveFile != null) && (pendingSaveFile.length() > 0)) {
                        load(pendingSaveFile);
                        pendingSaveFile = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if ((path != null) && path.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingSaveFile != null) && (pendingSaveFile.length() > 0)) {
                        load(pendingSaveFile);
                        pendingSaveFile = "";
                    }
                }
            }
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by mapListener and by deleteItem's callback to report a removed file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            // ArraySet keeps one entry per URI, so repeated adds do not grow the set.
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Attached to maps in onCreate, selectCache and mergeCache; every status change marks the map
     * changed, so it feeds the saves in saveIfChanged.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by enum name, so receivers must map it back with
            // CacheItemStatus.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
}
