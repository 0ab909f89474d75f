/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can query it through the static
 * getStoredStatus helpers. Load reads a saved file through Playlist.PlaylistLoader and keeps the
 * result in the static lastPlaylist. Expand and save both read lastPlaylist, so they need an
 * earlier load or setLastPlaylist. Cancel is handled in onStartCommand on the main thread, setting
 * volatile fields that the running work checks.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552394_PlaylistManager extends IntentService {
    /**
     * setStatus writes the status into this preferences file, and getStoredStatus reads it back,
     * so callers can see the last status without a service instance.
     */
    private static final String PREFS_FILENAME =
            "ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager";
    private static final String PACKAGE =
            "ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.";
    /**
     * Action and broadcast names share the PACKAGE prefix, while extras use EXTRA_PREFIX; senders
     * and receivers must use these exact strings.
     */
    private static final String
            ACTION_LOAD = PACKAGE + "action.LOAD",
            ACTION_EXPAND = PACKAGE + "action.EXPAND",
            ACTION_SAVE = PACKAGE + "action.SAVE",
            ACTION_CANCEL = PACKAGE + "action.CANCEL",
            BROADCAST_PLAYLIST_LOADED = PACKAGE + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = PACKAGE + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = PACKAGE + "broadcast.ERROR",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            SETTING_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance: a load writes it, and the later expand and save
     * read it. It is not volatile.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so later load and expand intents handled by the same
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the running loader or expander so cancel and onDestroy on the main thread can reach
     * the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Audio552394_PlaylistManager() {
        super("Audio552394_PlaylistManager");
    }

    /**
     * Without the explicit 0L, onHandleIntent would fall back to a one-day limit of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio552394_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the saved playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix of every action and broadcast name, so receivers can build matching
     * filters.
     */
    public static String getPrefix() {
        return PACKAGE;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * The current status name goes into the broadcast so receivers can tell failures apart, for
     * example CANCELLED_LOADING from ERROR_LOADING. The filename and id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so once this returns getStoredStatus elsewhere sees the new
     * value. It blocks the calling worker thread until the write is done.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SETTING_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus oldStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (settings != null && settings.contains(SETTING_STATUS)) {
            oldStatus = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return oldStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Wraps the playlist in a loader only to write it. A null playlist, a null or empty filename,
     * or an IOException ends in ERROR_SAVING and an error broadcast. For example, filename ""
     * skips the save and the broadcast carries an empty EXTRA_FILENAME.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING first stops onDestroy from cancelling this loader while the file is
            // being written.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the write is not cut short; otherwise it is
        // cancelled by setting its state field directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, saved playlists older than one day are treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation seen after the load, whether on this service, the loader or
                    // the expander, ends in CANCELLED_LOADING instead of a loaded or not-loaded
                    // broadcast.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            // Load failed, notify caller
                            Intent failureIntent = new Intent();
                            failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING, or still LOADING when the loader reported failure.
                            failureIntent.putExtra(EXTRA_STATUS, status.name());
                            failureIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(failureIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getLastPlaylist gets this playlist.
                                lastPlaylist = playlist;
                                loadIntent.putExtra(EXTRA_FILENAME, filename);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadIntent);
                            }
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the last loaded playlist; without one it fails with no
                // playlist id.
                Playlist oldPlaylist = lastPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    // This local shadows the static field; the static is updated only at the
                    // qualified assignment below.
                    Playlist lastPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id and title and copies its settings,
                            // options, flags and extras, and the tracks come from four parallel
                            // string-array resources.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] trackFilenames = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                expander.settings = oldPlaylist.settings;
                                expander.options = oldPlaylist.options;
                                expander.flags = oldPlaylist.flags;
                                expander.extras = oldPlaylist.extras;
                                lastPlaylist = expander.addTracks(trackFilenames, trackTitles,
                                        trackDescriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // Catches a cancel from onStartCommand that arrived while tracks were being
                    // added or the playlist built.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (lastPlaylist != null) {
                        // Playlist expanded, notify
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the old playlist, before the static field is replaced
                        // with the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (lastPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio552394_PlaylistManager.lastPlaylist = lastPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }
                        // The save runs on this same worker thread after the expanded broadcast,
                        // and its status replaces EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(lastPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before reading lastPlaylist; savePlaylist sets it again when
                // inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio552394_PlaylistManager.lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy. The
     * cancel intent is still passed to super and queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, failure, a stale file, a missing file or an IO error, and sets
     * the matching status for the last three. The time is taken before loading, so the load's own
     * duration does not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long millisNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long ageMillis = millisNow - loader.savedTime;
                // A max age of 0 or less turns the check off. Example: with a limit of 86400000
                // and a file saved two days ago, the age is 172800000, which exceeds the limit and
                // gives STALE. A saved time in the future gives a negative age, which is also
                // stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // Expired
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only after the status is FRESH.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
