/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, and each
 * step records a PlaylistStatus through setStatus before it broadcasts, so broadcasts and
 * readStatus agree. A load reads a saved playlist into the static currentPlaylist. An expand
 * builds a new playlist from the current one plus four string-array resources and may then save
 * it. A save writes currentPlaylist to a named file. Cancel requests skip the queue in
 * onStartCommand and set flags that the worker checks between steps.
 */
package ma.omaisa.aghani.Nightcorn;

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

public class Audio552384_PlaylistManager extends IntentService {
// Background service that loads, expands and saves the current playlist and reports the results
// through local broadcasts; the last status is also kept in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never cleared here, so it stays set for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the worker's current loader so the main thread can cancel it; loadPlaylist and
	 * savePlaylist each replace it with a new one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE work on it, and receivers read
	 * it through getCurrentPlaylist after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Name of the shared-preferences file that holds the last status; setStatus and readStatus
	 * must use the same name.
	 */
	static final String PLAYLIST_MANAGER_PREFS = "ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager";
	static final String PLAYLIST_MANAGER_ACTION_PREFIX = "ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.";
	static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "ma.omaisa.aghani.Nightcorn.PlaylistManager.";
	static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX+"action.LOAD";
	static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX+"action.EXPAND";
	static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX+"action.SAVE";
	static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX+"action.CANCEL";
	static final String PLAYLIST_MANAGER_BROADCAST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.ERROR";

	static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.FILES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.TITLES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_TRACKTYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.FILENAME";
	static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.PLAYLIST_ID";
	static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.STATUS";


	static final String STATUS_PREFERENCE = "STATUS";

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	public Audio552384_PlaylistManager() {
		super("Audio552384_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Intents reach onHandleIntent one at a time, so a cancel queued behind a running load would
	 * only be seen after that load ends. Handling it here on the main thread flags the running
	 * work at once. The super call still queues the cancel intent, and onHandleIntent does nothing
	 * with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio552384_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		// The leading zero factors make the product 0, so loadPlaylist skips its age check and
		// reads the saved playlist however old it is. The one-day default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
				0 * 0 * DateUtils.SECOND_IN_MILLIS * DateUtils.MINUTE_IN_MILLIS * DateUtils.HOUR_IN_MILLIS);
		return intent;
	}

	@Override public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left running to let the write
		// finish; a loader that is still loading is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none was stored; valueOf
	 * throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// Status is set before any check, so readers see LOADING even when the request
				// fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
										(DateUtils.DAY_IN_MILLIS));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrives mid-load
					// discards any playlist it produced. The expander check also catches an
					// expander left cancelled by an earlier expand in this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()
							|| (playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null playlist leaves status at STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist. It stays at LOADING if the loader failed or was cancelled
						// without an exception. The STATUS extra lets receivers tell these cases
						// apart.
						if (playlist == null) {
							Intent bIntent = new Intent();
							bIntent.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bIntent);
						}
						else {
							Intent bIntent = new Intent();
							bIntent.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = source.id;
					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that names no array, so all four
					// extras must be sent.
					final int filesArrayRes = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesArrayRes = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayRes = intent
																								.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayRes = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACKTYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the flag is still read; savePlaylist
					// then rejects the null name with ERROR_SAVING after the expand has succeeded.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					}
					else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesArrayRes);
								String[] titles = resources.getStringArray(titlesArrayRes);
								String[] descriptions = resources.getStringArray(descriptionsArrayRes);
								String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
								playlistExpander.title = source.title;
								playlistExpander.author = source.author;
								playlistExpander.description = source.description;
								playlistExpander.imagePath = source.imagePath;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand while addTracks or
					// build ran; the built playlist is then dropped and not stored.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This listener receives the source playlist, while currentPlaylist and
						// the broadcast id come from the expanded one.
						AudioService.onPlaylistExpanded(source);
						if (playlist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
						// Runs on the same worker thread right after the EXPANDED broadcast, so
						// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the saved copy loaded and is fresh enough; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.savedTime;
					// Example with maxAgeMillis 86,400,000 (one day): a savedTime 90,000,000 ms
					// before now gives age 90,000,000 and STALE. A savedTime later than now gives
					// a negative age, also STALE. With maxAgeMillis 0, neither test applies.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast;
	 * a failed write does the same after printing the stack trace.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the same field as the loading loader, so onDestroy, seeing status SAVING,
			// leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bIntent = new Intent();
					bIntent.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bIntent);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends the status the caller has already set, so each call site sets its error status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bIntent);
	}

	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a readStatus call made after any following broadcast
		// returns this status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
