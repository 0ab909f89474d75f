/*
 * Keeps an in-memory AudioCacheMap of download states keyed by source URI and drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by intent,
 * reacting to their local broadcasts through four inner receivers and rebroadcasting its own
 * status events. activeDownloads counts outstanding downloads; while it is above zero the service
 * runs in the foreground with a progress notification, and when it drops to zero, unsaved changes
 * are saved and the foreground state is dropped. Cache maps travel between components through the
 * static cacheMaps registry keyed by file name. savingFileName and loadingFileName stop a second
 * saver or loader from starting for the same file. Callers either send actions to onStartCommand
 * or bind and call the AudioCacheApi methods directly.
 */
package ma.omaisa.aghani.Nightcorn;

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

public class AudioCacheService extends Service
        implements AudioCacheApi {
    /**
     * Static registry of cache maps by file name, shared by every instance. It is created lazily
     * on the first put, so it stays null until then and every reader must null-check it.
     * ConcurrentHashMap accepts no null keys or values, which is why putCacheMap filters names and
     * turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Map currently in use, registered under currentFileName once that name is set. switchCache
     * and a merge-load can replace it, and onDestroy sets it to null, so the public delegates
     * below check it before use.
     */
    AudioCacheMap cache;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name a saver has been started for, or empty. startSaver drops repeat requests for this
     * name until a SAVED, CANCELLED or ERROR broadcast for it clears the field.
     */
    private String savingFileName;
    /**
     * File name a plain load has been started for, or empty. startLoader dedupes on it, and the
     * loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR broadcasts against it. Merge
     * loads from loadAndMerge never set it.
     */
    private String loadingFileName;
    /**
     * Receipt time of the last SAVED broadcast for savingFileName. Cancelled or failed saves leave
     * it unchanged.
     */
    private long lastSaveTime;
    /**
     * Time of the last item status change or completed load. hasChanges compares it with
     * lastSaveTime: a change at 5000 after a save at 4000 means there is something to save.
     */
    private long lastChangeTime;
    /**
     * Name of the file the current map belongs to. Empty means the map is unnamed, so
     * saveIfChanged and putCacheMap do nothing for it.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts a load of this file once the running save ends,
     * whatever its outcome.
     */
    private String pendingFileName = "";
    /**
     * URIs this instance queued or saw reported as DOWNLOADING. It is set back to null whenever it
     * empties, so every user checks it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads this service is waiting on. Each completion path decrements it and
     * clamps it at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * A null map removes the entry. A null or empty file name is ignored, so nothing is registered
     * for an unnamed cache.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the first put, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Turns the map's delete results into broadcasts: DELETED on success, an ERROR carrying a
     * localized message with the path otherwise.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onFileDeleted(String key, String path,
                                          boolean deleted) {
                    if (deleted) {
                        sendDeleted(key, path);
                    } else {
                        sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Field initializers run before this body, so mapListener is already set when the map is
     * built. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(mapListener);
    }
    /**
     * Stamps lastChangeTime so that hasChanges sees every status change, then broadcasts the
     * change and forwards it to the optional external listener.
     */
    private AudioCacheApi.StatusListener itemListener =
            new AudioCacheApi.StatusListener() {
                public void onStatusChanged(String key,
                                            CacheItem.CacheItemState state) {
                    lastChangeTime = System.currentTimeMillis();
                    sendStatusChange(key, state);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, state);
                    }
                }
            };
    /**
     * Optional listener that receives every item status change after the broadcast. Null means
     * nothing is forwarded.
     */
    private StatusListener statusListener;

    /**
     * Built once and reused, so later progress updates only change the text and progress of the
     * same notification. The channel id must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFileName. With an empty current name, startSaver rejects the request and
     * nothing happens.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Publishes the map in the registry under the file name and then starts AudioCacheSaver with
     * only the name in the intent. A null or empty name, a null map, or a name already being saved
     * is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent =
                            new Intent(AudioCacheService.this,
                                    AudioCacheSaver.class);
                    // The map must be registered before the saver is started, because the intent
                    // carries only the file name.
                    putCacheMap(filename, map);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME", filename);
                    savingFileName = filename;
                    // Started as a foreground service, so it can run even when the app is in the
                    // background on newer platform versions.
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * Records the file as missing in the private "AudioCacheService" preferences under "notfound_"
     * plus the name. markedNotFound reads this, so loadAndMerge does not request the file again.
     * apply writes asynchronously.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present, or
     * has been handed to FileDownloader. It returns false when there is no map, the URI is null or
     * empty, or NetworkPolicy refuses. The counter is incremented up front. Every early exit
     * undoes the increment, while a queued download keeps it until a DOWNLOADED, CANCELLED or
     * ERROR broadcast for that URI arrives.
     */
    public boolean queueDownload(String fromUri,
                                 boolean overwrite,
                                 boolean autoplay,
                                 PendingIntent onSuccessIntent) {
        // A duplicate request returns before the counter or the notification is touched, so a URI
        // is counted once while it is pending.
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        // The increment comes before startForeground so that any later exit can decrement and, at
        // zero, stop the foreground state again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a cached entry whose file still exists is reported ready
            // without a download. If the file is gone, the code falls through and downloads it
            // again.
            if (!overwrite && cache.isInCache(fromUri)) {
                String path = cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Mark the item as ready and broadcast that it is
                    // already in the cache.
                    cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    Intent readyIntent = new Intent();
                    readyIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", fromUri);
                    readyIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(readyIntent);
                    activeDownloads--;
                    // The same completion sequence appears in every path: clamp at zero, save
                    // pending changes, and remove the notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Both queuing and deleting go through NetworkPolicy. When it refuses, the request
            // falls through to the failure path below.
            if (NetworkPolicy.isAllowed()) {
                cache.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
                // Creates the cache directory before a target path inside it is made. The result
                // of mkdirs is not checked.
                new File(cache.getCacheDir()).mkdirs();
                String path = cache.makePath(fromUri);
                // The path is stored in the map before the download starts, so getCachePath
                // returns the target while the item is QUEUED.
                cache.setPath(fromUri, path);
                Intent fileIntent = new Intent(this, FileDownloader.class);
                fileIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI",
                        fromUri);
                fileIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH",
                        cache.getPath(fromUri));
                fileIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.ACCEPT_HEADER",
                        "audio/*");
                fileIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY",
                                    autoplay);
                // The current file name travels with the download, so the receiver can later tell
                // whether a broadcast belongs to the map now in use.
                fileIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME",
                                    currentFileName);
                fileIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (onSuccessIntent != null) {
                    fileIntent.putExtra(
                            "ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT",
                            onSuccessIntent);
                }
                fileIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.OVERWRITE",
                        false);
                // HTML responses are listed as unacceptable, so FileDownloader is given a way to
                // reject an error page served in place of audio.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                fileIntent.putStringArrayListExtra(
                        "ma.omaisa.aghani.Nightcorn.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(fileIntent);
                // The URI is added to pendingDownloads only after the downloader has been started.
                // From here the broadcast receiver owns the counter decrement.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Failure path for a missing map, an empty URI or a refused network policy. It undoes the
        // increment and returns false.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Sets up the notification channel, makes sure a map exists, and registers the four receivers
     * once each with the local broadcast manager. The receivers must be registered before any work
     * is started, or completion broadcasts would be lost.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O on. Low importance with lights,
            // vibration and badges off keeps the download notification quiet.
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder with a fresh map, so the
        // listeners below are never attached to the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        // Attaches the status listener here, because the constructor gives the map only the delete
        // listener.
        cache.statusListener = itemListener;
        // Register downloader receiver
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader outcomes. Each receiver's filter includes the
            // default category, matching the category the broadcasts in this file are given.
            IntentFilter intentFilter =
                    new IntentFilter("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Register saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("ma.omaisa.aghani.Nightcorn.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any stale saver guard, so the first save after creation is not rejected.
                savingFileName = "";
            }
        }
        // Register loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Clears any stale loader guard in the same way.
                loadingFileName = "";
            }
        }
        // Register updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    /**
     * Dispatches on the intent action. START and SET_ITEM take no action beyond starting the
     * service. START_NOT_STICKY means the platform does not recreate the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        int serviceResult = Service.START_NOT_STICKY;

        String action = intent.getAction();
        if (action.equals("ma.omaisa.aghani.Nightcorn.AudioCache.action.START")) {
        } else if (action.equals("ma.omaisa.aghani.Nightcorn.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFileName. If that is empty
            // too, the save is later rejected by startSaver.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "ma.omaisa.aghani.Nightcorn.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change has happened since
            // the last successful save. Without it, the save always runs.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("ma.omaisa.aghani.Nightcorn.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Uses the same fallback as saving. startLoader ignores empty names and names already
            // loading.
            startLoader(filename);
        } else if (action.equals("ma.omaisa.aghani.Nightcorn.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD")) {
            // The return value of queueDownload is discarded here. A missing AUTOPLAY_INTENT extra
            // arrives as null and is simply not forwarded.
            queueDownload(
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI"),
                    intent.getBooleanExtra("ma.omaisa.aghani.Nightcorn.extra.OVERWRITE", false),
                    intent.getBooleanExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("ma.omaisa.aghani.Nightcorn.AudioCache.action.DELETE")) {
            // deleteCached validates the key itself, so a missing FROM_URI extra is rejected
            // there.
            deleteCached(intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI"));
        }

        return serviceResult;
    }
    /**
     * Returning true asks the platform to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service, giving clients direct access to
     * the AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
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
     * Receivers are unregistered first, so no broadcast can arrive while the map is being torn
     * down. saveIfChanged must run before the map is cleared, because startSaver registers the map
     * by name for the saver.
     */
    @Override
    public void onDestroy() {
        // Unregister downloader receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister saver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        // Unregister loader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // Unregister updater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes are handed to AudioCacheSaver under currentFileName. The saver's outcome
        // broadcast is no longer received by this instance.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // The listeners are detached before the map is cleared, so a map still held in the static
        // registry stops calling back into the destroyed service.
        cache = null;
        super.onDestroy();
    }

    /**
     * Applies FileDownloader outcomes to the current map. A broadcast counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFileName. Otherwise it is acted on only when the URI is
     * known to the current map, except DOWNLOADED, which is also passed to AudioCacheUpdater for
     * the other file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without a file name is never current, so only the isKnown check can
            // admit it.
            boolean current = (filename != null &&
                               filename.equals(currentFileName));
            if ("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cache.isKnown(fromUri))) {
                    String path =
                        intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // The URI is marked pending, but activeDownloads is not incremented here. The
                    // clamp in the completion paths keeps the counter from going below zero.
                    addPendingDownload(fromUri);
                    sendDownloading(fromUri, path);
                }
            }
            // Each action string matches only one branch, so this plain if behaves like the
            // else-if chain that follows it.
            if ("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isKnown(fromUri)) {
                        String path =
                            intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH");
                        // Sets the item's flag to true and then its status to DOWNLOADED.
                        // deleteCached sets the flag back to false once the file is removed.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri,
                        CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay =
                            intent.getBooleanExtra(
                            "ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", false);
                        // The caller's PendingIntent fires only when autoplay was requested. A
                        // cancelled PendingIntent is ignored, and the download still completes
                        // normally.
                        if (autoplay) {
                            PendingIntent onSuccessIntent =
                                intent.getParcelableExtra(
                                "ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT");
                            if (onSuccessIntent != null) {
                                try {
                                    onSuccessIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // NOP
                                }
                            }
                        }
                        // Must be computed before the URI is removed from pendingDownloads below,
                        // because isPending would be false afterwards and the counter would never
                        // be decremented.
                        boolean noticeCompletion = (current || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The DOWNLOADED broadcast is sent whether or not this instance counted
                        // the download.
                        sendDownloaded(fromUri, path);
                        if (noticeCompletion) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was started for another cache file, AudioCacheUpdater is
                    // asked to record it in that file. This runs even if the URI is also known to
                    // the current map.
                    if (!current) {
                        String path =
                        intent.getStringExtra(
                                "ma.omaisa.aghani.Nightcorn.extra.TO_PATH");
                        // Only a complete trio of file name, URI and path is forwarded. Otherwise
                        // the updater is not started.
                        if ((filename != null) && !filename.isEmpty() &&
                            (fromUri != null) && !fromUri.isEmpty() &&
                            (path != null) && !path.isEmpty()) {
                            Intent updaterIntent =
                            new Intent("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the download broadcast, including AUTOPLAY
                                // and AUTOPLAY_INTENT, then sets the file name, KEY and PATH
                                // explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME",
                            filename);
                            updaterIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.KEY",
                            fromUri);
                            updaterIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PATH",
                            path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification. The item's progress and the counter are
                // left unchanged. Missing byte counts default to 0.
                String fromUri =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cache.isKnown(fromUri))) {
                    long progressBytes =
                        intent.getLongExtra(
                            "ma.omaisa.aghani.Nightcorn.extra.PROGRESS_BYTES", 0);
                    long totalBytes =
                        intent.getLongExtra(
                            "ma.omaisa.aghani.Nightcorn.extra.TOTAL_BYTES", 0);
                    String path =
                        intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH");
                    // We create a shortname for the notification.
                    String shortname = "";
                    // The notification shows the last path segment, so "/cache/a/song.mp3" becomes
                    // "song.mp3". A path with neither separator is shown whole, and a null path
                    // leaves the text empty.
                    if (path != null) {
                        int p = path.lastIndexOf('/');
                        if (p < 0) p = path.lastIndexOf('\\');
                        if (p >= 0) {
                            shortname = path.substring(p + 1);
                        } else {
                            shortname = path;
                        }
                    }
                    // Emit the notification to display progress.
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText(shortname)
                            .setProgress((int) totalBytes,
                                         (int) progressBytes, false)
                            .build();
                    // Reuses the foreground notification id, so the progress replaces the ongoing
                    // download notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            } else if ("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled item keeps its map entry with status CANCELLED. The counter is
                // decremented only for downloads this instance counted, that is current or pending
                // ones.
                String fromUri =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cache.isKnown(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                    if (current || isPending(fromUri)) {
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
            } else if ("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.ERROR".equals(action)) {
                // Any error sets status ERROR before the broadcast, so listeners notified through
                // itemListener see the state before the error message arrives.
                String fromUri =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cache.isKnown(fromUri))) {
                    String errorMessage =
                        intent.getStringExtra(
                            "ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE");
                    cache.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                    // An ERROR broadcast from the downloader with a message is re-sent with the
                    // message and the URI as FILE. Without a message, the generic sendError
                    // reports an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE", errorMessage).putExtra("ma.omaisa.aghani.Nightcorn.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }
                    if (current || isPending(fromUri)) {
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

    /**
     * Handles saver outcomes for the file in savingFileName only, so broadcasts about other files
     * are ignored. All three outcomes clear the guard and start any pending load. Only SAVED moves
     * lastSaveTime, so after a cancel or error hasChanges stays true and the next saveIfChanged
     * tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ma.omaisa.aghani.Nightcorn.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped with receipt time, so hasChanges reports false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    savingFileName = "";
                    if (pendingFileName != null &&
                                pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("ma.omaisa.aghani.Nightcorn.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save reports the file name through the service's own CANCELLED
                // broadcast and leaves lastSaveTime unchanged.
                String filename =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null &&
                                pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("ma.omaisa.aghani.Nightcorn.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (pendingFileName != null &&
                                pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A LOADED broadcast with MERGE_AND_DELETE, produced by loadAndMerge,
     * folds another file's map into the current cache and removes that file. A plain LOADED is
     * accepted only for currentFileName and switches to the loaded map. CANCELLED and failures are
     * matched against loadingFileName, which merge loads do not set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An empty file name stops every LOADED handling here.
            if ("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra(
                            "ma.omaisa.aghani.Nightcorn.extra.MERGE_AND_DELETE", false);
                    // A merge for the current file itself is ignored, as is one whose map was not
                    // found in the registry.
                    if (mergeAndDelete) {
                        if (filename.length() > 0 &&
                                !filename.equals(currentFileName)) {
                        // This local shadows the field, which is why the service's own map is
                        // written as AudioCacheService.this.cache below.
                        AudioCacheMap cache = getCacheMap(filename);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteListener = mapListener;
                                cache.statusListener = itemListener;
                                if (cache != AudioCacheService.this.cache &&
                                            AudioCacheService.this.cache != null) {
                                    // Calls mergeFrom on the loaded map with the service's current
                                    // map, then the loaded map replaces it.
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                // The adopted map is re-registered under the current name. With an
                                // empty current name, putCacheMap ignores the call.
                                putCacheMap(currentFileName, AudioCacheService.this.cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The merged file is deleted asynchronously and its result
                            // ignored.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    public void onDeleteResult(boolean ok) {
                                        // NOP
                                    }
                                }).execute(path);
                            }
                            // Marks the merged file as not found and drops it from the registry,
                            // so loadAndMerge will not request it again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                                    // Counts the merge as a change, so the next saveIfChanged
                                    // writes the merged map under the current name.
                                    lastChangeTime = System.currentTimeMillis();
                                    sendLoaded(filename);
                                }
                            }
                    } else {
                        // A plain load is accepted only when it is for the file currently
                        // selected. A load that finishes after switchTo has moved on is ignored.
                        if (filename.equals(currentFileName)) {
                            // If the registry holds no map under this name, switchCache creates an
                            // empty one. Its startLoader call does nothing, because
                            // loadingFileName still holds this name until the line below clears
                            // it.
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is waiting for is reported as cancelled.
                String filename =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    sendCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                            "ma.omaisa.aghani.Nightcorn.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered, so it is skipped from then on.
                // markNotFound ignores a null name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            } else if ("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                            "ma.omaisa.aghani.Nightcorn.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are ignored without any broadcast, because no loading guard
                // was set for them.
                if (mergeAndDelete) {
                    ;
                } else if (filename != null && filename.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads recorded into another cache file. SAVED
     * fires any autoplay intent and broadcasts DOWNLOADED for every key. Any outcome for a pending
     * key also removes it from the pending set and decrements the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.KEY");
                if (key != null && key.length() > 0) {
                String path =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.PATH");
                boolean autoplay =
                    intent.getBooleanExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", false);
                // AUTOPLAY and AUTOPLAY_INTENT are read from this broadcast. The updater was
                // started with a copy of the download broadcast's extras.
                if (autoplay) {
                    PendingIntent onSuccessIntent =
                        intent.getParcelableExtra(
                        "ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT");
                    if (onSuccessIntent != null) {
                        try {
                            onSuccessIntent.send();
                        } catch (PendingIntent.CanceledException exception) {
                            // NOP
                        }
                    }
                }
                    // A key this instance counted completes its count here, because the DOWNLOADED
                    // handler above skips the decrement when the file is not current and the key
                    // is not pending.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys not pending here are still announced, so listeners learn about
                        // downloads recorded for other cache files.
                        sendDownloaded(key, path);
                    }
                }
            } else if ("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error for a key that is not pending changes nothing and sends no
                // broadcast.
                String key =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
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
            } else if ("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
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

    /**
     * Returns true when the key is cached and the network policy allows it, and false otherwise.
     * An existing file is deleted asynchronously, and the callback then clears the flag, sets
     * READY and broadcasts DELETED, or broadcasts an error. A missing file clears the flag and
     * sets READY at once, without a DELETED broadcast. An empty path returns true with nothing
     * changed.
     */
    public boolean deleteCached(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkPolicy.isAllowed() && cache.isInCache(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs after this method has returned true, so the caller
                        // learns the actual outcome only from the DELETED or ERROR broadcast.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            public void onDeleteResult(boolean ok) {
                                if (ok) {
                                    cache.setFlag(key, false);
                                    cache.setStatus(key,
                                                    CacheItem.CacheItemState.READY);
                                    sendDeleted(key, path);
                                } else {
                                    sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    } else {
                        // The file is already gone, so the entry is reset to READY with its flag
                        // cleared, the same end state as a successful delete.
                        cache.setFlag(key, false);
                        cache.setStatus(key,
                                        CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same as a DOWNLOAD action with no overwrite, no autoplay and no success intent.
     */
    public boolean requestDownload(String key) {
        return queueDownload(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and other states are ignored. The counter is
     * not touched here and drops only when a CANCELLED broadcast for the key reaches the receiver.
     */
    public void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheItemState state = cache.getStatus(key);
            if (state == CacheItem.CacheItemState.QUEUED ||
                    state == CacheItem.CacheItemState.DOWNLOADING) {
                // The current file name is attached, so a resulting broadcast is treated as
                // current by FileDownloaderReceiver.
                Intent cancelIntent =
                        new Intent("ma.omaisa.aghani.Nightcorn.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", key);
                cancelIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * These delegates stay usable after onDestroy has cleared the map, returning false, an empty
     * path or CacheItem.empty(), or doing nothing.
     */
    public boolean isKnown(String key) {
        if (cache != null) {
            return cache.isKnown(key);
        } else {
            return false;
        }
    }
    public boolean isInCache(String key) {
        if (cache != null) {
            return cache.isInCache(key);
        } else {
            return false;
        }
    }
    public String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }
    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }
    /**
     * Setters and setProgress are silently dropped when no map exists.
     */
    public void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }
    public void setItemStatus(String key, CacheItem.CacheItemState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Makes another cache file current, doing nothing if it is already current. A named current
     * map is registered and saved first and is not merged into the target. An unnamed map is
     * merged into the target, so items added before any file was chosen carry over. The key must
     * be non-null, and an empty key is ignored.
     */
    public void switchTo(String key) {
        if (key.length() > 0) {
            boolean mergeFromCurrent = false;
            if (cache != null) {
                if (key.equals(currentFileName)) {
                    return;
                }
                // The map is registered under the old name before saving. switchCache may later
                // fetch it from the registry if the app switches back.
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cache);
                    saveCache(currentFileName);
                } else {
                    mergeFromCurrent = true;
                }
            }
            // With a null current map, mergeFromCurrent stays false and the target map is used as
            // is.
            switchCache(key, mergeFromCurrent);
        }
    }

    /**
     * Asks AudioCacheLoader to load another file with MERGE_AND_DELETE, so the loader receiver
     * folds it into the current cache and deletes it. Files marked not found, the current file and
     * empty keys are skipped. loadingFileName is not set, so several merges can be requested at
     * once.
     */
    public void loadAndMerge(String key) {
        if (key.length() > 0) {
            if (!markedNotFound(key)) {
                if (!key.equals(currentFileName)) {
                    Intent intent =
                            new Intent(this,
                                    AudioCacheLoader.class);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME", key);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or when no flag has been stored. Reads the flag that
     * markNotFound writes.
     */
    private boolean markedNotFound(String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Starts a plain load unless the same file is already loading. Setting loadingFileName before
     * startService lets the receivers match the outcome. A load of the pending file clears
     * pendingFileName, so it is not loaded twice.
     */
    void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Looks up the target map in the registry. If none is found, a fresh map is registered and a
     * load is started, and a LOADED broadcast later calls back here to merge into the loaded map.
     * Example: current "a" switching to unregistered "b" gives an empty map now and the loaded "b"
     * map once LOADED for "b" arrives. currentFileName is updated in both cases.
     */
    private void switchCache(String filename, boolean mergeFromCurrent) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(mapListener);
            this.cache.statusListener = itemListener;
            putCacheMap(filename, this.cache);
            startLoader(filename);
        } else {
            // Listeners are re-attached, because a registered map may have had them cleared when
            // another service instance was destroyed.
            if (cache != null) {
                cache.deleteListener = mapListener;
                cache.statusListener = itemListener;
                // Merging is skipped when the target already is the current map, so the current
                // map never merges into itself.
                if (mergeFromCurrent && this.cache != null &&
                        cache != this.cache) {
                cache.mergeFrom(this.cache);
                }
                this.cache = cache;
            }
        }
        // Set last, so the loader receiver, which compares against currentFileName, accepts a
        // LOADED broadcast for this file.
        currentFileName = filename;
    }

    /**
     * Null-safe membership test: false when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null &&
            fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created on first use. Adding a URI that is already present leaves it unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The state travels as its enum name string, so receivers must compare against CacheItemState
     * names.
     */
    private void sendStatusChange(String fromUri,
                                  CacheItem.CacheItemState state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.STATUS", state.name());
        statusIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void sendDownloading(String fromUri, String path) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * DOWNLOADED and DELETED carry the source URI and the local path under FROM_URI and TO_PATH.
     */
    final void sendDownloaded(String fromUri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void sendCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Uses the same ERROR action as sendError, but adds the message and the URI under FILE.
     */
    final void sendErrorMessage(String fromUri,
                            String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Generic error with an empty FILE and no message, used when the failing item or the reason is
     * unknown.
     */
    final void sendError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void sendDeleted(String fromUri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Announces a successful save of the given file.
     */
    private void sendSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Sent after a plain load is adopted or a merge-load is folded in. Either way, lastChangeTime
     * has just been stamped.
     */
    final void sendLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("ma.omaisa.aghani.Nightcorn.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

}
