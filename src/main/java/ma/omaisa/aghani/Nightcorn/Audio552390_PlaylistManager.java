/*
 * Runs playlist work on a background worker: loading a saved playlist from a file, expanding the
 * current playlist with tracks from string-array resources, and saving it back. Callers send
 * intents; onHandleIntent takes them one at a time and reports each outcome through local
 * broadcasts. A static currentPlaylist links the steps: a successful load stores it, and expand
 * and save read it, so a load must succeed before expand or save can work. Each step also writes
 * its status to shared preferences, so other components can poll it with readStatus. A cancel
 * intent is handled early in onStartCommand, which sets volatile flags that the worker thread
 * checks.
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

public class Audio552390_PlaylistManager extends IntentService {

    public Audio552390_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio552390_PlaylistManager");
    }

    /**
     * Builds a load request for the given file; the result arrives later as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio552390_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept the saved playlist however old it is, because
        // any value of 0 or less skips the freshness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private static final String ACTION_LOAD = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file that holds the last status, so readStatus can see progress from outside the
     * service.
     */
    private static final String PREFS_NAME = "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the only assignment sets it to true, so a cancel lasts for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever loader the latest load or save created, so a cancel or onDestroy can reach
     * the operation in progress.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every caller and service instance: a load sets it, an expand replaces it with the
     * expanded copy, and a save writes it out.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, or returns UNKNOWN if none has been written yet; a stored name
     * that is not a PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers only report the last persisted status, so they stay true after a crash that
     * happened mid-step until a later step writes a new status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, before the intent is queued, because onHandleIntent runs
        // requests one by one and would only see the cancel after the current work ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so teardown does not cut off a write
        // in progress; the expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Updates the in-memory field used in broadcasts and persists it with commit, which writes
     * synchronously, so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the generic failure broadcast; the STATUS extra carries the status just set (for
     * example ERROR_SAVING or CANCELLED_LOADING), and the file name and playlist id are added only
     * when known.
     */
    private void broadcastError(String currentPlaylistFileName, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (currentPlaylistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, currentPlaylistFileName);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String currentPlaylistFileName) {
        if (currentPlaylist != null && currentPlaylistFileName != null
                && !"".equals(currentPlaylistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(currentPlaylist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, currentPlaylistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, currentPlaylistFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(currentPlaylistFileName, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String currentPlaylistFileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the default of one day applies; createLoadIntent always
                // sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (currentPlaylistFileName == null || "".equals(currentPlaylistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(currentPlaylistFileName, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(currentPlaylistFileName, maxAgeMillis);
                    // A cancel from onStartCommand or a cancelled loader or expander overrides the
                    // load result, so even a playlist that loaded is reported as CANCELLED_LOADING
                    // and not stored.
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null result carries the status loadPlaylist left behind, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the loader failed
                        // without an exception.
                        if (loadedPlaylist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, currentPlaylistFileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist only
                                // here, after the cancel checks pass.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, currentPlaylistFileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(currentPlaylistFileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy keeps the expand step working on one playlist even if another
                // caller replaces the static field meanwhile.
                final Playlist currentPlaylist = Audio552390_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = currentPlaylist != null ? currentPlaylist.id : null;
                // A missing resource id extra gives 0, which getStringArray cannot resolve, so it
                // throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String currentPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still passes the empty-string test, so the flag then depends
                // only on the extra, and savePlaylist rejects the null name with ERROR_SAVING.
                final boolean savePlaylistAfterExpanding = !"".equals(currentPlaylistFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist != null ? currentPlaylist.id : null);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // carry the playlist's own properties over to the expanded copy
                            final Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.website = currentPlaylist.website;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander's cancel state is checked first, so a cancel that arrives during
                // addTracks wins over any playlist it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded copy replaces the shared playlist, so a later save or
                        // expand starts from it.
                        Audio552390_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs inline on this worker thread, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING before the next queued intent
                    // starts.
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, currentPlaylistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; the save uses the shared playlist as it
                // is when this intent runs.
                setStatus(PlaylistStatus.SAVING);
                final String currentPlaylistFileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, currentPlaylistFileName);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, or 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;

    /**
     * Returns the playlist only when the file loads without being cancelled or failing and passes
     * the age check; in every other case it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Age is measured from when loading began, not when it ended, so a slow read does
                // not push a playlist past its limit.
                final long loadStartTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long ageMillis = loadStartTimeMillis - playlistFile.savedTime;
                    // with a positive max age, playlists that are too old or dated in the future are stale
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        final Playlist loadedPlaylist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        return loadedPlaylist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or
                // NOT_FOUND would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns the prefix shared by the action and broadcast names above, so receivers can build or
     * match them; the EXTRA_ keys use a different prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.";
    }
}
