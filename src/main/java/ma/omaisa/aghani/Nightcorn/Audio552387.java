/*
 * Runs one audio playlist screen: a RecyclerView of tracks, a player bar (seek bar, times,
 * play/pause/prev/next, shuffle and repeat indicators), and context-menu actions for each track.
 * The playlist is either built at once from resource arrays or, when expandable, requested from
 * Audio552387_PlaylistManager through intents, and the answer comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds to AudioService and registers the receivers, and onStop
 * undoes both. Playback commands go to the service as startService intents, and its state
 * broadcasts drive the seek bar, times, title and buttons through AudioServiceReceiver. Shuffle
 * and repeat modes are stored in shared preferences and reapplied to both the local and the
 * service playlist. Setting a sound passes through a write-settings grant, then a storage
 * permission, then SetRingtoneService.
 */
package ma.omaisa.aghani.Nightcorn;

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

public class Audio552387 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    private static boolean defaultFlag = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Latest non-default swatch colour from onToolbarSwatchReady, painted as the background of the
     * player bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept across recreation, and refreshPlayerUi and the
     * receivers compare it with the no_track string to decide whether an existing title may be
     * replaced or blanked.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * binding completes, so every use here checks it first.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection; while it is null, the cache actions in the context menu send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheApi cacheSession;

    /**
     * Background pass over the playlist's cache states; onStop cancels it and drops the reference.
     */
    private Audio552387.PlaylistCacheTask cacheTask;

    /**
     * True while the track info dialog (id 2) is open and reset by its OK button or cancel. It is
     * saved with the instance state, and in onCreate it stops a cached playlist from being reused.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState while the dialog shows
     * and reapplied by onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * These six fields feed the track info dialog; a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means the progress dialog (id 3) is active, and
     * it is saved as a parcelable so a recreated screen can tell a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    LoadTask trackInfoTask;
    /**
     * Marked volatile because it can be read and written from more than one thread. A live stream
     * whose uri equals it gets empty metadata instead of a new fetch.
     */
    volatile String lastFailedUrl;

    /**
     * True when Playlist.isExpandable says the resource tracks need expanding. The playlist then
     * comes from the playlist manager service, is saved on stop and is reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service are ready; it is cleared
     * after that play, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Local playlist shown in the list. It is replaced by the service's own instance when both
     * describe the same list, and by the manager's playlist when a load or expand finishes.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner later and clears the flag.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in the inflated menu, or null when the menu has none; the spinner methods
     * check it.
     */
    private MenuItem refreshItem;

    /**
     * -1 until onCreate resolves it through AppNameProvider; the share actions use it to build the
     * fallback "listening to" text from the app name.
     */
    int shareSourceId = -1;

    private int pendingRequestCode = -1;
    /**
     * Holds the track position picked in the context menu. The sound
     * type travels in pendingRequestCode instead: 1 is ringtone, 2 is notification and 3 is alarm.
     * Both fields keep a request alive across the settings screen and the permission dialog, and
     * both are -1 when nothing is pending.
     */
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so each new message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting colours for the player controls; applyThemeColor overwrites both during onCreate
     * and again when a toolbar swatch arrives.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. Together they stop onStart from binding twice, and they let onStop unbind a
     * connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context-menu entries and their handlers, and the share action
     * in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blinker tick applies to the current-time text; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, so it posts onto the main thread's looper; dialog updates from
     * fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by onServiceConnected or setupPlaylistList, and then reset to -1.
     */
    private int autoPlayTrack = -1;


    /**
     * Receives the bound AudioService and reconciles it with the local playlist before any queued
     * autoplay runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its serviceReference is dereferenced; the
            // result can still be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Redrawn first so the bar reflects the service's current state even when no playlist
            // has been loaded yet.
            refreshPlayerUi();

            // A service already paused on this playlist resumes the blinking time display that a
            // pause would have started.
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three cases: a service with no playlist or an empty one takes ours; a service
            // holding the same list makes us adopt its instance, so the current index and player
            // state in the adapter match what is playing; any other list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter =
                        (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over the generic autoplay flag. Both are
                // cleared after one use, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences rather than the service, so they
            // match what the options menu checks.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service is pointed at one data file
     * through switchTo and then given this screen's own file through loadAndMerge, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio552387_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheService here is not needed because the cache actions read cacheBound
            // and cacheService separately; the session object is discarded.
            cacheBound = false;
            cacheSession = null;
        }
    };


    /**
     * Called by the adapter when a row is tapped. A negative position, such as
     * RecyclerView.NO_POSITION for a row that is being removed, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected decodes; for row 4 the ringtone
     * entry is (group 1, item 4).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        // An out-of-range position produces no entries at all, not even a header.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Group 6 opens track info and is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its flag and a phone radio; notification and alarm depend
        // only on their flags.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the options menu, then trims it: share is pinned to the toolbar or removed, and
     * refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item must be remembered before startRefreshSpinner runs, because the spinner
        // is attached to this item; a spinner requested earlier through progressPending starts
        // here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and false as extra arguments and decides the return
        // value.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Options menu dispatch; any item not handled here is passed to the base class, whose answer
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // No jump to the current track is done here; the user only sees the no_current_track
            // message.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the list position and playback state first, then asks the playlist manager to
            // rebuild the playlist, which also starts the refresh spinner.
            case R.id.refresh: {
                handled = true;
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            // The three repeat items count as handled only when a playlist exists; without one
            // they fall through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // Share text comes from the service's now-playing text plus the current track's
            // shareable uri when the service has a prepared track. Otherwise the local playlist's
            // current item is used through buildListeningText, and an empty result falls back to
            // "listening to" with the app name.
            case R.id.share: {
                handled = true;

                String listening = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        listening += getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listening = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to,
                        AppNameProvider.getAppName(this, shareSourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(sendIntent);
                break;
            }
            // Stop is sent as an intent to the service rather than a direct call, using the stop
            // action string the service itself reports.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored modes, so
     * the radio marks follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                int itemId = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK or ALL_TRACKS marks the "off" item.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decodes an entry from onCreateItemContextMenu: item id is the row position and group id the
     * action. An id of -1 or an unknown group goes to the base class; every handled group returns
     * true even if its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean refresh = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set ringtone, notification sound or alarm sound. Without permission to
            // write system settings the user is sent through requestWriteSettingsPermission first,
            // and the group number is kept as the pending request code.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Share for one row: buildListeningText for that item, with the app-name fallback,
            // sent as plain text; a missing playlist or item gives an error toast instead.
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listening = buildListeningText(audioItem);
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to,
                                    AppNameProvider.getAppName(this, shareSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Track info: the item is stored and showDialog(3) shows the progress dialog, whose
            // onPrepareDialog starts the metadata fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download then play: only for a cacheable track that is not a live stream. A play
            // intent is wrapped in a PendingIntent and handed to the cache side, so playback of
            // that position in this playlist can be started once the download completes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next;
                        // PendingIntents that share a request code and an equal intent would be
                        // the same token and overwrite each other's extras.
                        int requestCode = RequestCodes.next();

                        Playlist useList = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent(
                            "ma.omaisa.aghani.Nightcorn.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", position);
                        intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                        if (useList != null) {
                            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_ID", useList.id);
                        }
                        intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio552387_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TITLE", trackTitle);
                        }

                        // A second PendingIntent that loads this screen's saved playlist file
                        // rides along inside the play intent as an extra.
                        Intent loadIntent = Audio552387_PlaylistManager.createLoadIntent(this, "Audio552387_playlist.json");
                        PendingIntent pendingLoadIntent =
                            PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent =
                            PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // With a bound cache service the download is queued directly with the
                            // play intent; otherwise a DOWNLOAD intent with AUTOPLAY true carries
                            // the uri and the same PendingIntent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                downloadIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            // Download only: same cacheability checks as above, but the intent carries AUTOPLAY
            // false and no play intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                "ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one this entry does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the chosen row.
            case 14:
            case 15: {
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop, in the next group, act only when the service is playing this
            // playlist and the row is its current track; on any other row they do nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Restart from the beginning. On the playing track the service seeks to 0 and the
            // stored progress is reset; on any other track only the stored progress is reset, and
            // only if a cache service is bound. The list is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached copy, either directly or through a DELETE intent carrying the
            // track uri.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                "ma.omaisa.aghani.Nightcorn.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552387_activity_title);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in order: inflate the player bar, wire the buttons, set up the list,
     * restore saved dialog and title state, read the autoplay extra, and finally obtain the
     * playlist. The last step is either synchronous from resources or an asynchronous request to
     * the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552387_activity_title);

        // The player bar lives in a ViewStub; if inflating it yields nothing, the stub is hidden
        // so it takes no space.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps whatever id its own layout gives it rather
            // than taking a new one.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not yet cached; updatePlayButtons uses the same lazy
        // lookup.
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

        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        // One row per track in a vertical list; fixed size lets RecyclerView skip re-measuring
        // itself when the adapter content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppNameProvider.getAppNameId(this);
        }

        boolean haveTrackInfoDialog = false;

        // Restores what onSaveInstanceState wrote. A saved trackInfoItem marks a fetch that was
        // running, which later blocks reuse of the cached playlist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl =
                savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable(
                "GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the bar does not flash the no_track text
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is not already loading, the track resources decide the path;
        // when it is loading (for example after a rotation), no new request is made and the
        // pending broadcast is awaited.
        if (!Audio552387_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio552387_track_types,
                R.array.Audio552387_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is reused unless track info is being shown
                boolean useCache =
                    !showingTrackInfo && !haveTrackInfoDialog;
                // A day is 24 * 60 * 60 * 1000 = 86,400,000 ms; when track info is involved, 0 is
                // passed instead.
                long maxAge = useCache ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here from the four parallel resource arrays
                // (files, titles, descriptions, types), with the stored shuffle and repeat modes,
                // and attached to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio552387/playlist_994601_532887_552387";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                    this,
                    R.array.Audio552387_track_files,
                    R.array.Audio552387_track_titles,
                    R.array.Audio552387_track_descriptions,
                    R.array.Audio552387_track_types);
                resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;

                resourceExpander.playlistMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                setupPlaylistList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(
                        this, R.array.Audio552387_track_types,
                        R.array.Audio552387_track_files);
            }
            if (Audio552387_PlaylistManager.isExpanding(
                    this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys pressed on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is placed in the layout's contentAdLayout container.
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyThemeColor to take the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Starts the service binding and registers the three local receivers. Each registration is
     * guarded by its field being null, and onStop nulls them, so a start after a stop registers
     * again without duplicates.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // The START intent with PLAYER_TYPE 0 is used for binding; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they only get broadcasts sent inside this
        // app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the binding completes, so the bar shows the no_track state until
        // onServiceConnected refreshes it.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible list position and playback state each time the screen loses focus, so
        // setupPlaylistList can scroll back later.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Undoes onStart: persists an expandable playlist unless the manager is already saving,
     * cancels the cache pass, unbinds, unregisters all three receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio552387_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed even when only serviceBinding is set, since bindService was already
        // called and the connection is live.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and refreshPlayerUi look them up again,
        // and with seekBar null the progress updater stops re-posting itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * After a stop, an expandable playlist is refreshed from the manager's last recorded status:
     * EXPANDED expands again, SAVED reloads the file if under a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Audio552387_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from touching this destroyed activity's dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch colour of -1 leaves the bar background as it was; the title text colour is always
     * passed on to applyThemeColor, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTitleTextColor);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and equal the sound type, while
     * pendingTrackPosition carries the track position. The pending values are cleared for every
     * result, including a denial or an unrelated code, so a later request never reuses a stale
     * position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. Its
     * resultCode is not used; the grant is re-checked, and if it now holds and a request is
     * pending, the flow moves on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Called each time a managed dialog is shown. Id 2 fills the track info view from the
     * trackInfo fields; id 3 starts the fetch that will later fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // trackInfoView is created in onCreateDialog, so this is skipped if the dialog was
                // never built.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                    if (text != null) {
                        // A missing title shows the track_has_no_title string rather than an empty
                        // line.
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        text.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once could be clamped to the old content height.
                            final ScrollView sv =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Chooses the fetch by track kind. Live streams use MetadataFetchTask unless their uri
            // equals lastFailedUrl, in which case empty metadata is shown straight away. Assets
            // are read through an AssetFileDescriptor, and any other track goes through
            // HttpInfoTask.
            case 3: {
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastFailed(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            StreamInfoCallback callback =
                                new StreamInfoCallback(this, audioItem);

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});

                            // This break leaves the switch while the fetch runs; the callback is
                            // expected to replace the progress dialog.
                            break;
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }

                    } else {
                        trackInfoItem = audioItem;

                        TrackInfoCallback callback =
                            new TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask task =
                                new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;

                                // Asset paths are relative to the playlist folder when there is
                                // one: folder "music" and uri "a.mp3" open "music/a.mp3".
                                String fullUri = uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fullUri = assetFolder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fullUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No item to look up: an error runnable is posted instead of leaving the
                    // progress dialog up.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Creates the two managed dialogs: id 2 is the track info view, id 3 the indeterminate
     * progress shown while fetching; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // flagged as open in the next saved state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new Dialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds a fresh one; if no task is running, the cancel does
                        // nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes what onCreate restores: the pending fetch item, the last failed url, dialog state and
     * fields, spinner and refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses with
     * empty parts left out, then the uri if it can be shared. With no title only the uri is used.
     * Title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)", which is
     * then wrapped in the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String listening = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                listening = title;
                if (haveAlbum || haveArtist || haveYear) {
                    listening += " (";
                    if (haveAlbum) {
                        listening += album;
                        if (haveArtist) {
                            listening += ", " + artist;
                        }
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    } else if (haveArtist) {
                        listening += artist;
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    } else if (haveYear) {
                        listening += year;
                    }
                    listening += ")";
                }
                if (item.hasShareableUri()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listening = item.uri;
                }
            }
        }

        // The listening_to format is applied even when the text is empty, such as for a null item.
        return getString(R.string.listening_to, listening);
    }

    // Fills the track info fields from live stream metadata
    private void applyStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // With metadata, the song title is added under the item title after a blank line, and five
        // lines follow: online or offline, current and unique listeners, peak, maximum and
        // bitrate. Otherwise only the item title is used and the stream section is empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so those sections are hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when stream metadata arrives. The fetch state is cleared right away so a save during
     * the wait does not bring the progress dialog back; the dialog swap runs on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Order matters: the progress dialog is removed, the fields are filled, then
                    // the info dialog is shown, so its onPrepareDialog reads the new values with
                    // the scroll reset to the top.
                    removeDialog(3);
                    applyStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE for getSavedShuffleMode, and shows the
     * message if one is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Turning shuffle on reorders the local list at once; turning it off only changes
                // the mode field.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is reshuffled only when isIdentical reports a different
                // order from the local list. With no local playlist it is always reshuffled.
                boolean mismatch = playlist != null ? !servicePlaylist.isIdentical(playlist) : true;
                if (mismatch) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so getSavedShuffleMode can turn it back with valueOf;
                // commit writes synchronously before the call returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist's
     * field is set, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the secondary tint; SHUFFLE keeps the current icon
     * and uses the accent colour, so the accent colour signals that the mode is on.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicatorView =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color = toolbarTint;

            switch (mode) {
                case SEQUENTIAL: {
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarTint;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with the
     * accent; OFF shows the repeat icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color = toolbarTint;

            switch (mode) {
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                case OFF:
                default: {
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows exactly one of play or pause. A true argument only counts when the service is playing
     * this playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayButtons(boolean playing) {
        if (!playing || !isPlayingThisPlaylist()) {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastFailedUrl; a null uri returns false.
     */
    private boolean differsFromLastFailed(String uri) {
        if (uri != null && !uri.equals(lastFailedUrl)) {
            return true;
        }
        return false;
    }

    /**
     * True only when a cache service is bound, the name is non-empty and a file exists at the
     * cache path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service keeps its own list only when that list matches neither the current local
        // playlist nor the new one; otherwise the new list takes over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri, and -1 leaves the new list's index as it is.
                    int nowPlaying = servicePlaylist.getCurrentIndex();
                    if (nowPlaying == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(nowPlaying), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            nowPlaying = newPlaylist.indexOf(item);
                            if (nowPlaying == -1) {
                                nowPlaying = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            nowPlaying = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(nowPlaying)) {
                        newPlaylist.setCurrentIndex(nowPlaying);
                    }
                }
                // The new list takes the service's playback state so the adapter draws the playing
                // row correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the text for saving and shows it; the view is looked up again when onStop or
     * playTrack has dropped it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.LOAD",
                null, this, Audio552387_PlaylistManager.class);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552387_playlist.json");
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent =
            new Intent("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.SAVE",
                null, this, Audio552387_PlaylistManager.class);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552387_playlist.json");
        // The playlist is placed in the manager's shared slot before the SAVE intent starts, so
        // the service finds it when it runs.
        Audio552387_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A fresh expander playlist with the stored modes is placed in the manager's slot
     * first, and the spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio552387_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio552387/playlist_994601_532887_552387";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;

        expander.playlistMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio552387_PlaylistManager.setLoadedPlaylist(
            expander.build());
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552387_track_files);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552387_track_titles);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552387_track_descriptions);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552387_track_types);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552387_playlist.json");
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, creating the adapter only once and swapping its playlist
     * afterwards, then scrolls back to the saved position.
     */
    private void setupPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio552387));
        } else {
            AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is written by savePlaybackState and defaults to 0 for a first run.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A queued autoplay starts only if the service is stopped, or paused on a different
            // playlist, so playback already under way on this list is not restarted. The queued
            // request is cleared either way once the service is known.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing queued this returns early and autoPlayPending is not touched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes; the list position and playback
     * state go through getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("ma.omaisa.aghani.Nightcorn.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default name. Only when no preferences exist does it fall
     * back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr =
                prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr =
                prefs.getString("PLAYLIST_MODE",
                                Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (NO_POSITION), together
     * with the playlist's player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; player bar updates and broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * is treated as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Shows the progress view on the refresh item, or records the request in progressPending until
     * onCreateOptionsMenu has the item.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Keeps the sound type and position, then asks the user to open the system write-settings
     * screen. OK starts it for result code 50, which onActivityResult handles; the negative button
     * or a cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:ma.omaisa.aghani.Nightcorn"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage permission is held.
     * requestCode is the sound type (1, 2 or 3) and position is the track position, which is
     * handed on to startSetRingtone as its index. When permission is missing, the pending values
     * are kept for the permission callback and the method returns early. Otherwise they are
     * cleared after the sound is started.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The still-pending sound type is used as the request code, so
                                // onRequestPermissionsResult can map the grant back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(
                                    Audio552387.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            } else {
                // Without a rationale to show, the system dialog is requested directly with the
                // sound type as the code.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

            // Returning here keeps the pending values for the permission callback, which clears
            // them.
            return;
        } else {
            switch (requestCode) {
                case 1: {
                    startSetRingtone(position,
                        RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(position,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(position,
                        RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
            new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Null or empty messages are ignored; others replace the text of the one reused toast.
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

    // Brings the cache states of the playlist items in line with the files on disk and the player
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute, since doInBackground reads this activity's playlist and
         * services.
         */
        Audio552387 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changedBoolean) {
            // A pass cancelled after finishing leaves the list alone.
            if (isCancelled()) {
                return;
            }

            boolean changed = changedBoolean.booleanValue();

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns whether any cache state was changed so onPostExecute knows to redraw. Without a
         * cache service or playlist it returns false, and the loop ends early if the task is
         * cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... objects) {
            boolean changed = false;

            AudioCacheService cacheService = activity.cacheService;

            if (activity.playlist != null && cacheService != null) {
                boolean wifiConnected = NetworkPolicy.isWifiConnected();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                AudioService service = activity.audioService;

                if (service != null) {
                    // isPlaying means the service is playing this playlist; otherwise an empty
                    // placeholder item stands in for the service's item, so serviceMatch is false
                    // for every row.
                    boolean isPlaying = activity.playlist.isSameAs(service.getPlaylist());
                    AudioItem serviceItem = isPlaying ? service.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0;
                        i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        boolean serviceMatch = audioItem.matches(serviceItem);

                        if (cacheService.isKnown(url)) {
                            CacheItem item = cacheService.getCacheItem(url);

                            // A track flagged as downloaded whose file is gone, or while Wi-Fi
                            // is not connected, loses the flag. A track in DOWNLOADED state without
                            // the flag gets the flag if its file exists and is reset to NONE
                            // otherwise.
                            if (item.cached) {
                                if (!(wifiConnected && activity.isCachedFileAvailable(item.fileName))) {
                                    cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (wifiConnected && activity.isCachedFileAvailable(item.fileName)) {
                                    cacheService.setItemFlag(url, true);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheItemState itemState = item.state;

                            // When downloads are allowed, queued tracks are re-requested. A track
                            // marked PLAYING or STREAMING that is not the service's current track
                            // is set to STOPPED.
                            if (downloadAllowed && itemState == CacheItem.CacheItemState.QUEUED) {
                                if (audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                                    cacheService.requestDownload(audioItem.uri);
                                }
                            } else if ((itemState == CacheItem.CacheItemState.PLAYING
                                    || itemState == CacheItem.CacheItemState.STREAMING)
                                    && (!isPlaying || !serviceMatch)) {
                                cacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track then gets STREAMING, PLAYING or PAUSED from
                        // the live service state, overwriting any state set above.
                        if (isPlaying && serviceMatch) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheItemState.PLAYING);
                                }
                                changed = true;
                            } else if (service.isPaused()) {
                                cacheService.setItemStatus(url, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags and states are
                    // reconciled; no play state is touched.
                    int size = activity.playlist.size();

                    for (int i = 0;
                        i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        if (cacheService.isKnown(url)) {
                            CacheItem item = cacheService.getCacheItem(url);

                            if (item.cached) {
                                if (!(wifiConnected && activity.isCachedFileAvailable(item.fileName))) {
                                    cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (wifiConnected && activity.isCachedFileAvailable(item.fileName)) {
                                    cacheService.setItemFlag(url, true);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }
    }

    /**
     * titleColor -1 means the foreground colour of the toolbar theme is used as accent.
     * toolbarTint is a secondary colour derived from the accent for the shuffle and repeat
     * indicators when they are off; with no toolbar theme it equals the accent.
     */
    private void applyThemeColor(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int fgColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.wrap(this, toolbarTheme));
                accentColor = fgColor;
            }
        } else {
            accentColor = titleColor;
        }

        // The secondary tint starts equal to the accent and is replaced only when a toolbar theme
        // resolves.
        toolbarTint = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(
                ThemeUtils.wrap(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next and both time labels take the accent; the shuffle and repeat
        // indicators take the secondary tint until their update methods recolour them.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Each tick applies timeBlinkVisible and flips it. Starting from false, the first tick hides
     * the current time and the second shows it, giving a blink while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (timeBlinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            timeBlinkVisible = !timeBlinkVisible;
        }
    });

    /**
     * Looks up the view on first use and caches it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blinker and
     * leaves the time visible.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and current time from the service's position and re-posts itself every
     * 1000 ms while the service plays. It stops once playback ends or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // -1 means the service has no position; the bar gets -1 and the time shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }

    };

    /**
     * Redraws the player bar from the service. It re-finds the seek bar each time, resets
     * everything to the no_track state when the service is not playing this playlist, and
     * otherwise loads duration, position, title and buttons.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            // The list is redrawn so no row keeps its playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when no title has been set or
            // it still shows no_track, so an error message already in the title stays visible.
            if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            position = audioService.getDuration();
            // Duration -1 shows "0:00" as the total.
            if (position != -1) {
                setTotalTimeText(TimeFormatter.format(position));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the 1000 ms update cycle only while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the old one on each refresh. User drags seek only when this
        // playlist is playing; the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }

                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Marks the row current, then plays it through the service. Nothing happens if the adapter has
     * no item at that index, and only the playlist's current index changes if the service is not
     * bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter =
            (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            // The service gets this playlist before the PLAY intent so TRACK_INDEX refers to rows
            // of this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent =
                new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the connection was lost, the play intent is also used to bind again; otherwise
            // the bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Sends one track to SetRingtoneService after these checks in order: external storage mounted,
     * playlist present, valid index with an item, not a live stream, and a phone radio when the
     * type is ringtone. Each failed check shows its own toast instead.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        boolean canSave = false;

        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning storage can be read and
        // written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            canSave = true;
        }

        if (canSave) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Player bar buttons. Play, pause and stop go to the service as intents. Previous and next go
     * to the service only when it plays this playlist; otherwise they just move the local
     * selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent intent = null;

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                // Play starts the playlist's current index, or 0 when there is no playlist.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", index);
                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes using the stored mode as the current one.
            Playlist.PlaylistMode mode = getSavedShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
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
     * Handles the playlist manager's replies. A load or expansion installs the manager's playlist
     * with the stored modes and syncs it to the service. NOT_LOADED falls back to expanding, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the playlist is replaced: the service counts as on this playlist
                // when it has none, or holds one the same as the old local list.
                boolean isSamePlaylist = audioService != null;
                if (isSamePlaylist) {
                    isSamePlaylist =
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
                Playlist loadedList =
                    Audio552387_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A freshly loaded list is written straight back through the manager.
                    savePlaylist();

                    // When the service was on this list, it is switched to the new instance, so
                    // later index-based commands refer to the same objects the list shows.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this playlist gets its blinking time display back after
                    // the refresh.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is built from the resources
                // instead.
                expandPlaylist();
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null;
                if (isSamePlaylist) {
                    isSamePlaylist =
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
                Playlist loadedList = Audio552387_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf turns the status name back into PlaylistStatus; only ERROR_EXPANDING
                    // changes anything visible here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the player bar, ignoring all of them unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }


            if ("ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.STATE");
                intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name and is converted back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // While preparing, the pause button already shows and the position resets to
                    // zero, so a tap during buffering pauses instead of starting again.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    // Pausing starts the blinking of the current time; Playing, Preparing and
                    // Stopped each stop it.
                    case Paused: {
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        stopTimeBlink();

                        // A stop blanks a real title but leaves the no_track text as is; the list
                        // is redrawn after every state change.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "ma.omaisa.aghani.Nightcorn.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. A non-empty text that arrives after a
                // stop is blanked while a real title is shown, so the old track name does not come
                // back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("ma.omaisa.aghani.Nightcorn.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("ma.omaisa.aghani.Nightcorn.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line instead of a toast.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
