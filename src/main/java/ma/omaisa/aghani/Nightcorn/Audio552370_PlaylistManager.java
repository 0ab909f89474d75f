/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. Every step records a PlaylistStatus, both
 * in a volatile field and in private shared preferences, so other components can poll it through
 * the static read helpers. Expand and save act on the static current playlist, which a successful
 * load sets and a successful expand replaces. Cancel requests arrive through onStartCommand on the
 * main thread, which sets a flag and cancels the active loader or expander; the worker checks both
 * afterwards.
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

public class Audio552370_PlaylistManager extends IntentService
{
	/**
	 * PACKAGE doubles as the shared preferences file name and as the root of the action and
	 * broadcast names; extra keys use their own separate prefix.
	 */
	private static final String PACKAGE =
	        "ma.omaisa.aghani.Nightcorn.Audio552370.PlaylistManager";
	private static final String ACTION =
	        PACKAGE + ".action.";
	private static final String EXTRA =
	        "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.";
    private static final String BROADCAST =
            PACKAGE + ".broadcast.";

    // Intents
    private static final String ACTION_LOAD = ACTION +"LOAD";
    private static final String ACTION_EXPAND = ACTION +"EXPAND";
    private static final String ACTION_SAVE = ACTION +"SAVE";
    private static final String ACTION_CANCEL = ACTION +"CANCEL";
    private static final String EXTRA_FILENAME = EXTRA +"FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA +"PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA +"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA +"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA +"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA +"TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA +"STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA +"MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA +"SAVE_AFTER_EXPANDING";

    // Broadcasts in response to intents
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = BROADCAST + "ERROR";

    /**
     * Assigned in onCreate; every result goes out through it, so broadcasts reach only receivers
     * registered with the local manager in this process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so the playlist outlives this service instance; it is the handoff from a load to
     * later expand and save requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Only onStartCommand sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

	public Audio552370_PlaylistManager()
	{
		// The string names the worker thread that IntentService creates.
		super("Audio552370_PlaylistManager");
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING
	 * broadcast below. Only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent =
						new Intent().setAction(ACTION_PLAYLIST_SAVED).addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * If the key was never written, this returns UNKNOWN. Otherwise the stored enum name is parsed
	 * with valueOf, which throws IllegalArgumentException on a name that is not a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this intent
	 * is never reported STALE. A load intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio552370_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they report the last
	 * recorded step even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The current status name goes with the error, so a receiver of this single action can tell
	 * NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING and the other failures apart.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Every action and broadcast name here begins with this prefix, so receivers can match them by
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return PACKAGE + ".";
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An active save is left alone, so a file write in progress is not cut short. A loader is
		// cancelled by setting its state field directly.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 × 60 × 60 × 1000.
                final long maxAge =
                		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default: one day
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAge);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // Cancellation wins over a loaded result: a set flag, a cancelled loader or a
                // cancelled expander all report CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                		(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // A null result at this point means loadPlaylist failed without being cancelled.
                // The broadcast then carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                // the loader reported failure without changing the status.
                if (playlist != null) {
                	if (playlist != null) {
                    	final Intent broadcast =
    	        				new Intent().setAction(ACTION_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
    	        		// Stored before the broadcast, so a receiver calling getCurrentPlaylist
    	        		// already gets the new playlist.
    	        		currentPlaylist = playlist;
    	                broadcast.putExtra(EXTRA_FILENAME, filename);
    	                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    			broadcaster.sendBroadcast(broadcast);
                    }
					return;
				} else {
					final Intent broadcast =
							new Intent().setAction(ACTION_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
            } else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one it fails with ERROR_EXPANDING and sends no ids.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist partialPlaylist = currentPlaylist;
				String playlistId = null;
				if (partialPlaylist != null) {
					playlistId = partialPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				// All four ids must name string-array resources, because they are read with
				// getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename turns off saving after expansion. A null filename keeps the
				// flag as sent, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (partialPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.playlistExpander =
								new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
						if (this.playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the partial playlist's items, author, sort order and update
							// time into the expander before addTracks, so build starts from that
							// state rather than from an empty expander.
							this.playlistExpander.items = partialPlaylist.items;
							this.playlistExpander.author = partialPlaylist.author;
							this.playlistExpander.sortOrder = partialPlaylist.sortOrder;
							this.playlistExpander.lastUpdated = partialPlaylist.lastUpdated;
							playlist =
									this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after build, so a cancelled expander reports
				// CANCELLED_EXPANDING even when a playlist was produced.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	                // AudioService is given the partial playlist, before currentPlaylist is
	                // replaced below.
	                AudioService.onPlaylistExpanded(partialPlaylist);
	                if (playlist != null) {
	                	final Intent broadcast =
		        				new Intent().setAction(ACTION_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT);
		        		currentPlaylist = playlist;
	        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			broadcaster.sendBroadcast(broadcast);
	                }
					// The save runs after the EXPANDED broadcast and moves the status on to
					// SAVING, then SAVED or ERROR_SAVING, so a poller may see EXPANDED only
					// briefly.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else
				if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other code replace the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The time is taken before loading, so age is measured from the start of the request. For
	 * example, with maxAge 86,400,000 and savedTime 25 hours earlier, age is 90,000,000, which
	 * exceeds the limit, so the result is STALE and null. A savedTime in the future gives a
	 * negative age and is also STALE. A maxAge of zero or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			Playlist playlist = null;
			try {
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename); // throws IOException, FileNotFoundException
				// A cancelled or failed loader yields null and leaves the status unchanged.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return playlist;
				}
				final long age = now - playlistFile.savedTime;
				if (maxAge > 0 && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = playlistFile.readPlaylist(this);
				}
				setStatus(PlaylistStatus.FRESH);
				// FRESH is recorded before AudioService is notified of the loaded playlist.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Runs on the main thread as soon as the intent is delivered, before any queued work, so a
	 * cancel reaches a running loader or expander at once. super still queues the CANCEL intent,
	 * and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
