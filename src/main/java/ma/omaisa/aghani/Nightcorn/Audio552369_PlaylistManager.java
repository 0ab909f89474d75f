/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. A loaded or expanded playlist is kept in the
 * static sharedPlaylist, which the expand and save actions read, so a load or setSharedPlaylist
 * call must come first. Progress is stored both in a volatile field and in shared preferences,
 * which lets the static status helpers answer from any Context. Cancel requests are caught in
 * onStartCommand on the main thread, where they set flags and cancel the current loader or
 * expander while the worker may still be busy.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552369_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names; the extra keys below use their own fixed prefix.
	 */
	private static final String ACTION_PREFIX = "ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.";

	// Playlist manager status shared-prefs
	private static final String PREFS_NAME = "ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager"; // same as ACTION_PREFIX minus trailing "."
	private static final String STATUS_KEY = "STATUS";

	// Intent action strings
	private static final String ACTION_LOAD_PLAYLIST =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PROCESSING =
			ACTION_PREFIX + "action.CANCEL";

	// Local broadcast intent action strings
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	// Intent extra keys
	public static final String EXTRA_FILENAME = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Local broadcast intent extras keys
	public static final String EXTRA_STATUS = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so it outlives the service instance, since IntentService stops itself once its queue
	 * is empty and the playlist is still needed by a later expand or save.
	 */
	private static Playlist sharedPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used for both loading and saving: savePlaylist replaces it with a loader wrapping the
	 * playlist to write.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	public Audio552369_PlaylistManager() {
		super("Audio552369_PlaylistManager");
	}

	// Helper for creating load intents
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio552369_PlaylistManager.class);
		loadIntent.putExtra(Audio552369_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy is
		// accepted.
		loadIntent.putExtra(Audio552369_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any loading or expanding that is still running
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) &&
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is missing: 1000*60*60*24 = 86,400,000 ms, which fits in
				// an int before widening to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // default to 24 hours
				if ((null == filename) || ("".equals(filename)))
				{
					// Couldn't load
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancel flag wins over the load result, even when a playlist was read.
				if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					// Cancelled loading
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Only need to broadcast if we actually loaded it
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					// Couldn't load (stale, not found, or an error loading it)
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the loader failed without throwing.
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever the last load, expand or setSharedPlaylist left in the static
				// field.
				Playlist playlist = sharedPlaylist;
				if (playlist == null)
				{
					// Nothing to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final Playlist sourcePlaylist = playlist;
				String playlistId = playlist.id;
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfter = false;
				// A null filename also passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
				{
					saveAfter = true;
				}
				if (cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				}
				else
				{
					playlist = expandPlaylist(playlist, filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
				}
				// Checked after expandPlaylist returns, because a cancel can arrive from the main
				// thread while it runs.
				if ((expander != null) && expander.isCancelled())
				{
					// Got interrupted
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while broadcastPlaylistExpanded
					// stores the expanded one in sharedPlaylist before notifying receivers.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					broadcastPlaylistExpanded(playlist);

					if (saveAfter)
					{
						// Save synchronously, after the expanded broadcast
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					// We couldn't expand it
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds now; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				this.savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL_PROCESSING.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because IntentService queues intents
			// behind the one running; this method runs on the main thread and reaches the busy
			// loader or expander at once.
			if (ACTION_CANCEL_PROCESSING.equals(action)) {
				// Cancel any loading/saving/expanding done by this manager
				this.cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping leads to onDestroy, which runs its own cancellation checks as well.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Writes through a new loader and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && !("".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Tell interested parties
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; otherwise returns null, and
	 * the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before loading, so the age counts from the start of the load.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: maxAge 86,400,000 and a copy saved 25 hours earlier give age
					// 90,000,000, over the limit, so it is STALE; a saved time in the future gives
					// a negative age, which is also STALE unless maxAge is 0 or less.
					final long age = currentTime - loader.savedTime;
					if ((maxAge <= 0) ||
						((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// don't bother, it's gone out of date
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Builds a new playlist that keeps the source's id, title and metadata and adds tracks from
	 * four string-array resources; returns null when there is no source playlist or no Resources.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.imagePath = playlist.imagePath;
					expander.version = playlist.version;
					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees this value once
	 * setStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before the broadcast goes out, so receivers calling
			// getSharedPlaylist get this playlist.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the status to tell which step failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus even after the service has
	 * stopped; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY)))
		{
			rtn = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return rtn;
	}
	
	static boolean isExpanding(ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING); }

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
}
