/*
 * Shows one playlist in a RecyclerView and drives a bound player service through start-service
 * intents. It keeps the seek bar, time labels, play/pause buttons and shuffle/repeat icons in step
 * with the service's local broadcasts. onCreate either builds the playlist straight from resource
 * arrays or, when it is expandable, has the playlist manager service load or expand it and answer
 * through PlaylistManagerReceiver; syncServicePlaylist then hands the result to the player
 * service. Binding and receiver registration happen in onStart and are undone in onStop, so
 * audioService may be null on almost any path. Set-as-sound requests pass through the
 * write-settings and storage permission steps, and track info uses two numbered dialogs: 3 while
 * fetching, 2 for the details.
 */
package ma.omaisa.aghani.Nightcorn;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity for the Audio552384 playlist.
 */
public class Audio552384 extends AndromoActivity
                             implements View.OnClickListener,
                                        AudioListAdapter.ItemClickListener,
                                        AudioListAdapter.ContextMenuListener
{
	// Static data members
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// UI controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Assigned in onCreate. playTrack, refreshPlayerUi, the receivers and the prev/next handlers
	 * then call getAdapter on it without a null check, so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Content view of the details dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
	 * it, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// Runtime data members
	private Playlist playlist;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it when null, and onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Obtained in onCreate. onStart and onStop register and unregister receivers through it, so
	 * they depend on onCreate having run first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * appNameId stays -1 until onCreate resolves it.
	 */
	int trackInfoScrollY, appNameId = -1;
	/**
	 * Fetch running behind the progress dialog (id 3). It is cancelled when that dialog is
	 * cancelled or the activity is destroyed, and showTrackInfo clears it once a result arrives.
	 */
	LoadTask trackInfoTask;
	/**
	 * Item whose info was requested from the context menu. onPrepareDialog for id 3 reads it to
	 * choose how to fetch, and onSaveInstanceState stores it as a parcelable so onCreate can
	 * reopen the fetch dialog after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Contents of the details dialog. showTrackInfo fills them, onPrepareDialog copies them into
	 * the view, and they are saved and restored under the TrackInfo* keys.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * URI of the last live stream whose metadata fetch returned null. Declared volatile so a write
	 * made on one thread is seen by readers on another.
	 */
	volatile String lastFailedStreamUri;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the details dialog is meant to be open. showTrackInfo sets it, and the dialog's
	 * OK and cancel listeners clear it. When restored as true, onCreate loads the playlist with a
	 * max age of 0.
	 */
	boolean trackInfoShowing;
	/**
	 * Records a refresh-spinner request made before the options menu existed; saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshSpinPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely. It is true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist comes from the playlist manager instead of straight from resources. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are present.
	 * onServiceConnected or refreshPlaylistView consumes it and resets it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cancelled and set to null in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Null until onCreateOptionsMenu runs with refreshNeeded, and null again when the refresh item
	 * is removed. startRefreshSpin and stopRefreshSpin both check it before use.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Screen rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Pending set-as-sound request. It holds the mode (1 ringtone, 2 notification, 3 alarm, the
	 * same numbers as the context menu group ids) and the playlist index. Both are -1 when nothing
	 * waits, and they must survive the round trip through the settings screen or the permission
	 * prompt.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;

	/**
	 * Both service references are taken from the ServiceBinder in the connection callbacks and are
	 * null until connected; onDestroy clears audioService.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;

	/**
	 * True from the cache connection callback until the connection is lost.
	 */
	private boolean cacheServiceBound;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * One Toast is reused by showToast, so quick mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * These are defaults until applyToolbarTint recomputes them. colorNormal tints the transport
	 * buttons and the text, and colorActive tints the shuffle and repeat indicators.
	 */
	private int colorNormal = 0xDFFFFFFF;
	private int colorActive = 0xDFFFFFFF;
	/**
	 * Set as soon as bindService is called, before the connection is reported. Together with
	 * serviceBound it keeps onStart and playTrack from binding twice and tells onStop whether to
	 * unbind.
	 */
	private boolean serviceStarted = false;

	/**
	 * Per-type switches that both onCreateItemContextMenu and onContextItemSelected check.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * shareOptionEnabled controls the share action in the toolbar; shareEnabled controls the share
	 * entry in each track's context menu.
	 */
	private boolean shareOptionEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Runs a set-as-sound request once WRITE_EXTERNAL_STORAGE is held. If the permission is
	 * missing, it either explains first or asks the system directly, with the mode as request
	 * code, so onRequestPermissionsResult can map 1, 2 or 3 back to a sound type. If it is already
	 * held, it calls setAsSound at once and clears the pending state.
	 */
	private void requestStoragePermission(final int mode, int index)
	{
		// Both values are stored before the check. The permission result arrives later in
		// onRequestPermissionsResult, which reads pendingTrackIndex and then resets both fields
		// to -1.
		pendingRequestCode = mode;
		pendingTrackIndex = index;

		if ( android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			 != PackageManager.PERMISSION_GRANTED )
		{
			// Android returns true here after an earlier denial; the explanation dialog then
			// decides whether to ask again.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch ( which )
							{
								case Dialog.BUTTON_POSITIVE:
									// The request code is the pending mode, so the answer reaches
									// the matching case in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio552384.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;

								case Dialog.BUTTON_NEGATIVE:
								// Cancel, or any other button, drops the request so a later result
								// cannot act on an old index.
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						// Dismissing the dialog with back or an outside touch also drops the
						// pending request.
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				else
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, mode);
			// Returns without clearing the pending fields; the permission result or the dialog
			// choice clears them later.
			return;
		}

		// The permission is already held, so the mode is mapped to a RingtoneManager type. Any
		// other mode does nothing here except clear the pending state.
		switch ( mode )
		{
			case 1:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the max-age extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.action.LOAD", null,
			this, Audio552384_PlaylistManager.class);
		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552384_playlist.json");
		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal without a button.
	 */
	private void showPermissionDialog(String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// Create and show the AlertDialog
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			   .setPositiveButton(android.R.string.ok, clickListener)
			   .setNegativeButton(android.R.string.cancel, clickListener)
			   .setOnCancelListener(cancelListener)
			   .create()
			   .show();
	}

	/**
	 * First step of set-as-sound when the app cannot yet write system settings. After the
	 * explanation dialog, it opens the system's manage-write-settings screen with request code 50.
	 * onActivityResult then checks canWriteSettings again and, if writing is now allowed,
	 * continues with requestStoragePermission using the stored mode and index.
	 */
	private void requestWriteSettingsPermission(final int mode, int index)
	{
		pendingRequestCode = mode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch ( which )
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: data URI makes the settings screen open on this app's
							// own entry.
							intent.setData(Uri.parse("package:ma.omaisa.aghani.Nightcorn"));
							startActivityForResult(intent, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created once with empty text and
	 * then reused through setText.
	 */
	private void showToast(String message)
	{
		if ( ( message != null ) && ( message.length() > 0 ) )
		{
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * Build the "Listening to..." text for the given audio item
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds the title, then the non-empty artist, album and year in parentheses joined by ",
		// ", then a space and the URI when the item has a shareable URI. For example, title
		// "Song", artist "A", no album and year "Y" gives "Song (A, Y)". Without a title, the URI
		// alone is used; a null item, or one with neither, leaves announceText empty.
		String announceText = "";

		if ( item != null )
		{
			String title = item.title;
			if ( ( title != null ) && ( title.length() > 0 ) )
			{

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ( ( artist != null ) && ( artist.length() > 0 ) );
				boolean hasAlbum = ( ( album != null ) && ( album.length() > 0 ) );
				boolean hasYear = ( ( year != null ) && ( year.length() > 0 ) );

				// Parentheses are added only when at least one of the three parts is present, so a
				// bare title stays unchanged.
				if ( ( hasArtist ) || ( hasAlbum ) || ( hasYear ) )
				{
					String s = "";
					s += title;
					s += " (";

					// The chain puts the first present part without a leading separator and
					// prefixes each later part with ", ". Artist and year, for example, give "A,
					// Y".
					if ( hasArtist )
					{
						s += artist;

						if (hasAlbum)
						{
							s += ", ";
							s += album;
						}

						if (hasYear)
						{
							s += ", ";
							s += year;
						}
					}
					else if (hasAlbum)
					{
						s += album;

						if (hasYear)
						{
							s += ", ";
							s += year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}

					s += ")";

					title = s;
				}

				// Append the item's URI when it should be shared
				if ( item.hasShareableUri() )
				{
					String s = "";
					// title is non-empty in this branch, so a single space separates it from the
					// URI.
					if ( title.length() > 0 )
						s += title + " ";
					else
						s += title;

					s += item.uri;
					title = s;
				}

				announceText = title;
			}
			else
			{
				String uri = item.uri;
				if ( ( uri != null ) && ( uri.length() > 0 ) )
					announceText = item.uri;
			}
		}

		// The text is wrapped in the listening_to format string in every case, including an empty
		// announceText.
		return getString(R.string.listening_to, announceText);
	}

	/*
	 * Class for interacting with the main interface of the player service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service from the binder, then reconciles playlists. A service with no
		// playlist, or an empty one, gets the local playlist. A service that already holds the
		// same playlist (isSameAs) replaces the local copy, so both share one object, and the
		// adapter is pointed at it. Any pending auto-play runs after that, so it plays the
		// reconciled list.
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Set our activity data member to the newly created intent service
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();
			serviceBound = true;

			// The UI is refreshed first, so the seek bar and buttons show the service's state
			// before any auto-play changes it.
			refreshPlayerUi();

			if ( ( audioService != null ) && ( isPlayingThisPlaylist() ) )
			{
				AudioService.PlaybackState playerState = audioService.getState();
				// A paused track makes the current time blink; later pauses trigger the same blink
				// through the Paused broadcast.
				if ( playerState == AudioService.PlaybackState.Paused )
				{
					if ( progressBlinker != null )
						progressBlinker.start();
				}
			}

			if ( playlist != null )
			{
				if ( audioService != null )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) )
					{
						// Each playlist handoff in this class also sets startPosition to 0 and
						// turns auto-resume off.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					else
					{
						// A different playlist in the service is left alone. This screen then
						// shows its own list, and isPlayingThisPlaylist stays false.
						if ( playlist.isSameAs(servicePlaylist) )
						{
							// Service has a playlist - use it instead of the local playlist
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if ( adapter != null )
								adapter.setPlaylist(servicePlaylist);
						}
					}

					// A specific index from the AutoPlayTrack extra wins over the track-0 request.
					// Both are cleared after one use, so a reconnect does not start playback
					// again.
					if ( autoPlayTrack >= 0 )
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if ( autoPlayPending )
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Refresh the shuffle and repeat indicators
			updateModeIcons();
		}

		// Android calls this when the connection is lost, not on unbindService; onStop clears
		// serviceBound itself.
		public void onServiceDisconnected(ComponentName className)
		{
			// Mark the service as disconnected
			serviceBound = false;
		}
	};

	/*
	 * Class for interacting with the main interface of the cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Takes the cache service from the binder, selects audio_cache.dat, and then loads and
		// merges Audio552384_cache.dat, in that order.
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Set our activity data member to the newly created intent service
			audioCacheService = ( (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get() );
			cacheServiceBound = true;

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio552384_cache.dat");
		}

		// Losing the cache connection also drops serviceBinding.
		public void onServiceDisconnected(ComponentName className)
		{
			// Mark the service as disconnected
			cacheServiceBound = false;
			serviceBinding = null;
		}
	};

	/**
	 * Blinks the current-time label while paused. It starts when a Paused state is seen, on a
	 * broadcast, a connection or a playlist load, and stopTimeBlink stops it.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		public void run()
		{
			// Each tick flips the current-time view between visible and invisible. stopTimeBlink
			// stops the timer and leaves the view visible.
			if ( currentTimeView != null )
			{
				if ( timeBlinkVisible )
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * The next visibility the blink tick applies. It starts false, so the first tick hides the
	 * label.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so the runnables that showTrackInfo and
	 * onPrepareDialog post run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Views are looked up lazily and cached. onStop sets seekBar and titleView to null so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Polls the service once a second while it plays, updating the seek bar and the current time.
	 * It posts itself again only while isPlaying is true, so the loop ends on its own after a
	 * pause or stop. A position of -1 resets the label to 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					// setProgress(-1) is clamped by SeekBar to 0.
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};
	/**
	 * Index to play once both the playlist and the service are ready, taken from the launch
	 * intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Rebuilds the playlist through the playlist manager. An expander is built with the folder
	 * path and the current shuffle and repeat modes and set as the manager's current playlist. The
	 * service then gets the resource array ids and is told to save the JSON after expanding. The
	 * answer is PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio552384_PlaylistManager.class);


		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio552384/playlist_994601_532887_552384";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();

		Audio552384_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552384_track_files);
		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552384_track_titles);
		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552384_track_descriptions);
		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552384_track_types);
		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552384_playlist.json");
		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist. It then scrolls to
	 * the row that savePlaybackPosition stored and consumes any pending auto-play. Auto-play
	 * starts only when the service is stopped, or paused on another playlist, so a track of this
	 * list that is already playing or paused is not restarted.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
			return;

		// Set the playlist in the adapter
		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552384));
		else
		{
			AudioListAdapter adapter = ( (AudioListAdapter) recyclerView.getAdapter() );
			if ( adapter != null )
				adapter.setPlaylist(playlist);
		}

		// Scroll list to last viewed position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if ( settings != null )
		{
			// listIndex defaults to 0, the top of the list, on a first launch.
			int listIndex = settings.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition(listIndex);
		}

		// Start playing, if we are waiting for this
		if ( playlist != null )
		{
			if ( audioService != null )
			{
				if ( autoPlayTrack >= 0 )
				{
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					if ( ( audioService.isStopped() )
						 || ( ( audioService.isPaused() ) && ( !playlistsMatch ) ) )
						playTrack(autoPlayTrack);
					// The request is cleared whether or not it played, so it is tried at most once
					// here.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					if ( ( audioService.isStopped() )
						 || ( ( audioService.isPaused() ) && ( !playlistsMatch ) ) )
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself reaches the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.action.SAVE", null,
			this, Audio552384_PlaylistManager.class);
		intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552384_playlist.json");
		Audio552384_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE keys. It is separate from the activity-private
	 * getPreferences file that stores the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("ma.omaisa.aghani.Nightcorn.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to OFF when the key is absent. valueOf never returns null
	 * and throws for an unknown name, so the fallback to the playlist or the service runs only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if ( repeatMode == null )
		{
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));

		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.playlistMode;
			else if ( audioService != null )
				shuffleMode = audioService.getPlaylistMode();
			else
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, as with an empty list.
	 * It also stores the playlist's player state name and current index. It runs on every pause
	 * and before a refresh, and commit writes the values synchronously.
	 */
	private void savePlaybackPosition()
	{
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION )
				listIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", listIndex);
					if ( playlist != null )
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service or the playlist is missing. Otherwise it uses isSameAs, the test
	 * this class uses everywhere to decide whether UI actions should reach the service.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if ( ( audioService != null ) && ( playlist != null ) )
		{
			return playlist.isSameAs(audioService.getPlaylist());
		}

		return false;
	}

	/**
	 * True from onServiceConnected until onStop, or until the connection is lost.
	 */
	private boolean serviceBound = false;

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * True when the device has a phone type other than NONE; a missing TelephonyManager also
	 * counts as true. Only ringtones depend on it: the ringtone menu entry is hidden without it,
	 * and setAsSound refuses TYPE_RINGTONE.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return ( ( tm == null ) || ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
	}

	private void startRefreshSpin()
	{
		// Before the options menu exists, refreshSpinPending records the request.
		// onCreateOptionsMenu then starts the spin, and the flag also survives recreation through
		// the saved state.
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

			refreshSpinPending = false;
		}
		else
			refreshSpinPending = true;
	}

	/**
	 * Restores the plain icon by clearing the action view. It also drops any pending request, so a
	 * spin asked for before the menu existed is not shown later.
	 */
	private void stopRefreshSpin()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshSpinPending = false;
	}

	/*
	 * Make any playing indicators consistent with the state of the player service
	 */
	private void refreshPlayerUi()
	{
		// The seek bar is looked up on every call because onStop clears it. Without a seek bar in
		// the layout, nothing else is updated either.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ( seekBar != null )
		{
			if ( ( audioService != null ) && ( isPlayingThisPlaylist() ) )
			{
				// Has player service and current playlist is playing - set progress bar
				// to match service state
				seekBar.setEnabled(true);
				// Duration and position are read only once the service reports it is prepared;
				// before that the bar is simply reset.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// A title is taken from the service only when nothing useful is shown: no
					// view, no text, or the no_track text. A title set by a broadcast is therefore
					// not overwritten.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					// Starts the one-second progress loop while the service is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);

				// A listener is set on every refresh. Only user drags act: they seek the service
				// when it plays this playlist, and the label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ( ( fromUser ) && ( ( audioService != null ) ) )
						{
							if ( isPlayingThisPlaylist() )
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// If there is no player service or the player service is not playing this playlist,
				// reset UI to idle state - zero progress and "no track"
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// This is the idle path, so the list is redrawn to clear any playing marks.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Last text given to setTrackTitle, kept even while the view is missing. It is compared with
	 * no_track to decide whether a real title is shown, and it is saved as StatusText.
	 */
	private String statusText;

	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise it stops the timer and
	 * leaves the label visible.
	 */
	private void stopTimeBlink()
	{
		if ( ( progressBlinker != null ) && ( currentTimeView != null ) )
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Update the play and pause buttons; the pause button is only shown while
	 * this playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean on)
	{
		// on alone is not enough: the pause button shows only when the service's playlist is this
		// one. Playback of another list therefore shows the play button here.
		boolean control = ((on) && (isPlayingThisPlaylist()));

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (control)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (control)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Marks the index as current in the local playlist, then asks the adapter for the item at that
	 * index. With no item it returns, leaving only the local index changed. With a service, it
	 * hands over the playlist and starts the play action with TRACK_INDEX; without a service,
	 * nothing more happens. titleView is cleared so the next setTrackTitle looks the view up
	 * again.
	 */
	private void playTrack(int index)
	{
		if ( playlist != null )
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if ( adapter != null )
			item = adapter.getItem(index);
		if ( item == null )
			return;

		// Fire the player intent service
		if ( audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playerIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", index);
			startService(playerIntent);

			titleView = null;

			if (!serviceBound)
			{
				// When not yet bound, it binds with the same intent and lets onServiceConnected
				// refresh the UI; otherwise it refreshes at once.
				serviceStarted = true;
				bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}

	/**
	 * Returns the lower-cased type name followed by "_event", which gives "audio_event".
	 */
	private static String getEventName()
	{
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		eventName += "_event";

		return eventName;
	}

	/**
	 * Maps a RingtoneManager type to its name for user messages. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringId;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * Banner color from onToolbarSwatchReady, used as the background of the control panel.
	 */
	private int toolbarColor;

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a phone is present for ringtones. Each failure shows a
	 * long toast and stops. On success, SetRingtoneService receives the item, the playlist folder
	 * and the type, and its results go to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if ( !Environment.MEDIA_MOUNTED.equals(state) )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if ( playlist != null )
		{
			AudioItem item = null;
			if ( playlist.isValidIndex(index) )
				item = playlist.getItem(index);
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Fills the trackInfo fields and swaps the progress dialog (3) for the details dialog (2). The
	 * work is posted to the handler, so the dialogs change on the UI thread whichever thread calls
	 * this. With stream metadata, the song title follows the item title after a blank line, and a
	 * status, listener and bitrate block is built. Without metadata, only the item title and
	 * description are used.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Clearing these first marks the fetch as finished, so onSaveInstanceState no longer saves
		// a request in progress.
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if ( handler != null )
		{
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(3);

					String newTrackInfoShoutcast = "";
					// StreamMetadata.empty() is compared by identity, so only that instance or
					// null counts as no metadata.
					if ((metadata == null) || (metadata == StreamMetadata.empty()))
						trackInfoTitle = item.title;
					else
					{
						String newLine = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status selects the online string and zero selects the offline
						// one. Each listener and bitrate line that follows starts on a new line.
						newTrackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						newTrackInfoShoutcast += newLine;
						newTrackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						newTrackInfoShoutcast += newLine;
						newTrackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						newTrackInfoShoutcast += newLine;
						newTrackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						newTrackInfoShoutcast += newLine;
						newTrackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoShoutcast = newTrackInfoShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;

					// showDialog(2) calls onPrepareDialog, which copies these fields into the
					// view, so they must be set before this call.
					showDialog(2);

					differsFromLastFailedStream(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null URI and for the URI whose last fetch returned null; true otherwise, which
	 * lets onPrepareDialog fetch again.
	 */
	private boolean differsFromLastFailedStream(String uri)
	{
		return ( uri != null ) && ( !uri.equals(lastFailedStreamUri) );
	}

	/**
	 * True only with a cache service, a non-empty file name, and an existing file at the path the
	 * service returns for that name.
	 */
	private boolean cachedFileExists(String filename)
	{
		return ( audioCacheService != null ) && ( filename != null ) && ( filename.length() > 0 )
			   && ( new File(audioCacheService.getCachePath(filename)).exists() );
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object after onServiceConnected. Each is shuffled when switching to SHUFFLE. It then updates
	 * the icon and stores PLAYLIST_MODE, so getShuffleMode returns the new mode later.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastText)
	{
		if ( playlist != null )
		{
			playlist.playlistMode = shuffleMode;
			if ( shuffleMode == Playlist.PlaylistMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		if ( servicePlaylist != null )
		{
			servicePlaylist.playlistMode = shuffleMode;
			if ( shuffleMode == Playlist.PlaylistMode.SHUFFLE )
			{
				// Reshuffle the service playlist unless it already has the order of the local playlist
				boolean savedMatchesServicePlaylist = ( ( playlist != null ) && ( servicePlaylist.isIdentical(playlist) ) );

				if ( !savedMatchesServicePlaylist )
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ( ( toastText != null ) && ( toastText.length() > 0 ) )
			showToast(toastText);
	}

	/**
	 * SHUFFLE keeps the current drawable and uses colorNormal. SEQUENTIAL and any other mode set
	 * the shuffle drawable and use colorActive. SRC_IN recolors only the icon's opaque pixels.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( button != null )
		{
			int color = 0;
			switch ( shuffleMode )
			{
				case SHUFFLE:
					color = colorNormal;
					break;

				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = colorActive;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = colorActive;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the icon and stores
	 * REPEAT_MODE. The toast is optional; menu choices pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( ( toastText != null ) && ( toastText.length() > 0 ) )
			showToast(toastText);
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable; OFF, ALL_TRACKS and unknown modes show the plain
	 * repeat drawable. ONE_TRACK and ALL_TRACKS end with colorNormal, and the others with
	 * colorActive.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if ( button != null )
		{
			int color = 0;
			switch ( repeatMode )
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = colorActive;
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = colorNormal;
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = colorNormal;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = colorActive;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Refresh the shuffle and repeat indicators from the saved modes
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/*
	 * Hand a newly loaded playlist to the player service, keeping the current
	 * track position when the service is playing the same list
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. When the service already holds a
		// playlist, Playlist.prepareSync runs first. If that playlist does not match the local one
		// but is the same playlist as newPlaylist, the service's playing track is located in
		// newPlaylist and made current there. newPlaylist then takes the service's playback state
		// and replaces the service's list.
		if ( ( audioService != null ) && ( newPlaylist != null ) )
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			if ( playingPlaylist != null )
			{
				Playlist.prepareSync();

				if ( !playingPlaylist.matches(playlist) )
				{
					// A service playlist unrelated to both is left untouched, and the method
					// returns without handing over newPlaylist.
					if ( !playingPlaylist.isSameAs(newPlaylist) )
						return;

					int playingIndex = playingPlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the item the
					// service is playing. When index 4 holds a different item from getCurrentItem,
					// for example, the item is searched for instead, first as an item and then by
					// URI.
					if ( ( playingIndex == -1 ) || ( !AudioItem.areSame(playingPlaylist.getItem(playingIndex), audioService.getCurrentItem()) ) )
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if ( playingItem != null )
						{
							playingIndex = newPlaylist.indexOf(playingItem);
							if ( playingIndex == -1 )
								playingIndex = newPlaylist.indexOfUri(playingItem.uri);
						}
						else
							playingIndex = -1;
					}
					// When both searches return -1, newPlaylist keeps its own current index.
					if ( newPlaylist.isValidIndex(playingIndex) )
						newPlaylist.setCurrentIndex(playingIndex);
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Synchronizes the cache state with the current playlist.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Outer activity that the task reads. It must be set before execute, because
		 * doInBackground dereferences it straight away.
		 */
		Audio552384 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Reconciles the cache service's per-URI records with the files on disk and with
			// playback, on the background thread. The loop stops early once the task is cancelled.
			// It returns true when any record changed, so that onPostExecute redraws the list.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ( ( currentPlaylist != null )
				 && ( activity.audioCacheService != null ) )
			{
				// A cached file counts as usable only while isWifiConnected is true and the file
				// exists. downloadAllowed separately gates new downloads of queued items.
				boolean allowNetwork = NetworkPolicy.isWifiConnected();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

				if ( activity.audioService != null )
				{
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this playlist is not the one playing, playingItem is AudioItem.empty().
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for ( int index = 0; ( index < size ) && ( !isCancelled() ); ++index )
					{
						AudioItem item = activity.playlist.getItem(index);
						if ( item == null )
							continue;
						String uri = item.uri;
						boolean isPlayingItem = item.matches(playingItem);

						if ( activity.audioCacheService.isKnown(uri) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if ( cacheItem.cached )
							{
								// File is marked as cached, but is not usable - fix this
								if ( !( ( allowNetwork ) && ( activity.cachedFileExists(cacheItem.fileName) ) ) )
								{
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheItemState.DOWNLOADED )
							{
								// A DOWNLOADED record that is not yet flagged as cached is flagged
								// if its file is usable and otherwise reset to NONE. Either way it
								// counts as a change.
								if ( ( allowNetwork ) && ( activity.cachedFileExists(cacheItem.fileName) ) )
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
								changed = true;
							}

							CacheItem.CacheItemState state = cacheItem.state;
							// When downloads are allowed, queued remote tracks that are not live are
							// downloaded now.
							if ( ( downloadAllowed ) && ( state == CacheItem.CacheItemState.QUEUED ) )
							{
								if ( ( item.isCacheable() ) && ( !item.type.isLiveStream() ) )
									activity.audioCacheService.requestDownload(item.uri);
							}
							else if ( ( ( state == CacheItem.CacheItemState.PLAYING ) || ( state == CacheItem.CacheItemState.STREAMING ) )
								 && ( ( !playingThisPlaylist ) || ( !isPlayingItem ) ) )
							{
								// A record still in PLAYING or STREAMING that is no longer this
								// playlist's current service item becomes STOPPED.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
								changed = true;
							}
						}

						// The playing item's record is set from the live service state: STREAMING
						// or PLAYING while playing, and PAUSED while paused. Any other state
						// leaves it unchanged.
						if ( ( playingThisPlaylist ) && ( isPlayingItem ) )
						{
							CacheItem.CacheItemState playingState;
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
									playingState = CacheItem.CacheItemState.STREAMING;
								else
									playingState = CacheItem.CacheItemState.PLAYING;
							}
							else
							{
								if ( !activity.audioService.isPaused() )
									continue;
								playingState = CacheItem.CacheItemState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, playingState);
							changed = true;
						}
					}
				}
				else
				{
					// Without a player service, only the cached flag and DOWNLOADED records are
					// checked; playback states stay as they are.
					int size = activity.playlist.size();
					for ( int index = 0; ( index < size ) && ( !isCancelled() ); ++index )
					{
						AudioItem item = activity.playlist.getItem(index);
						if ( item == null )
							continue;
						String uri = item.uri;
						if ( activity.audioCacheService.isKnown(uri) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if ( cacheItem.cached )
							{
								if ( ( allowNetwork ) && ( activity.cachedFileExists(cacheItem.fileName) ) )
									continue;
								activity.audioCacheService.setItemFlag(uri, false);
							}
							else
							{
								if ( cacheItem.state != CacheItem.CacheItemState.DOWNLOADED )
									continue;
								if ( ( allowNetwork ) && ( activity.cachedFileExists(cacheItem.fileName) ) )
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object modified)
		{
			// If the cache was modified, refresh the list to match the current state of the downloads
			boolean changed = (Boolean)modified;
			if ( ( !isCancelled() ) && ( ( changed ) && ( activity.recyclerView != null ) ) )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 * Listener for cache service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/*
	 * Listener for player service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored while the service plays another playlist, so this screen
			// reacts only to its own list.
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() )
				return;

			if ( "ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED".equals(action) )
			{
				String state = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.STATE");
				intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state string. Playing refreshes the
				// whole UI. Stopped resets the bar and time and blanks a real title. Paused shows
				// the play button and starts blinking. Preparing shows the new now-playing text
				// with zero progress.
				switch ( AudioService.PlaybackState.valueOf(state) )
				{
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Only a real title is blanked; the no_track text stays.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if ( progressBlinker != null )
							progressBlinker.start();
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED".equals(action) )
			{
				// A missing position extra counts as 0; without a seek bar, nothing is updated.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ( "ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String status = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A non-empty one is blanked while the
				// service is stopped and a real title is already shown.
				if ( ( status == null ) || ( status.length() == 0 ) )
					status = getString(R.string.no_track);
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						 && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						status = "";
				}
				setTrackTitle(status);
			}
			else if ( "ma.omaisa.aghani.Nightcorn.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "ma.omaisa.aghani.Nightcorn.broadcast.ERROR".equals(action) )
			{
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String error = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE");
				if ( error != null )
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Set to null when the cache service connection is lost.
	 */
	private AudioCacheApi serviceBinding;

	/*
	 * Playlist item click callback
	 */
	@Override
	public void onItemClick(int position)
	{
		// Guard against an invalid request
		if ( position < 0 )
			return;

		// The clicked row position is passed to playTrack as the track index.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio552384_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a request is pending, it moves
	 * on to the storage step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch ( requestCode )
		{
			case 50:
				if ( canWriteSettings() )
				{
					if ( ( pendingRequestCode != -1 )
						 && ( pendingTrackIndex != -1 ) )
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					// The requested permission was not granted
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// The superclass receives every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and starts it at the playlist's current index,
	 * or 0 without a playlist. Prev and next go to the service only while it plays this playlist.
	 * Otherwise they move the local current index and redraw the list, or show an error toast when
	 * there is no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if ( view == null )
			return;

		switch ( view.getId() )
		{
			case R.id.play:
				// Without a connected service, play does nothing.
				if ( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Fire the player intent service
					Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Send the current track as the start index
					int startIndex = 0;
					if ( playlist != null )
						startIndex = playlist.getCurrentIndex();
					playerIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", startIndex);
					playerIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);

					startService(playerIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if ( audioService != null )
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if ( audioService != null )
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				if ( isPlayingThisPlaylist() )
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			case R.id.next:
				if ( isPlayingThisPlaylist() )
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if ( playlist != null )
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			case R.id.indicator_shuffle:
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
				if ( shuffleMode == Playlist.PlaylistMode.SEQUENTIAL )
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its
				// own toast.
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
		}
	}

	/*
	 * Contextual menu for playlist
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex)
	{
		// Each entry uses the playlist index as its item id and the action code as its group id;
		// onContextItemSelected decodes both. An invalid index gets no menu at all.
		if ( ( playlist == null ) || ( !playlist.isValidIndex(menuItemIndex) ) )
			return;
		AudioItem item = playlist.getItem(menuItemIndex);

		// Group ids: 6 = track info, 1 = ringtone, 2 = notification, 3 = alarm, 4 = share
		if ( item != null )
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry is also hidden on devices without a phone.
		if ((ringtoneEnabled) && (hasTelephony()))
			menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu. Set-as-sound cases go through the
	 * write-settings step first when needed, then the storage step. An item id of -1 and unknown
	 * group ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The itemId for the context item is the playlist item index
		int index = menuItem.getItemId();
		if ( index == -1 )
			return super.onContextItemSelected(menuItem);

		int requestCode = menuItem.getGroupId();

		Intent intent = null;
		switch ( requestCode )
		{
			case 1: // Ringtone
				if ( ringtoneEnabled )
				{
					if (canWriteSettings())
						requestStoragePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
					return true;
				}
				break;

			case 2: // Notification sound
				if ( notificationEnabled )
				{
					if (canWriteSettings())
						requestStoragePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
					return true;
				}
				break;

			case 3: // Alarm sound
				if ( alarmEnabled )
				{
					if (canWriteSettings())
						requestStoragePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
					return true;
				}
				break;

			case 4: // Share
				if ( shareEnabled )
				{
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem(index);
						if ( item != null )
						{
							String announceText = buildNowPlayingText(item);
							// An empty text falls back to announcing the app name.
							if ( announceText.length() == 0 )
								announceText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, announceText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if ( intent != null )
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6: // Track info
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem(index);
					if ( item != null )
					{
						item.type.isLiveStream();
						// onPrepareDialog(3) picks this item up and starts the fetch.
						pendingTrackInfoItem = item;

						showDialog(3);
					}
				}
				return true;

			// With a bound cache service, the download request goes straight to it; otherwise a
			// DOWNLOAD intent starts the service with autoplay off. Live streams and non-cacheable
			// items are not downloaded.
			case 12: // Download
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem(index);
					if ( ( item != null )
						 && ( item.isCacheable() )
						 && ( !item.type.isLiveStream() ) )
					{
						if ( audioCacheService != null )
							audioCacheService.requestDownload(item.uri);
						else
						{
							intent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", item.uri);
							intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", false);
							startService(intent);
						}

						return true;
					}
				}
				break;

			// Builds a PLAY intent for the player service carrying the index, playlist id, the
			// manager's action prefix, the title when present, and a PendingIntent that reloads
			// the saved playlist. The PLAY intent is wrapped in its own PendingIntent and handed
			// to the cache service, either through queueDownload or as the AUTOPLAY_INTENT extra
			// of a DOWNLOAD intent.
			case 11: // Download and play
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem(index);
					if ( ( item != null )
						 && ( item.isCacheable() )
						 && ( !item.type.isLiveStream() ) )
					{
						int actionRequestCode = RequestCodes.next();
						Playlist tempPlaylist = playlist;
						String trackTitle = item.title;

						intent = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.PLAY", null,
							this, AudioService.class);
						intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", index);
						intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
						if ( tempPlaylist != null )
							intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_ID", tempPlaylist.id);
						intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_MANAGER_PREFIX", Audio552384_PlaylistManager.getActionPrefix());
						if ( ( trackTitle != null ) && ( !trackTitle.isEmpty() ) )
							intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TITLE", trackTitle);
						Intent getPlaylistIntent = Audio552384_PlaylistManager.createLoadIntent(this,
							"Audio552384_playlist.json");
						intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), getPlaylistIntent, 0));
						PendingIntent intentToExecute = PendingIntent.getService(this,
							actionRequestCode, intent, 0);

						if ( intentToExecute != null )
						{
							if ( audioCacheService != null )
								audioCacheService.queueDownload(item.uri, false, true, intentToExecute);
							else
							{
								intent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", item.uri);
								intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", true);
								intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT", intentToExecute);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			case 13: // Cancel download
				if ( ( playlist != null ) && ( audioCacheService != null ) )
				{
					AudioItem item = playlist.getItem(index);
					if ( item != null )
					{
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;

			// Deletes the cached copy of the row's file, directly through the bound service or
			// else through a DELETE intent.
			case 19: // Delete
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null )
					{
						if (audioCacheService != null)
							audioCacheService.deleteCached(audioItem.uri);
						else
						{
							intent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}

						return true;
					}
				}
				break;

			// Both ids play the row and record the analytics event.
			case 14: // Play
			case 15:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the row that is the current item of the playing playlist;
			// for any other row they send nothing.
			case 16: // Pause
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					if ( ( playlist.isSameAs(audioService.getPlaylist()) ) && ( playlist.isCurrentIndex(index) ) )
					{
						// Issue the service command only if the selected item is the one currently being played
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			case 17: // Stop
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					if ( ( playlist.isSameAs(audioService.getPlaylist()) ) && ( playlist.isCurrentIndex(index) ) )
					{
						// Issue the service command only if the selected item is the one currently being played
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			// Rewind resets the stored progress of the row to 0, and also seeks the service to 0
			// when that row is playing. The list is then redrawn so the row shows the new
			// progress.
			case 18: // Rewind to the start
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					boolean needsUpdate = false;
					if ( ( playlist.isSameAs(audioService.getPlaylist()) ) && ( playlist.isCurrentIndex(index) ) )
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						needsUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						needsUpdate = true;
					}
					if (needsUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Inflates the music controls into their stub, wires the buttons and sets up the list. It then
	 * restores the saved dialog, title and refresh state, and gets the playlist in one of three
	 * ways. A non-expandable playlist is built directly from the resource arrays. An expandable
	 * one is loaded through the playlist manager. If the manager is already loading, that load is
	 * left to finish, with the spinner shown when it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Change the activity title
		setToolbarTitle(R.string.Audio552384_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if ( button != null )
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if ( button != null )
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( button != null )
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( button != null )
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name id is looked up only once per instance.
		if (appNameId == -1)
			appNameId = AppNameProvider.getAppNameId(this);

		boolean trackInfoDialog = false;
		if ( savedInstanceState != null )
		{
			trackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoDialog;
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved request that was still fetching counts as an open info dialog.
			if (pendingTrackInfoItem != null)
				trackInfoDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack lets the launching intent ask for a track to start; it is -1 when
			// absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// No new load starts while the manager is still working; its broadcast will fill the list.
		if (!Audio552384_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552384_track_types,
				R.array.Audio552384_track_files);
			if (!playlistExpandable)
			{
				// Build the static playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio552384/playlist_994601_532887_552384";
				expander = expander.fromResources(this, R.array.Audio552384_track_files,
					R.array.Audio552384_track_titles, R.array.Audio552384_track_descriptions,
					R.array.Audio552384_track_types);

				expander.buildMode = Playlist.BuildMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = this.getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
			else
			{
				refreshNeeded = true;
				// A max age of 0 is passed while track info is showing or being fetched. Otherwise
				// it is 24*60*60*1000 = 86,400,000 ms, one day.
				loadPlaylist((trackInfoShowing) || (trackInfoDialog) ? 0 : 24 * 60 * 60 * 1000);
			}
		}
		else
		{
			// On a fresh start with a load already running, expandability is computed again; after
			// recreation, the restored flags are kept.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio552384_track_types,
					R.array.Audio552384_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio552384_PlaylistManager.isExpanding(this))
				startRefreshSpin();
		}

		// Use the device volume controls for music playback
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the rotation of the screen
		Display display = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// -1 makes applyToolbarTint take its colors from the toolbar theme.
		applyToolbarTint(-1);
	}

	/**
	 * Builds two managed dialogs. Id 3 is an indeterminate progress dialog shown while metadata is
	 * fetched; cancelling it aborts the task. Id 2 is the details dialog, whose view is kept in
	 * trackInfoView. OK and cancel on dialog 2 only clear trackInfoShowing, so it is not restored
	 * after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running task is cancelled. removeDialog discards the dialog, so
						// the next showDialog(3) builds it again.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}

			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which)
						   {
							   // Just dismiss
							   trackInfoShowing = false;
						   }
					   })
					   .setOnCancelListener(new DialogInterface.OnCancelListener() {
						   public void onCancel(DialogInterface dialog)
						   {
							   // Just dismiss
							   trackInfoShowing = false;
						   }
					   })
					   .create();
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share action is pinned to the toolbar with its icon, or removed. The refresh item is
	 * kept only when refreshNeeded; a spin requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinPending)
				startRefreshSpin();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and expands the playlist again. Share takes its text from
	 * the prepared service (now-playing text plus a shareable URI), otherwise from the local
	 * current item, and falls back to the app name. The repeat items require a playlist. The
	 * shuffle items leave handled false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch ( menuItem.getItemId() )
		{
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if ( audioService != null )
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.share:
				String announceText = "";
				if ( ( audioService != null ) && ( audioService.isPrepared() ) )
				{
					String status = audioService.getNowPlayingText();
					if ( ( status != null ) && ( status.length() > 0 ) )
					{
						if ( ( !status.equals(getString(R.string.no_track)) ) )
							announceText = getString(R.string.listening_to, status);
					}
					AudioItem item = audioService.getCurrentItem();
					if ( ( item != null ) && ( item.hasShareableUri() ) )
					{
						if ( announceText.length() > 0 )
							announceText += " ";
						announceText += item.uri;
					}
				}
				else
				{
					if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
						announceText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if ( announceText.length() == 0 )
					announceText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, announceText);
				startActivity(intent);

				handled = true;
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			default:
				break;
		}

		// Items not handled here go to the superclass, which decides the return value.
		if ( !handled )
		{
			if ( super.onOptionsItemSelected(menuItem) )
				return true;
		}
		else
			return handled;

		return false;
	}

	/**
	 * savePlaybackPosition runs on every pause, so refreshPlaylistView can scroll back after
	 * recreation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Runs before each showDialog. For dialog 2, it copies the trackInfo fields into the view.
	 * Each optional section (artist, album, year, stream status, description) shows with its
	 * heading and divider only when non-empty, and the title falls back to track_has_no_title. For
	 * dialog 3, it starts the fetch for pendingTrackInfoItem, or closes the progress dialog when
	 * nothing is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Fills the view only while trackInfoShowing is true.
				if ((trackInfoShowing) && (trackInfoView != null))
				{
					View dialogView = trackInfoView;
					TextView t;
					View headingDivider;
					View headingView;

					t = (TextView) dialogView.findViewById(R.id.title_text);
					if (t != null)
						t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					headingView = dialogView.findViewById(R.id.artist_heading);
					headingDivider = dialogView.findViewById(R.id.artist_line);
					t = (TextView) dialogView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.GONE);
						if (t != null)
							t.setVisibility(View.GONE);
					}

					headingView = dialogView.findViewById(R.id.album_heading);
					headingDivider = dialogView.findViewById(R.id.album_line);
					t = (TextView) dialogView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.GONE);
						if (t != null)
							t.setVisibility(View.GONE);
					}

					headingView = dialogView.findViewById(R.id.year_heading);
					headingDivider = dialogView.findViewById(R.id.year_line);
					t = (TextView) dialogView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.GONE);
						if (t != null)
							t.setVisibility(View.GONE);
					}

					headingView = dialogView.findViewById(R.id.shoutcast_heading);
					headingDivider = dialogView.findViewById(R.id.shoutcast_line);
					t = (TextView) dialogView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.GONE);
						if (t != null)
							t.setVisibility(View.GONE);
					}

					headingView = dialogView.findViewById(R.id.description_heading);
					headingDivider = dialogView.findViewById(R.id.description_line);
					t = (TextView) dialogView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so that the scroll happens after layout, once the text
								// has a measured height.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (headingDivider != null)
							headingDivider.setVisibility(View.GONE);
						if (t != null)
							t.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
			{
				final AudioItem pendingItem = pendingTrackInfoItem;
				if (pendingItem != null)
				{
					boolean live = pendingItem.type.isLiveStream();
					if (live)
					{
						// A live stream is fetched again only if its URI differs from lastFailedStreamUri.
						// Otherwise the dialog opens with empty metadata.
						if (differsFromLastFailedStream(pendingItem.uri))
						{
							pendingTrackInfoItem = pendingItem;
							StreamMetadataFetcher.ResultListener listener = new StreamMetadataFetcher.ResultListener() {
								public void onResult(StreamMetadata metadata)
								{
									// A null result marks this URI as failed, so the next request
									// for it skips the fetch and shows empty metadata.
									if (metadata == null) lastFailedStreamUri = pendingItem.uri;
									showTrackInfo(pendingItem, metadata);
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{ pendingItem.uri });
						}
						else
							showTrackInfo(pendingItem, StreamMetadata.empty());
					}
					else
					{
						pendingTrackInfoItem = pendingItem;

						// For other items, the result goes to Audio552384_TrackInfoCallback.
						// Non-asset URIs are read by HttpInfoTask, and assets are read through a
						// file descriptor.
						TrackInfoListener listener = new TrackInfoListener() {
							public void onTrackInfo(TrackInfo trackInfo)
							{
								new Audio552384_TrackInfoCallback(Audio552384.this, pendingItem).onTrackInfo(trackInfo);
							}
						};
						if (!pendingItem.isAsset())
						{
							HttpInfoTask task = new HttpInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{ pendingItem.uri });
						}
						else
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;

							try
							{
								final String fileName = pendingItem.uri;
								final String assetPath;
								// The asset path is the playlist folder, a slash and the item URI,
								// or the URI alone without a folder. Folder "f" and URI "a.mp3"
								// give "f/a.mp3".
								String dir = playlist != null ? playlist.folder : null;
								if ((dir == null) || ("".equals(dir)))
									assetPath = fileName;
								else
									assetPath = dir + "/" + fileName;
								task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the request is dropped and the
								// dialog shows the item with empty metadata.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable() {
										public void run()
										{
											showTrackInfo(pendingItem, StreamMetadata.empty());
										}
									});
								}
							}
						}
					}
				}
				else
				{
					// With no pending item, the progress dialog is closed. The removal is posted
					// so it runs after onPrepareDialog returns.
					if (handler != null)
					{
						handler.post(new Runnable() {
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes; an unknown repeat mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				// Get the current shuffle mode and check the corresponding menu item
				MenuItem currentModeItem = null;
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				currentModeItem = subMenu.findItem((shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( currentModeItem != null )
					currentModeItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				// Get the current repeat mode and check the corresponding menu item
				MenuItem currentModeItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						break;
				}

				currentModeItem = subMenu.findItem(id);
				if ( currentModeItem != null )
					currentModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the set-as-sound modes that requestStoragePermission passes. An
	 * empty grantResults counts as refused. The pending state is cleared afterwards for every
	 * request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch ( requestCode )
		{
			case 1:
			{
				if ( ( grantResults.length > 0 )
					 && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				if ( ( grantResults.length > 0 )
					 && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				if ( ( grantResults.length > 0 )
					 && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the activity, an expandable playlist is refreshed according to the manager's
	 * stored status. EXPANDED expands it again, SAVED reloads it with a one-day max age, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reload or expand a dynamic playlist when returning to this activity
		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Audio552384_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being carried over a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch in progress, the failed stream URI, the dialog state and contents, the
	 * refresh flags and the title. onCreate reads each of them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The offset is read only while the dialog shows; otherwise the key is absent
					// and onCreate restores 0.
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player service once per start and stop cycle, registers the three local
	 * receivers, and then refreshes the controls. The START intent is used only for binding;
	 * playback is requested later through startService.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		// Bind to the player intent service
		if ((!serviceBound) && (!serviceStarted))
		{
			// Set before binding, so another onStart before the connection arrives does not bind
			// again.
			serviceStarted = true;

			Intent playerStartIntent = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.START", null,
				this, AudioService.class);
			playerStartIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
			bindService(playerStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Define the intent filter for the player service broadcasts
			IntentFilter intentFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if ( setRingtoneReceiver == null)
		{
			// Define the intent filter for the ringtone service broadcasts
			IntentFilter intentFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if ( playlistManagerReceiver == null )
		{
			// Define the intent filter for the playlist manager
			IntentFilter intentFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds, unregisters the receivers and drops cached views. This undoes onStart, so the next
	 * onStart binds and registers again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistExpandable )
			if ( !Audio552384_PlaylistManager.isSaving(this) )
				savePlaylist();

		// Stop the task that syncs the playlist to the cache
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the player intent service, if needed
		if ( serviceBound || serviceStarted )
		{
			// serviceStarted also covers a bind whose connection has not been reported yet, so
			// each bindService gets its matching unbind.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Unregister any listeners
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	/**
	 * A banner color of -1 means none was found; only the tint is then applied again, using
	 * statusBarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int bannerBackgroundColor, int statusBarColor)
	{
		// Apply the banner color to the background of the audio controls
		if ( bannerBackgroundColor != -1 )
		{
			toolbarColor = bannerBackgroundColor;

			LinearLayout audioControlPanel = (LinearLayout)findViewById(R.id.music_controls);
			if ( audioControlPanel != null )
				audioControlPanel.setBackgroundColor(toolbarColor);
		}

		applyToolbarTint(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty
	}

	/**
	 * Supplies the layout that the views looked up in onCreate come from.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1, colorNormal becomes the toolbar theme's primary color passed through adjustColor,
	 * or stays unchanged without a toolbar theme; any other value is used directly. colorActive is
	 * the theme's secondary color derived from colorNormal, or colorNormal itself without a theme.
	 * Transport buttons and text get colorNormal, and the shuffle and repeat indicators get
	 * colorActive.
	 */
	private void applyToolbarTint(int color)
	{
		if ( color == -1 )
		{
			// Derive the color from the toolbar theme, if there is one
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if ( toolbarTheme != 0 )
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.wrap(this, toolbarTheme));

				color = ThemeUtils.adjustColor(color);
				colorNormal = color;
			}
		}
		else
			colorNormal = color;

		colorActive = colorNormal;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( toolbarTheme != 0 )
		{
			Context toolbarContext = ThemeUtils.wrap(this, toolbarTheme);
			colorActive = ThemeUtils.getSecondaryColor(toolbarContext, colorNormal);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if ( imageView != null )
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if ( imageView != null )
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if ( textView != null )
			textView.setTextColor(colorNormal);
		textView = (TextView)findViewById(R.id.time_current);
		if ( textView != null )
			textView.setTextColor(colorNormal);
		imageView = (ImageView)findViewById(R.id.prev);
		if ( imageView != null )
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if ( imageView != null )
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( imageView != null )
			imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if ( imageView != null )
			imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if ( textView != null )
			textView.setTextColor(colorNormal);
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
	 * playlist with the stored modes, sync it into the service and redraw the list. LOADED also
	 * saves it and restores the paused blink, while EXPANDED stops the spinner. NOT_LOADED falls
	 * back to expanding, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// keepPlayer is computed against the old playlist, before it is replaced. It is
				// true when the service has no playlist or holds the same one.
				boolean keepPlayer = ( ( audioService != null )
									   && ( ( audioService.getPlaylist() == null )
											|| ( audioService.getPlaylist().isSameAs(playlist) ) ) );

				// Reset the playlist repeat and shuffle mode from the preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				// A null current playlist leaves the screen as it is.
				Playlist newPlaylist = Audio552384_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					savePlaylist();

					if (keepPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Get the state of the current playlist
					refreshPlayerUi();
					if ((audioService != null) && (isPlayingThisPlaylist()))
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}
			}
			else if ( "ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
				expandPlaylist();
			else if ( "ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean keepPlayer = ( ( audioService != null )
									   && ( ( audioService.getPlaylist() == null )
											|| ( audioService.getPlaylist().isSameAs(playlist) ) ) );

				// Reset the playlist repeat and shuffle mode from the preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio552384_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					if (keepPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no playlist was produced.
				stopRefreshSpin();
			}
			else if ( "ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "ma.omaisa.aghani.Nightcorn.Audio552384.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String status = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS");
				if ( status != null )
				{
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
					// screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch ( playlistStatus )
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for both ringtone results; neither action changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}
}
