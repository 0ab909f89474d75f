/*
 * Runs a screen that lists one playlist of audio tracks, drives an AudioService for playback, and
 * sends intents to the playlist manager, ringtone and cache services. onCreate either builds the
 * playlist directly from resource arrays or asks the playlist manager to load or expand it; the
 * manager answers with local broadcasts that PlaylistManagerReceiver turns into currentPlaylist,
 * merges with the service and shows in the list. onStart binds the player and registers the
 * receivers, and onStop undoes both and saves the playlist. Most playback UI and broadcast
 * handling is gated by isServiceReady, which holds only while the service's playlist isSameAs
 * ours. Setting a track as a system sound walks a chain: write-settings grant, then storage
 * permission, then SetRingtoneService.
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
import android.media.AudioManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the control buttons and as the item and context-menu listener of the
 * AudioListAdapter that refreshList creates, so all list taps and long-press menus come back into
 * this activity.
 */
public class Audio552369 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 play three roles: the argument to requestSoundPermission, the runtime
     * permission request code, and the key onRequestPermissionsResult uses to pick the
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * retrying the sound request with the stored pending track.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Ids for managed dialogs; DIALOG_GET_TRACK_INFO is a progress dialog whose onPrepareDialog
     * starts the fetch, and DIALOG_TRACK_INFO replaces it once details arrive.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean sEnabled = true;
    /**
     * Static helper shared by every instance; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
    /**
     * Header color from onToolbarSwatchReady, kept only when it is not -1; it also colors the
     * music control strip.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether service text may
     * replace the title.
     */
    private String statusText;
    /**
     * Taken from the binder via serviceReference.get() in onServiceConnected and cleared in
     * onDestroy; because it can be null while other state is set, the code checks it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while the field is null, and
     * unregistered and nulled in onStop, so a start registers it at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Direct handle to the cache service; when it is null the cache menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers go through it, so they only hear broadcasts sent
     * inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    // Background task that syncs the cache states of the playlist's tracks
    private Audio552369.CacheSyncTask cacheSyncTask;
    /**
     * View inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text; saved and restored with the instance state,
     * reapplied in onPrepareDialog and reset to 0 whenever a new info dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog, filled by showTrackInfo; onPrepareDialog hides any section
     * whose string is null or empty, and all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog, cleared when results arrive, and saved so a restored activity knows a
     * lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfoLater.
     */
    LoadTask pendingTask;
    /**
     * Uri of the last live stream whose metadata lookup gave null; onPrepareDialog skips the
     * network lookup for that same uri. Volatile so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; gates saving
     * in onStop and resuming the manager job in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingFirstPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null when the menu has none; startRefreshAnimation
     * swaps its action view for a progress layout.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists,
     * and it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; onCreate treats it as a reason to reload the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; replaced by what the manager broadcasts, by a direct build,
     * or by the service's matching instance in onServiceConnected.
     */
    private Playlist currentPlaylist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in share text; onCreate resolves it once while it is still
     * -1.
     */
    int appNameId = -1;
    /**
     * Sound request code and track index carried across the permission dialogs and the settings
     * screen; -1 means nothing pending, and each path that finishes or cancels resets both.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Control colors; both start at the same fixed value and applyToolbarTheme replaces them from
     * the toolbar theme or swatch, active for controls and text, inactive for the mode indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bindService call that has not been answered yet; together with
     * serviceBound it stops onStart from binding twice and tells onStop that an unbind is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries; an entry is added in onCreateItemContextMenu and
     * acted on in onContextItemSelected only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item pinned in the action bar; false removes it from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blinking current-time text; it starts false, so the first timer tick hides the
     * text and the next one shows it.
     */
    private boolean blinkOn = false;

    /**
     * Handler for post-ing to UI thread
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; onServiceConnected or
     * refreshList, whichever first has both the playlist and the service, plays it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection; on connect it reconciles playlists: a service playlist that isSameAs ours
     * is adopted, an empty or missing one is replaced by ours, and a different non-empty one is
     * left untouched, with autoplay only on the first two paths.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; get() may return null, which the null
            // checks below cover.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayback();
            isDebugLogging();
            // A service already paused on our playlist gets the blinking position right away.
            if (audioService != null && isServiceReady() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own instance keeps its current index and player
                    // state, so the list marks the track that is really playing; the adapter is
                    // switched to the same instance.
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        // Service has a playlist that matches ours, use the service's one
                        currentPlaylist = servicePlaylist;
                        // The start position goes back to 0 whenever the playlist is handed over
                        // or adopted.
                        audioService.startPosition = 0;
                        // Auto-resume is switched on in the service only when isCachingEnabled returns
                        // true.
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no tracks, give it our playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();

                // An explicit autoplay index wins over the first-play request; both are consumed
                // here so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstPlay = false;
                } else if (pendingFirstPlay) {
                    playTrack(0);
                    pendingFirstPlay = false;
                }
            }
            // Runs on every connect, so the mode indicators also reflect the service when no
            // playlist exists yet.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection; on connect it records the bound service and calls switchTo with one file
     * name before loadAndMerge with a second, screen-specific one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio552369_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops cacheApi with the connection.
            cacheApi = null;
            isCachingEnabled();
        }
    };

    /**
     * Blink timer task: each tick flips the current-time view between visible and invisible, while
     * stopBlinking ends the cycle with the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Progress loop: copies the service position into the seek bar and time text, then re-posts
     * itself after 1000 ms while the service reports playing; once playback halts it stops by not
     * posting again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currPosition = audioService.getCurrentPosition();
                    // A position of -1 still goes to setProgress, where the bar clamps it to its
                    // minimum, and the text shows 0:00.
                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        setCurrentTime(TimeFormatter.format(currPosition));
                    } else {
                        seekBar.setProgress(currPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isDebugLogging();
            }
        }
    };

    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Fixed to false, so each setAutoResume call in this class passes false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Builds the share sentence for one item: the title, then album, artist and year that are
     * non-empty inside parentheses separated by commas, then a shareable uri; a null item gives an
     * empty description.
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String trackTitle = item.title;
            // With no title the bare uri stands in, without the shareable check and without any
            // metadata.
            if (trackTitle == null || trackTitle.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackDescription = trackTitle;
                // Example: title "Song", album "B", artist "A", no year gives "Song (B, A)"; title
                // "Song" with only year "Y" gives "Song (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String altTitle = trackDescription + " (";
                    if (hasAlbum) {
                        altTitle = altTitle + album;
                        if (hasArtist) {
                            altTitle = altTitle + ", " + artist;
                        }
                        if (hasYear) {
                            altTitle = altTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        altTitle = altTitle + artist;
                        if (hasYear) {
                            altTitle = altTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        altTitle = altTitle + year;
                    }
                    trackDescription = altTitle + ")";
                }
                // The uri is appended, after one space, only for items that report a shareable
                // uri.
                if (item.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + item.uri;
                }
            }
        }
        // The description is wrapped in the listening_to format even when it is empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Second step of setting a track as a system sound: stores the request, then checks storage
     * write permission. If granted, it applies the sound now and clears the pending pair; if not,
     * it shows a rationale dialog when the system advises one, or requests the permission at once
     * with the sound code as request code.
     */
    private void requestSoundPermission(int sound, int trackIndex) {
        pendingRequest = sound;
        pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest still holds the sound code here, so the
                                // permission result comes back to the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio552369.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
            return;
        }
        // Codes 1 to 3 map to ringtone, notification and alarm; any other value does nothing, but
        // the pending pair is still cleared below.
        switch (sound) {
            case REQUEST_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the oldest acceptable age
     * in milliseconds; the result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long oldestAllowedMillis) {
        Intent loadIntent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.action.LOAD", null, this, Audio552369_PlaylistManager.class);
        loadIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552369_playlist.json");
        loadIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAllowedMillis);
        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; back
     * or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the info dialog fields from the item and optional stream metadata; artist, album and
     * year are cleared, so only title, stream details and description can show.
     * StreamMetadata.empty() is compared by identity and handled like null.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream song "Tune" give "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Non-zero status reads as online and zero as offline; current and unique listeners,
            // peak, maximum and bitrate follow on separate lines.
            shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo = shoutcastInfo + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcastInfo = shoutcastInfo + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcastInfo = shoutcastInfo + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcastInfo = shoutcastInfo + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result path of the fetch tasks: clears the pending task and item at once, then on the UI
     * thread swaps the progress dialog for a freshly filled info dialog scrolled to the top.
     */
    void showTrackInfoLater(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO); // Remove first so we can show again
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle is tinted with the active color and other modes with the inactive color; the SHUFFLE
     * case only tints and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    shuffleIndicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's, persists it under
     * PLAYLIST_MODE, updates the indicator and shows the toast text if given. Switching to SHUFFLE
     * reorders tracks right away, while SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Reshuffle unless the service uses the same playlist we just shuffled
                if (currentPlaylist == null || servicePlaylist.isIdentical(currentPlaylist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the getShuffleMode calls that follow read the
                // new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted active with different icons, and OFF shows the plain
     * repeat icon in the inactive color; in ALL_TRACKS the theme primary filter set first is
     * replaced by the active-color filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            int color = inactiveColor;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    repeatIndicatorImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is sent to the service through setRepeatMode as well as set on our
     * playlist, then saved under REPEAT_MODE and optionally toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows pause only when playing is true and the service holds our playlist, and play
     * otherwise, so a service busy with another playlist shows as idle here. Buttons are looked up
     * once and cached.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isServiceReady();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when uri is non-null and differs from the last uri whose lookup failed; a null uri
     * counts as not new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks for the file under the cache service's path; false without a bound cache service or
     * with a null or empty name.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * First step when the app cannot write system settings: a confirm dialog, then the system
     * write-settings screen for this package. onActivityResult resumes with requestSoundPermission
     * using the stored pending pair if the grant is then present.
     */
    private void requestWriteSettingsPermission(final int request, int trackIndex) {
        pendingRequest = request;
        pendingTrack = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ma.omaisa.aghani.Nightcorn"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Ignores null or empty messages; the shared Toast is created lazily with empty text and given
     * each new message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. With
     * a service playlist that neither matches the current one nor isSameAs the new one, it returns
     * without handing anything over; with no service playlist, the new one is handed over
     * directly.
     */
    private void mergePlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Keep the service playlist position in the merged playlist
                    int servicePlayingIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item there equals the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist by item, then by uri. Example: index 3 pointing at another item,
                    // current item found at 5 by uri, gives index 5.
                    if (servicePlayingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlayingIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            servicePlayingIndex = playlist.indexOf(serviceCurrentItem);
                            if (servicePlayingIndex == -1) {
                                servicePlayingIndex = playlist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            servicePlayingIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new playlist's own current index as it was.
                    if (playlist.isValidIndex(servicePlayingIndex)) {
                        playlist.setCurrentIndex(servicePlayingIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // Runs on every path that did not return early, so a service with no playlist still
            // receives the loaded one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Works out the control colors and tints the strip. titleColor -1 means none supplied: the
     * toolbar theme's primary color becomes active if that theme resolves, otherwise active keeps
     * its previous value. Inactive starts as active and is replaced by the theme's secondary color
     * derived from active.
     */
    private void applyToolbarTheme(int titleColor) {
        if (titleColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrap(this, themeId));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrap(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators get the inactive color here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to active when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of the sound chain: checks its conditions, then passes the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService, whose result comes back as a
     * SetRingtoneReceiver broadcast.
     */
    private void setAsSound(int trackIndex, int type) {
        // Refused up front when external storage is not mounted; the toast names the sound type
        // through typeLabel.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(trackIndex)) {
                item = currentPlaylist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setIntent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current in our playlist, then, when the adapter has an item there and the
     * service exists, hands the playlist to the service and sends a play intent carrying the
     * index. Nothing is sent when either is missing, though the playlist index has already moved.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            // Starting a track always turns auto-resume off in the service.
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view lets refreshPlayback set the title from the service's
            // now-playing text once it is prepared.
            titleView = null;

            // A service started by this intent may not be bound yet; binding with the same intent
            // connects it, and onServiceConnected then refreshes the UI.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only those three.
     */
    private String typeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Stores the text even when the title view is missing, so statusText can be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it to
     * the JSON file afterwards, then starts the refresh animation. Completion comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop that animation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552369_PlaylistManager.class);
        // Save the expander configuration so the expansion can be resumed if necessary
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio552369/playlist_994601_532887_552369";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The intent carries only resource ids and the file name, so the builder's path, modes and
        // activity class reach the manager through the shared playlist slot.
        Audio552369_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552369_track_files);
        expandIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552369_track_titles);
        expandIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552369_track_descriptions);
        expandIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552369_track_types);
        expandIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552369_playlist.json");
        expandIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Binds currentPlaylist to the adapter, creating it on the first call, restores the saved
     * scroll row, then decides on autoplay. An autoplay track or first-play request starts only
     * when the service is stopped, or paused on another playlist; a service paused on our playlist
     * is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio552369));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Scroll recyclerView to saved position, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasOurPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is consumed even when playback did not start, so it never
                // fires twice.
                autoPlayTrack = -1;
            } else {
                if (!pendingFirstPlay) {
                    // With neither autoplay nor first-play requested there is nothing to start.
                    return;
                }
                boolean serviceHasOurPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                    playTrack(0);
                }
            }
            pendingFirstPlay = false;
        }
    }

    /**
     * Named preferences shared by the shuffle and repeat modes; separate from getPreferences,
     * which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("ma.omaisa.aghani.Nightcorn.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode with OFF as default, so mode is null only if getPrefs returns
     * null, the one case where the playlist, service or OFF fallbacks apply. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for refreshList to
     * scroll back to, plus the playlist's player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // Save position as first visible item
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.playerState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The gate for playback UI: true only when service and playlist both exist and the service's
     * playlist isSameAs ours, so a service busy with another playlist does not drive this screen.
     */
    private boolean isServiceReady() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API level 23 no runtime grant is needed to write settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports a phone unless telephony says PHONE_TYPE_NONE; with no TelephonyManager it also
     * reports true.
     */
    private boolean isCellularPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Without a refresh item yet, the request is parked in startProgressWhenReady for
     * onCreateOptionsMenu to start.
     */
    private void startRefreshAnimation() {
        boolean postpone = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            postpone = false;
        }
        startProgressWhenReady = postpone;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-syncs the whole control strip with the service. Ready and prepared: sets duration, title
     * if none or no_track is shown, position, total time, and starts the progress loop if playing.
     * Ready but not prepared: progress 0. Not ready: disables the bar, resets times and title to
     * no_track, stops blinking and redraws the list.
     */
    private void refreshPlayback() {
        // Looked up on every call because onStop clears seekBar; with no seek bar in the layout
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isServiceReady()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service text replaces only a missing or placeholder title, so an error or
                // restored status text stays visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentPositionText = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentPositionText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentPositionText);
                String totalText = "0:00";
                int total = audioService.getDuration();
                if (total != -1) {
                    totalText = TimeFormatter.format(total);
                }
                setTotalTime(totalText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the service; the loop's own setProgress calls arrive
                    // with fromUser false. A drag while the service is not ready moves only the
                    // time text.
                    if (fromUser && audioService != null) {
                        if (isServiceReady()) {
                            audioService.seekTo(progress);
                        }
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
            updatePlayControls(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the current playlist to the manager for saving; the intent carries only the file name,
     * so the playlist itself goes through the shared slot set just before.
     */
    private void savePlaylist() {
        // Save the playlist in case it changed during playback
        Intent saveIntent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.action.SAVE", null, this, Audio552369_PlaylistManager.class);
        saveIntent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552369_playlist.json");
        Audio552369_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Ends the blink with the time text visible, whichever phase it was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int playlistIndex) {
        if (playlistIndex < 0) {
            return;
        }
        playTrack(playlistIndex);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, matching the
            // refusal in setAsSound.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552369_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1) {
                    requestSoundPermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View clicked) {
        if (clicked == null) {
            return;
        }

        int id = clicked.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex can be -1 when nothing is selected, and that value is sent as it
                // is.
                int currentTrackIndex = 0;
                if (currentPlaylist != null) {
                    currentTrackIndex = currentPlaylist.getCurrentIndex();
                }
                playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isServiceReady()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServiceReady()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistMode currentMode = getShuffleMode();
            if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (currentRepeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();

        switch (menuGroupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String describeString = describeItem(audioItem);
                            // If describeItem gives an empty string, a sentence with the app name
                            // is shared instead.
                            if (describeString.length() == 0) {
                                describeString = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, describeString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Showing the progress dialog runs onPrepareDialog, which starts the fetch
                        // for pendingItem.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, so the
                        // play and load intents stay distinct instead of matching an earlier one.
                        int playRequestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", index);
                        playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_MANAGER_PREFIX", Audio552369_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio552369_PlaylistManager.createLoadIntent(this, "Audio552369_playlist.json");
                        playIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The play intent is wrapped so the cache service can fire it after the
                        // download; without a bound service the download intent carries it as
                        // AUTOPLAY_INTENT.
                        PendingIntent playResult = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playResult != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, playResult);
                            } else {
                                Intent addIntent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                addIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", audioItem.uri);
                                addIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", true);
                                addIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT", playResult);
                                startService(addIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    // Live streams and items that are not cacheable are skipped; with no bound
                    // cache service the request goes out as an intent with autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent addIntent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            addIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", audioItem.uri);
                            addIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", false);
                            startService(addIntent);
                        }
                    }
                }
                break;
            case 13:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the track the service is on, from our playlist, so a
                // long-press on another row does nothing.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    // The start position is reset and auto-resume switched off before the pause is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean changedCache = false;
                    // For the track being played the service seeks to 0 and the cached progress is
                    // reset if the cache service is bound; for other tracks only cached progress
                    // is reset, which needs the cache service.
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getItemUri(index), 0);
                        }
                        changedCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getItemUri(index), 0);
                        changedCache = true;
                    }
                    if (changedCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552369_activity_title);

        ViewStub musicControl = (ViewStub) findViewById(R.id.music_controls);
        if (musicControl != null) {
            musicControl.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            // applyToolbarTheme and onToolbarSwatchReady look that id up.
            musicControl.setInflatedId(View.NO_ID);
            View inflatedControl = musicControl.inflate();
            if (inflatedControl == null) {
                musicControl.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip full relayouts on
        // item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Used in share messages
        if (appNameId == -1) {
            appNameId = AppNameProvider.getAppNameId(this);
        }
        // Becomes true when the info dialog was open or a fetch was in progress, which forces a
        // fresh load below.
        boolean saveShowingTrackInfo = false;
        if (savedInstanceState != null) {
            saveShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = saveShowingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                saveShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification value is read but not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstPlay = false;

        // Make sure we have a playlist
        if (!Audio552369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552369_track_types, R.array.Audio552369_track_files);
            // No saved playlist, we must try to expand one
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than 86400000 ms, one day, is not accepted.
                long maxAge = 86400000L;
                if (showingTrackInfo || saveShowingTrackInfo) {
                    // Force refresh
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio552369/playlist_994601_532887_552369";
                Playlist.PlaylistExpander expander = builder.fromResources(
                        this,
                        R.array.Audio552369_track_files,
                        R.array.Audio552369_track_titles,
                        R.array.Audio552369_track_descriptions,
                        R.array.Audio552369_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // This path gets no manager broadcast, so refreshList binds the built playlist
                // here.
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the flags already came from saved state, so they are only computed
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio552369_track_types, R.array.Audio552369_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio552369_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad(s) as soon as practical
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the initial theme colors
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu; this adds items to action bar if present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshList scrolls back to the same row.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipped if it is the no_track
                // placeholder, plus the shareable uri of its current item. Without a prepared
                // service it describes our current item, and an empty result falls back to a
                // sentence with the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + serviceItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = describeItem(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleTextString;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextString = trackInfoTitle;
                        } else {
                            titleTextString = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleTextString);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the previous content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataFetcher.ResultListener listener = new StreamMetadataFetcher.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    // A null result marks this uri so later requests skip the
                                    // lookup; showTrackInfo treats null metadata like an empty
                                    // one.
                                    if (metadata == null) {
                                        // Remember the stream so the lookup is not repeated
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfoLater(item, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // This stream gave no usable metadata before, so the lookup is skipped
                            showTrackInfoLater(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Non-stream results go to a callback object holding this activity
                                // and the item; it is expected to finish with showTrackInfoLater.
                                new Audio552369_TrackInfoCallback(Audio552369.this, item).onTrackInfo(trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String fileName = item.uri;
                                // Example: folder "music" and uri "a.mp3" give asset path
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + '/' + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(item, StreamMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked radio button for shuffle mode menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int checkId = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        // Set checked radio button for repeat mode menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int checkId;
                switch (mode) {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio552369_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.TRACK_CHANGED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio552369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too, so that the next start binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared views are looked up again by setTrackTitle and refreshPlayback after the next
        // start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int titleColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the shared playlist,
     * reapply the saved modes, merge with the service and redraw; only LOADED also saves the
     * playlist and refreshes playback. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as playing ours.
                boolean serviceWasPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio552369_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;

                    // The saved preferences override the modes stored in the file, so the playlist
                    // and the indicators agree.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;

                    mergePlaylistWithService(currentPlaylist);

                    refreshList();
                    updateIndicators();

                    savePlaylist();

                    if (serviceWasPlayingOurPlaylist) {
                        // Player is running, update it
                        audioService.setPlaylist(currentPlaylist);
                        // The service's start position starts again at 0 whenever it is given a
                        // playlist.
                        audioService.startPosition = 0;
                    }

                    isProgressUpdateEnabled();
                    refreshPlayback();
                    isDebugLogging();
                    if (audioService != null && isServiceReady()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not found on storage device
                expandPlaylist();
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceWasPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio552369_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;

                    mergePlaylistWithService(currentPlaylist);

                    refreshList();
                    updateIndicators();

                    if (serviceWasPlayingOurPlaylist) {
                        // Player is running, update it
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }
                stopRefreshAnimation();
            } else if (!"ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Handles the player's broadcasts and ignores them all while the service holds another
     * playlist. State changes drive the buttons, blinking and list redraw; position changes move
     * the bar; text changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceReady()) {
                return;
            }
            if ("ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.STATE");
                intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw, so the service must send one with
                // each STATE_CHANGED.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows as soon as preparing begins, before any sound
                        // plays.
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isProgressUpdateEnabled();
                        refreshPlayback();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isDebugLogging();
                }
            } else if ("ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text arriving while the service is stopped
                // blanks the title, unless it shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("ma.omaisa.aghani.Nightcorn.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * the player's state, returning whether anything changed. The activity field must be set
     * before execute, and its fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio552369 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean madeChanges = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean isWifiConnected = NetworkPolicy.isWifiConnected();
                boolean shouldWeQueue = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean serviceHasOurPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the items are compared with AudioItem.empty(), so none
                    // of them counts as playing.
                    AudioItem playingItem = serviceHasOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();
                    int i = 0;
                    while (i < trackCount && !isCancelled()) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingNow = item.matches(playingItem);
                            if (activity.audioCacheService.isKnown(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A cached flag stays only while isWifiConnected is true and the
                                // file exists; a DOWNLOADED but unflagged entry is flagged under
                                // the same test, or reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(isWifiConnected && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (isWifiConnected && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemState.NONE);
                                    }
                                    madeChanges = true;
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // Queued entries are asked for again when downloads are allowed; a
                                // PLAYING or STREAMING mark on an item the service is not playing
                                // becomes STOPPED.
                                if (shouldWeQueue && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING)
                                        && (!serviceHasOurPlaylist || !isPlayingNow)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // Mirror the player's state on the item being played
                            if (serviceHasOurPlaylist && isPlayingNow) {
                                if (activity.audioService.isPlaying()) {
                                    // A streaming player marks the entry STREAMING, otherwise
                                    // PLAYING; a paused player marks it PAUSED.
                                    CacheItem.CacheItemState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING;
                                    activity.audioCacheService.setItemStatus(key, state);
                                    madeChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the player service only the file checks run, and play states are
                    // left as they are.
                    int trackCount = activity.currentPlaylist.size();
                    int i = 0;
                    while (i < trackCount && !isCancelled()) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isKnown(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (!(isWifiConnected && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (isWifiConnected && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemState.NONE);
                                    }
                                    madeChanges = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return madeChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean madeChanges = (Boolean) result;

            // The list is redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && madeChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
