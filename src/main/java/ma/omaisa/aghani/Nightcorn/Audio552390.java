/*
 * Shows one bundled audio playlist, plays it through a bound AudioService, and lets the user set a
 * track as a ringtone, notification or alarm sound, share it, view its track info or manage its
 * cached download. The playlist is either built at once from resource arrays in onCreate, or
 * loaded and expanded by the Audio552390_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. playerConnection and syncServicePlaylist keep the
 * activity's playlist and the service's playlist in step, and AudioServiceReceiver updates the
 * control bar from playback broadcasts. onStart binds the service and registers the receivers;
 * onStop saves the playlist, unbinds and unregisters them. Setting a sound runs through a
 * WRITE_SETTINGS step and then a storage permission step, which share the permissionRequestCode
 * and pendingItemPosition pair.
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the list, so refreshAdapter passes this to the AudioListAdapter
 * constructor three times.
 */
public class Audio552390
extends AndromoActivity
implements View.OnClickListener,
AudioListAdapter.ItemClickListener,
AudioListAdapter.ContextMenuListener {
    private static boolean logging = true;
    /**
     * Static, so every instance of the screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it through
     * AppNameProvider, and both share paths use it for fallback text when no track text can be
     * built.
     */
    int appNameResId = -1;
    /**
     * -1 when no ringtone request is pending. It is set and cleared together with
     * pendingItemPosition.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the item whose sound will be set once the permission answers come back.
     * onRequestPermissionsResult and onActivityResult read it, and every end of the flow puts it
     * back to -1.
     */
    private int pendingItemPosition = -1;
    private int toolbarColor;
    /**
     * Starts as STREAM from the constructor and is read again from PodcastPreferences on every
     * onStart.
     */
    private PlayerMode playerMode;
    /**
     * A single Toast is reused, so quick taps on the shuffle or repeat indicator replace the text
     * on screen instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * The starting value is replaced by applyThemeColors at the end of onCreate. It tints play,
     * pause, previous and next, the title and both time texts, and the shuffle and repeat
     * indicators when they are on.
     */
    private int primaryColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from primaryColor through the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy, so it is null before the
     * first bind completes; every use checks for null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set by cacheConnection. While audioCacheService is null, the cache entries of the context
     * menu fall back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * These menu flags start true and are not changed here; they decide which entries
     * onCreateItemContextMenu adds and whether the matching context actions do anything.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Blink phase of the elapsed time: the blink runnable shows or hides the view by this value
     * and then flips it.
     */
    private boolean currentTimeVisible = false;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so no cache pass keeps running against a stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled again on each showing by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState stores it only while the dialog
     * is showing, and onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo texts hold what the info dialog shows. setTrackInfo or the
     * TrackInfoListener fills them, they survive recreation through the saved state, and a null or
     * empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as the
     * "GettingTrackInfo" parcel, and onCreate then reloads with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    LoadTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch gave null. isNewHtml compares against it so
     * that stream is not fetched again, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate loads through the manager or builds the list at once, whether onStop saves
     * the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set with no autoPlayTrack, refreshAdapter and onServiceConnected start track 0 once
     * both the playlist and the service are present, then clear it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the refresh action is in the menu; startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * replays it, and it is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel; saved so the
     * dialog's state comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It can be replaced by the service's own instance in onServiceConnected,
     * or by the manager's playlist in PlaylistManagerReceiver, so other code must not keep an old
     * reference.
     */
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    /**
     * The control views are looked up lazily on first use. onStop nulls titleView and progressBar
     * so they are found again in the next visible session.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created along with the activity, so posted runnables run on the thread that created it,
     * where the dialog and view work in showTrackInfo and onPrepareDialog has to happen.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, by refreshAdapter or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * Connection to AudioService, bound in onStart and in playTrackAt when no bind is active, and
     * unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on every bind and reconciles the two playlists. A non-empty service playlist that
        // isSameAs ours replaces ours, so the list shows the service's order and
        // current index. An empty or missing service playlist is given ours. A different one is
        // left alone, and the controls stay idle.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the activity calls
            // AudioService methods directly; the null checks below cover a reference that returns
            // null.
            Audio552390.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio552390.this.serviceBound = true;
            // Controls are refreshed first with the service's current state, before the playlists
            // are reconciled below.
            Audio552390.this.refreshPlayerControls();
            // A service already paused on this playlist gets the blinking elapsed time at once, as
            // a Paused broadcast would.
            if (Audio552390.this.audioService != null && Audio552390.this.isPlayingThisPlaylist()
                    && Audio552390.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio552390.this.startTimeBlink();
            }
            if (Audio552390.this.playlist != null && Audio552390.this.audioService != null) {
                Playlist servicePlaylist = Audio552390.this.audioService.getPlaylist();
                // A null or empty service playlist falls to the else branch and receives this
                // screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio552390.this.playlist.isSameAs(servicePlaylist)) {
                        Audio552390.this.playlist = servicePlaylist;
                        // The same reset of startPosition to 0 and auto resume off comes with
                        // every playlist handed to the service from this activity.
                        Audio552390.this.audioService.startPosition = 0;
                        Audio552390.this.audioService.setAutoResume(false);
                        // The adapter is switched to the service's instance so the list shows its
                        // order and current index.
                        AudioListAdapter adapter = (AudioListAdapter) Audio552390.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it is given this screen's playlist.
                    Audio552390.this.audioService.setPlaylist(Audio552390.this.playlist);
                    Audio552390.this.audioService.startPosition = 0;
                    Audio552390.this.audioService.setAutoResume(false);
                }
                // A launch extra of AutoPlayTrack=4, for example, plays index 4 here once and
                // resets the field to -1, so a later rebind does not start it again.
                if (Audio552390.this.autoPlayTrack >= 0) {
                    Audio552390.this.playTrackAt(Audio552390.this.autoPlayTrack);
                    Audio552390.this.autoPlayTrack = -1;
                    Audio552390.this.autoPlayPending = false;
                } else if (Audio552390.this.autoPlayPending) {
                    Audio552390.this.playTrackAt(0);
                    Audio552390.this.autoPlayPending = false;
                }
            }
            // The icons are set from the stored modes whether or not the playlists were
            // reconciled.
            Audio552390.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio552390.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it switches the service to the shared cache file before
     * merging this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio552390.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio552390.this.cacheServiceBound = true;
            Audio552390.this.audioCacheService.switchTo("audio_cache.dat");
            Audio552390.this.audioCacheService.loadAndMerge("Audio552390_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service sends later cache actions down their intent fallbacks.
            Audio552390.this.cacheServiceBound = false;
            Audio552390.this.audioCacheApi = null;
        }
    };

    // Toggles the elapsed time view to make it blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The elapsed time view is found lazily, so ticks before its lookup do nothing.
            if (Audio552390.this.currentTimeView != null) {
                if (Audio552390.this.currentTimeVisible) {
                    Audio552390.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio552390.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips on every tick; stopTimeBlink leaves the view visible.
                Audio552390.this.currentTimeVisible = !Audio552390.this.currentTimeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and posts itself again after 1000 ms
     * only while the service is playing, so it stops on its own after a pause or stop.
     * refreshPlayerControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio552390.this.audioService != null) {
                if (Audio552390.this.progressBar != null) {
                    int position = Audio552390.this.audioService.getCurrentPosition();
                    // A position of -1 shows as "0:00".
                    if (position != -1) {
                        Audio552390.this.progressBar.setProgress(position);
                        Audio552390.this.setCurrentTimeText(Audio552390.formatTime(position));
                    } else {
                        Audio552390.this.progressBar.setProgress(position);
                        Audio552390.this.setCurrentTimeText("0:00");
                    }
                    if (Audio552390.this.audioService.isPlaying()) {
                        Audio552390.this.progressBar.postDelayed(Audio552390.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stream mode is the default until onStart reads the stored player mode.
     */
    public Audio552390() {
        this.playerMode = PlayerMode.STREAM;
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Delegates to TimeFormatter, which also formats the seek bar's current and total times.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio552390_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the parent screens come from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return Audio552390.parentChecker.isReachable(this, "material");
    }

    /**
     * Builds share text for one item. With title "Song", artist "A" and year "1999", the text
     * becomes "Song (A, 1999)"; with only an album "B" and year "2001" it becomes "Song (B,
     * 2001)". A shareable uri is added after a space. With no title the uri alone is used, and
     * with neither the text is empty.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty; a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a shareable uri always follows it after one
                // space.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the uri stands alone, and it is never given the parenthesised
                // details.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when the text is
        // empty.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound, which needs
     * WRITE_EXTERNAL_STORAGE. requestCode 1, 2 or 3 picks the sound kind and doubles as the
     * permission request code, so onRequestPermissionsResult can resume. Here pendingItemPosition
     * holds the item position.
     */
    private void requestRingtonePermission(int requestCode, int itemPosition) {
        // The code and position are stored before any dialog or request, because both the dialog
        // callbacks and onRequestPermissionsResult read them back.
        this.permissionRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;
        // Without the permission, either a rationale dialog or a direct request is used; in both
        // cases the sound is set later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due,
            // typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button sends the request with the stored code,
                                // which onRequestPermissionsResult maps back to the sound kind.
                                ActivityCompat.requestPermissions(Audio552390.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio552390.this.permissionRequestCode);
                                return;
                            default:
                                // Declining drops the pending request so a later answer cannot act
                                // on a stale position.
                                Audio552390.this.permissionRequestCode = -1;
                                Audio552390.this.pendingItemPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog drops the pending request as declining does.
                        Audio552390.this.permissionRequestCode = -1;
                        Audio552390.this.pendingItemPosition = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which reads pendingItemPosition,
            // so the fields stay set here.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already granted, so the sound is set at once; any code other than 1, 2 or
        // 3 does nothing.
        switch (requestCode) {
            case 1:
                this.startSetRingtoneService(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.startSetRingtoneService(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.startSetRingtoneService(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pair is cleared only on this direct path; the request paths clear it in their
        // callbacks.
        this.permissionRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.action.LOAD", null, this,
                Audio552390_PlaylistManager.class);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552390_playlist.json");
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The service runs apart from the activity, so loading continues while the screen is
        // recreated.
        this.startService(intent);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; a back press
     * or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Cancel is the negative button, so the listeners above see it as a button other than
        // BUTTON_POSITIVE and drop the request.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the dialog texts for a live stream. Metadata with song title "Live Set" on an item
     * titled "Radio" gives the title "Radio", a blank line, then "Live Set". Artist, album and
     * year are emptied, so those sections hide.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // StreamMetadata.empty() is compared by reference, so only that instance counts as no
        // metadata, as does null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // max listeners and bitrate, joined by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Live streams never show artist, album or year.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Can be called from fetch callbacks: it clears the pending fetch state at once and posts the
     * dialog work to the handler, which replaces progress dialog 3 with info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing both fields ends the pending fetch, so a recreation afterwards does not start
        // it again.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so dialog 3 is built fresh by
                    // onCreateDialog on its next showing.
                    Audio552390.this.removeDialog(3);
                    Audio552390.this.setTrackInfo(item, metadata);
                    Audio552390.this.trackInfoScrollY = 0;
                    Audio552390.this.showingTrackInfo = true;
                    Audio552390.this.showDialog(2);
                    Audio552390.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current drawable
     * and tints it primary; any other mode gets the icon in the secondary color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // Both switch arms that break share the tint call after the switch; only the default
            // arm tints and returns by itself.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, saves it as
     * PLAYLIST_MODE and shows message when it is non-empty. Menu calls pass null, so they show no
     * toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // Turning shuffle on reshuffles this playlist at once; turning it off only changes the
        // mode field.
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service playlist takes the mode even when it belongs to another screen.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // When both references pass isIdentical, the service's playlist was already shuffled
            // above and is not shuffled a second time.
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.isIdentical(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        // The mode lives in the named mode preferences, where loadShuffleMode reads it back.
        SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a loadShuffleMode straight after this returns
                // the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF gives the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // The tint for the three named modes is applied after the switch; only the default arm
            // tints and returns by itself.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through setRepeatMode and the playlist through its field; the
     * mode is saved as REPEAT_MODE and read back by loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat is set on the service itself, whichever playlist it holds.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        // Saved with commit so onPrepareOptionsMenu and the repeat indicator read the new value
        // straight away.
        SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Pause shows only when playing and the service plays this playlist, and exactly one of the
     * two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service on another screen's playlist still shows the play button here.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        // Each button is looked up only once and then kept in its field.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null uri that differs from the last stream whose metadata fetch failed;
     * a null uri counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise true only when a
     * file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * First step for setting a sound on devices where canWriteSettings is false. It stores the
     * code and position, then offers the system's write-settings screen for this package.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        this.permissionRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;
        // Declining or cancelling clears the pair, so onActivityResult has nothing to resume.
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The settings screen is opened with request code 50; onActivityResult
                        // resumes with the storage permission step when the user granted access.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:ma.omaisa.aghani.Nightcorn"));
                        Audio552390.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio552390.this.permissionRequestCode = -1;
                        Audio552390.this.pendingItemPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio552390.this.permissionRequestCode = -1;
                Audio552390.this.pendingItemPosition = -1;
            }
        });
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is made once with empty text and reused, so each new message replaces the
            // one showing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping the track it
     * is on. If the service holds a playlist that is not isSameAs newPlaylist, nothing
     * changes and the service keeps its own. If the service holds no playlist, newPlaylist is
     * handed over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or the new playlist is null.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no service playlist, the index carry-over is skipped and newPlaylist goes to
            // the service as is.
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // The index carry-over below runs unless the service holds this.playlist itself.
                // That very object skips straight to copying the play state.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service busy with another screen's playlist keeps it, and setPlaylist
                    // below is skipped.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new playlist by item and then
                    // by uri. If the service plays uri X, which sits at index 5 of newPlaylist,
                    // currentTrack becomes 5.
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The uri lookup covers an item rebuilt during loading that no longer
                            // compares equal but plays the same uri.
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves newPlaylist on its own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The play state is copied so rows and controls keep showing the service's state
                // after the swap.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The swap keeps playback on the track it was on but resets startPosition to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Final step of setting a sound. Checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, telephony for ringtones. The first failure shows a
     * long toast and stops; otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void startSetRingtoneService(int itemPosition, int ringtoneType) {
        // "mounted" is the value Environment uses for MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemPosition)) {
                    item = this.playlist.getItem(itemPosition);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service does the work; its RINGTONE_SET or ERROR broadcast goes to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getRingtoneTypeName puts the sound kind into the message.
        Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The total time view is found lazily and then kept; text is dropped while the view is
     * missing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's current index to index, and when the adapter has an item there and the
     * service is bound, hands the playlist to the service and starts playing that track.
     */
    private void playTrackAt(int index) {
        // The index moves even when nothing is played, so the list highlights the chosen row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter check keeps an out-of-range index from reaching the service.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            // The service always gets this screen's playlist here, even if it was playing another
            // one.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // The play action and the service class both come from the bound service instance.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling titleView makes the next setTitleText look the view up again.
            this.titleView = null;
            // When no bind is active, one is requested with the same intent, and
            // onServiceConnected refreshes the controls when it completes.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // onServiceConnected refreshes the controls once the bind completes.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // The bind is already active, so the controls are refreshed now.
            this.refreshPlayerControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their display names; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                // Callers pass only the three RingtoneManager constants.
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return this.getString(nameResId);
    }

    /**
     * Records the text even when the title view is missing, so statusText matches the requested
     * title.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from its resource arrays and save it
     * afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio552390_PlaylistManager.class);
        // The expander builds a shell playlist with the stored shuffle and repeat modes and this
        // class name, which the manager expands.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio552390/playlist_994601_532887_552390";
        playlistExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistExpander.playlistMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        // The shell goes to the manager through a static setter rather than the intent, so it must
        // be set before the service runs.
        Audio552390_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Resource array ids are passed instead of contents; the manager reads the arrays itself.
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552390_track_files);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552390_track_titles);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552390_track_descriptions);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552390_track_types);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552390_playlist.json");
        // The expanded playlist is written to the same JSON file that loadPlaylist reads.
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The animation stops in PlaylistManagerReceiver on expansion or on an ERROR_EXPANDING
        // status.
        this.startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter with the current playlist, scrolls to the saved row, then
     * consumes any pending auto-play request.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap its playlist, so listeners and
        // layout stay in place.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio552390));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the first fully visible row stored by savePlaybackState in the activity's
        // own preferences, not in the mode preferences.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits until both the playlist and the service exist; without them the requests
        // stay for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist, so playback already running is never interrupted; the request is spent
            // either way.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||: stopped, or paused with a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no request pending, the method returns here, and autoPlayPending stays
                // false.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences that hold PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for list position and track.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("ma.omaisa.aghani.Nightcorn.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws for a stored name that is not a
     * RepeatMode. The playlist and service fallbacks apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = this.getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            // With no stored value the default name "OFF" is parsed, so a fresh install starts
            // with repeat off.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // Fallback order: this playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback order as
     * loadRepeatMode: this playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        SharedPreferences preferences = this.getModePreferences();
        Playlist.PlaylistMode playlistMode;
        if (preferences != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible list row and, when a playlist exists, its play state and
     * current index. It runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION, for example while the list is empty, is saved as row 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // playerState is stored by enum name.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit, so refreshAdapter in a recreated activity reads the row at once.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's playlist. It
     * gates the control bar, the seek listener and every broadcast in AudioServiceReceiver.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant for system settings, so this is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, the request is stored in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        // Once the animation is applied, the stored request is cleared so onCreateOptionsMenu does
        // not apply it again.
        this.startProgressWhenReady = pending;
    }

    /**
     * Puts the seek bar and elapsed time back to zero after a Stopped broadcast.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Clears the stored request too, so a menu rebuilt later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. When the service plays this playlist, it
     * enables seeking, sets max and times and starts progressUpdater. Otherwise it shows the idle
     * state and redraws the list.
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up on every call, because onStop nulls the field.
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            // isPlayingThisPlaylist already checks the service for null.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                // Before the service is prepared there is no duration, so only the progress is
                // zeroed.
                if (this.audioService.isPrepared()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only while there is no title view, no status text,
                    // or the no_track text, so a title set by a broadcast stays.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    // A position of -1 shows as 0 and "0:00".
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The updater is posted only while playing; Playing broadcasts call this
                    // method again and restart it.
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                // The listener is set again on every refresh; only drags by the user reach the
                // service.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio552390.this.audioService != null) {
                            // The time text follows the thumb even when the service has moved to
                            // another playlist, but the seek is sent only to this playlist.
                            if (Audio552390.this.isPlayingThisPlaylist()) {
                                Audio552390.this.audioService.seekTo(progress);
                            }
                            Audio552390.this.setCurrentTimeText(Audio552390.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state for an unbound service or one playing another screen's playlist.
            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.stopTimeBlink();
            // The list is redrawn so rows drop any playing marker.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter and asks it to write the
     * JSON file; the result is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.action.SAVE", null, this,
                Audio552390_PlaylistManager.class);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552390_playlist.json");
        // The static handoff must come before startService, which the manager reads when it
        // handles SAVE.
        Audio552390_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Started by Paused broadcasts and by onServiceConnected when the service is paused on this
     * playlist.
     */
    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Needs the elapsed time view as well as the timer; the view is left visible whichever phase
     * the blink was in.
     */
    private void stopTimeBlink() {
        // While the view has not been looked up, the timer is not stopped.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons come from the stored modes, not from the playlist fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.loadShuffleMode());
        this.updateRepeatIcon(this.loadRepeatMode());
    }

    /**
     * Saves the pending fetch item, the failed stream uri, the info dialog texts and scroll
     * offset, the refresh flags, the expandability and the status text; onCreate reads the same
     * keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending; its presence makes onCreate reload with a max age
        // of 0.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is stored only while the info dialog is showing; otherwise the last
        // saved value is left out.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Saved even when null; onCreate restores null for missing texts, which hides their
        // sections.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Builds the control bar, wires listeners, restores saved state, reads auto-play extras, and
     * then starts a manager load or builds the playlist from resources, unless the manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Playlist.PlaylistExpander playlistExpander;
        super.onCreate(savedInstanceState);
        // The local broadcast manager is kept for onStart and onStop to register and unregister
        // the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio552390_activity_title);
        // The controls are inflated from a stub; if inflation returns null the stub is hidden.
        ViewStub musicControlsViewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields, since updatePlayPauseButtons toggles them
        // often; the other buttons are only looked up to wire clicks.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }
        // onCreate expects the recycler view in the layout; the lines below use it without a null
        // check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up only once per instance.
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameProvider.getAppNameId(this);
        }
        // Set when a track-info fetch was pending at save time.
        boolean needsRefresh = false;
        // All restored values come from keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch item is restored for onPrepareDialog to run again when dialog 3 is
            // prepared.
            if (this.trackInfoItem != null) {
                needsRefresh = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service is bound.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack defaults to -1, which means no track.
        Intent autoPlayIntent = this.getIntent();
        if (autoPlayIntent != null) {
            this.autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            this.autoPlayPending = autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will bring the playlist.
        if (!Audio552390_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio552390_track_types, R.array.Audio552390_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 is passed when the info dialog was showing or a fetch was
                // pending; otherwise the fixed age of 86400000 is passed.
                this.loadPlaylist(!this.showingTrackInfo && !needsRefresh ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built here from the four resource arrays,
                // without the manager.
                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio552390/playlist_994601_532887_552390";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio552390_track_files, R.array.Audio552390_track_titles, R.array.Audio552390_track_descriptions, R.array.Audio552390_track_types);
                playlistExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                playlistExpander.playlistMode = this.loadShuffleMode();
                playlistExpander.repeatMode = this.loadRepeatMode();
                playlistExpander.activityClassName = this.getClass().getName();
                // The stored shuffle and repeat modes are applied when the playlist is built, so
                // the first adapter already shows them.
                this.playlist = playlistExpander.build();
                this.refreshAdapter();
            }
        } else {
            // Only a fresh start works out expandability again; a recreation keeps the value
            // restored above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio552390_track_types, R.array.Audio552390_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress gets the refresh animation, possibly through the
            // stored request.
            if (Audio552390_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change the music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is placed in contentAdLayout; onDelayedAdLoad loads it again.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Share is shown as an always-visible action when enabled; refresh is kept only for expandable
     * playlists, and a stored animation request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing disabled, the share item is removed from the inflated menu.
        if (this.shareOptionEnabled) {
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
        // refreshMenuItem is set only here; without the refresh action it stays null, and
        // startRefreshAnimation only stores its request.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies an animation asked for before the menu existed.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu for its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles stop, shuffle, repeat, go-to-current, share and refresh. Entries that set handled to
     * false are passed on to the base class too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Each case either sets handled or leaves it true, and the check after the switch decides
        // whether super runs.
        switch (item.getItemId()) {
            // Stop goes through a service intent, not a direct call; while unbound it does
            // nothing.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
                break;
            }
            // Shuffle entries apply the mode and still go to super, because handled is set false.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                // Returning super's answer lets the base class also see the shuffle choice.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat entries do nothing without a playlist and fall through to super.
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            // Always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Share text comes from the service's now-playing text and shareable uri when the
            // service is prepared, otherwise from this playlist's current item, and as a last
            // resort names the app.
            case R.id.share: {
                String title = "";
                // A prepared service wins even when it plays another screen's playlist.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, nowPlaying);
                    }
                    // The uri is appended only when the item reports a shareable uri; a space
                    // separates it from any text before it.
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.buildListeningText(this.playlist.getCurrentItem());
                }
                // Empty text is replaced by the app name in the listening_to format.
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, AppNameProvider.getAppName(this, this.appNameResId));
                }
                // ACTION_SEND with plain text, so any app that takes shared text can receive it.
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(sendIntent);
                break;
            }
            // Saving first lets refreshAdapter scroll back to the same row after the expanded list
            // arrives.
            case R.id.refresh: {
                // Saves list position, play state and current index before the playlist is
                // rebuilt.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio552390.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the player mode, binds the audio service if no bind is active or pending, registers
     * the three local receivers, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stored player mode is read again on every start.
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        // serviceBindRequested stops a second bind while the first connection is still pending;
        // onStop resets both flags after unbinding.
        if (!this.serviceBound && !this.serviceBindRequested) {
            // The flag is set before bindService, because the connection callback comes later.
            this.serviceBindRequested = true;
            // The START action with player type 0 is used for binding; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent audioIntent = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
            this.bindService(audioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track change and error, all on
        // the local broadcast manager, so only in-process senders reach them.
        if (this.audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.ERROR");
            statusIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Registration happens only when the field was null, so repeated starts register
                // each receiver once.
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, statusIntentFilter);
            }
        }
        // Ringtone result broadcasts from SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, statusIntentFilter);
            }
        }
        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, statusIntentFilter);
            }
        }
        // The controls are refreshed with whatever service state is known; onServiceConnected
        // refreshes them again after the bind.
        this.refreshPlayerControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Every pause saves list position and track, so a later onCreate can restore the row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // savePlaybackState does nothing while layoutManager is null.
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds the audio service, unregisters
     * all three receivers and drops cached control views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, so two writes to the JSON
        // file do not overlap.
        if (this.playlistExpandable && !Audio552390_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The task is cancelled with interruption and dropped.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A pending bind is also undone, since bindService was already called for it; both flags
        // are reset together.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Each receiver is unregistered and nulled, so onStart registers it afresh.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again in the next visible session.
        this.titleView = null;
        this.progressBar = null;
        // The animation is stopped because the menu item may not survive; its stored request is
        // cleared as well.
        this.stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        // The task is cancelled with interruption so its listener does not fire into a destroyed
        // activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        // The service reference is dropped; unbinding already happened in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After a stop, an expandable playlist is refreshed according to the manager's last status:
     * EXPANDED expands again, SAVED loads the file, other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Screens with a fixed playlist need no reload, so they skip the ad refresh too.
        if (this.playlistExpandable) {
            AdManager.refresh();
            // The status comes from the manager's own stored record.
            PlaylistStatus playlistStatus = Audio552390_PlaylistManager.readStatus(this);
            // After an expansion, the playlist is expanded again instead of loaded.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The same max age as the normal onCreate load.
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Called with colors taken from the toolbar; -1 for toolbarColor keeps the control bar
     * background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int highlightColor) {
        // The controls' background takes the toolbar color so the bar matches the toolbar.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // highlightColor -1 makes applyThemeColors fall back to the theme's primary color.
        this.applyThemeColors(highlightColor);
    }

    /**
     * Sets primaryColor from foregroundColor, or from the toolbar theme when it is -1, derives
     * secondaryColor from it, and tints every control.
     */
    private void applyThemeColors(int foregroundColor) {
        // When the toolbar theme attribute resolves to 0, primaryColor keeps its previous value.
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrap(this, themeResId));
            }
        } else {
            this.primaryColor = foregroundColor;
        }
        // secondaryColor equals primaryColor unless the toolbar theme supplies a derived color.
        this.secondaryColor = this.primaryColor;
        // The theme is resolved a second time for the secondary color, whichever branch set
        // primary.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrap(this, toolbarThemeResId), this.primaryColor);
        }
        // Play, pause, previous and next, the title and both times take the primary color.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView) this.findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(this.primaryColor);
        }
        TextView elapsedTimeText = (TextView) this.findViewById(R.id.time_current);
        if (elapsedTimeText != null) {
            elapsedTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the secondary color; updateShuffleIcon and updateRepeatIcon then
        // set them by mode.
        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationText = (TextView) this.findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(this.primaryColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from the write-settings screen opened in
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go straight to the base class.
        if (requestCode == 50) {
            // The grant is checked again instead of trusting resultCode.
            if (this.canWriteSettings()) {
                // With access granted, the flow goes on to the storage permission step using the
                // stored code and position.
                if (this.permissionRequestCode != -1 && this.pendingItemPosition != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.pendingItemPosition);
                }
            } else {
                // Without access, the pending request is dropped.
                this.permissionRequestCode = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 come from requestRingtonePermission and map to ringtone, notification and
     * alarm; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stored position, not the code, identifies the item; the code only picks the sound
        // kind.
        switch (requestCode) {
            case 1: {
                // An empty grantResults means the request was interrupted and is treated like a
                // denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                // startSetRingtoneService checks the position again, so a position that is no
                // longer valid shows an error toast.
                this.startSetRingtoneService(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.startSetRingtoneService(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.startSetRingtoneService(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Requests this screen did not make are passed on.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pair is cleared on every answer, granted or not.
        this.permissionRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the progress dialog that starts
     * the fetch. onPrepareDialog fills them on each showing.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the inflated info view with an OK button.
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a recreation does not reopen the
                // dialog.
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio552390.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio552390.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // An indeterminate progress dialog stays up while the metadata task runs.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next request builds it
                // fresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel after the task has already finished changes nothing.
                        if (Audio552390.this.infoTask != null) {
                            Audio552390.this.infoTask.cancel(true);
                            Audio552390.this.infoTask = null;
                            Audio552390.this.trackInfoItem = null;
                            Audio552390.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        // Other ids go to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2: fills each section from the trackInfo fields. Dialog 3: starts the fetch for
     * trackInfoItem, chosen by item kind, and the result always ends in showTrackInfo or the
     * TrackInfoListener opening dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Sections are filled only while showingTrackInfo is true and the view exists.
        if (id == 2) {
            // A prepared but closed dialog keeps its old texts.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream info and description each have a heading, a divider
                // line and a text; all three show when the text is non-empty and are all gone
                // otherwise.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // setTrackInfo empties artist, album and year, so live streams never show these
                // sections.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                // Album section, same rule as artist.
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                // Year section, same rule.
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                // Stream info section; only setTrackInfo with real metadata fills it.
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                // Description section; only this branch also restores the scroll offset.
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll view is looked up only when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the text height is
                            // known; calling scrollTo at once would fall short of the saved
                            // offset.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio552390.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 is shown only after trackInfoItem is set; if it is null, the dialog is
            // removed again below.
            final AudioItem item = this.trackInfoItem;
            // Recreation can bring back a pending item, and this branch then restarts its fetch.
            if (item != null) {
                // Live streams ask the stream for metadata; other items read tags from the file or
                // over HTTP.
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch gave null is not fetched again; its info shows
                    // straight away without the stream section.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // A null result records the uri, so the next request for this stream skips
                        // the fetch.
                        StreamMetadataFetcher.ResultListener streamInfoListener = new StreamMetadataFetcher.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                // Only null counts as a failure; a non-null result fills the
                                // stream section through setTrackInfo.
                                if (metadata == null) {
                                    Audio552390.this.lastBadHtml = item.uri;
                                }
                                // showTrackInfo clears the pending state and replaces dialog 3
                                // with dialog 2.
                                Audio552390.this.showTrackInfo(item, metadata);
                            }
                        };
                        // The task is kept in infoTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(streamInfoListener);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The empty instance gives the title-only info without the stream section.
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Non-stream items keep trackInfoItem set until the listener clears it.
                    this.trackInfoItem = item;
                    // Shared by the asset and HTTP tasks: it ends the fetch, removes the progress
                    // dialog and shows dialog 2 with the found tags, using the item's title when
                    // the tags have none.
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Audio552390.this.infoTask = null;
                            Audio552390.this.trackInfoItem = null;
                            Audio552390.this.removeDialog(3);
                            // A missing or empty tag title falls back to the item title.
                            Audio552390.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            // With null info, artist, album and year become empty and their
                            // sections hide.
                            Audio552390.this.trackInfoAlbum = info != null ? info.album : "";
                            Audio552390.this.trackInfoArtist = info != null ? info.artist : "";
                            Audio552390.this.trackInfoYear = info != null ? info.year : "";
                            Audio552390.this.trackInfoShoutcast = "";
                            Audio552390.this.trackInfoDescription = item.description;
                            Audio552390.this.trackInfoScrollY = 0;
                            Audio552390.this.showingTrackInfo = true;
                            Audio552390.this.showDialog(2);
                        }
                    };
                    // Bundled assets are read through an asset file descriptor; others are fetched
                    // by uri over HTTP.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(metadataListener);
                        this.infoTask = metadataTask;
                        try {
                            String uri = item.uri;
                            // A playlist folder of "music" and an item uri "a.mp3" open the asset
                            // "music/a.mp3"; an empty or null folder opens the uri as is.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing asset, and so does a
                            // compressed one, since AssetManager can only give descriptors for
                            // uncompressed assets.
                            metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            // A failed open still shows the dialog, with the item's own title and
                            // no tags.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            // Posted so the dialog swap runs after onPrepareDialog has returned.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio552390.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // The HTTP task reads tags from the item's uri in the background and
                        // reports to the same listener.
                        HttpInfoTask metadataTask = new HttpInfoTask(metadataListener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Nothing to fetch, so the progress dialog is removed after this preparation
                // finishes.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio552390.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items to match the stored modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem subMenuItem = subMenu.findItem(this.loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                // Stored mode, not the playlist field, so this matches the indicator icons.
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                // OFF and any unlisted mode check the repeat-off item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the playlist position and the group id picks the action, as added by
     * onCreateItemContextMenu and the adapter's menus. Group 6 opens track info, 1 to 3 set
     * sounds, 4 shares, and 11 to 19 play, download, cancel, pause, stop, rewind and delete cached
     * copies.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The id is not a resource id here but the row's position.
        int itemPosition = menuItem.getItemId();
        // Id -1 marks an item with no position, which goes to the base class.
        if (itemPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // A group id outside the handled values also goes to the base class.
        int groupId = menuItem.getGroupId();
        // Setting trackInfoItem before showDialog(3) lets onPrepareDialog start the fetch for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemPosition);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries go through the settings screen first when system settings cannot be
            // written, and otherwise straight to the storage permission step.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // Codes 1, 2 and 3 pick ringtone, notification and alarm in both permission
                    // steps.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemPosition);
                    } else {
                        this.requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemPosition);
                    } else {
                        this.requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemPosition);
                    } else {
                        this.requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                return true;
            }
            // Share text for the chosen row comes from buildListeningText, with the app-name text
            // as a fallback.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemPosition);
                        if (item != null) {
                            String title = this.buildListeningText(item);
                            // The listening_to format string is never empty, so this fallback
                            // applies only if that string resource is empty.
                            if (title.length() == 0) {
                                title = this.getString(R.string.listening_to, AppNameProvider.getAppName(this, this.appNameResId));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                        return true;
                    }
                }
                return true;
            }
            // Download and play: builds a PendingIntent that plays this row once the download
            // completes, then queues the download through the bound cache service or a DOWNLOAD
            // intent.
            case 11: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemPosition);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; with flags 0, an equal
                        // earlier PendingIntent would be returned with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        // The play intent names the track index, player type, playlist id and
                        // manager prefix, so the service can play the row even if this screen is
                        // gone.
                        Intent playSound = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.PLAY", null, this, AudioService.class);
                        playSound.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", itemPosition);
                        playSound.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playSound.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_ID", playlist.id);
                        }
                        playSound.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_MANAGER_PREFIX", Audio552390_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playSound.putExtra("ma.omaisa.aghani.Nightcorn.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service ask the manager to load the
                        // saved playlist file.
                        Intent loadIntent = Audio552390_PlaylistManager.createLoadIntent(this, "Audio552390_playlist.json");
                        // It takes its own fresh request code, so it is not matched with the play
                        // intent.
                        playSound.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // getService can return null, which shows an error toast and stops here.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playSound, 0);
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound service takes the request directly, with the play
                        // PendingIntent passed in.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri, false, true, pending);
                        } else {
                            // Unbound, the cache service is started with the uri, AUTOPLAY true
                            // and the play PendingIntent in the intent.
                            Intent downloadIntent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT", pending);
                            this.startService(downloadIntent);
                        }
                        Audio552390.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download only, with no play afterwards.
            case 12: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemPosition);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Cacheable non-stream items only, the same rule as group 11.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemPosition);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: {
                this.playTrackAt(itemPosition);
                Audio552390.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause acts only when the service is on this playlist and the row is its current
            // track; otherwise it does nothing.
            case 16: {
                // Both conditions are needed, since the pause intent acts on whatever the service
                // is playing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                    return true;
                }
                return true;
            }
            // Stop has the same guard as pause.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                    return true;
                }
                return true;
            }
            // Rewinds the row: the current track on the service also seeks to 0, and the cache
            // service's saved progress for the row is set to 0 when it is bound.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    // Only the service's current track is seeked; other rows just lose their saved
                    // progress.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemPosition), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemPosition), 0);
                        refresh = true;
                    }
                    // The list is redrawn only when something changed.
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the row's cached copy through the bound service, or with a DELETE intent
            // while unbound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemPosition);
                    if (item != null) {
                        // The bound service takes the call directly; otherwise the intent starts
                        // it.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Handles the control bar: play, pause, stop, previous, next and the shuffle and repeat
     * indicators.
     */
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play needs a bound service; without one the click does nothing.
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // Play always hands over this screen's playlist, taking the service off any other
                // screen's list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The current index is sent, or 0 without a playlist.
                audioIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                this.startService(audioIntent);
                Audio552390.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        }
        // Pause and stop send intents to whatever the service is playing.
        if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(audioIntent);
                return;
            }
        }
        if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(audioIntent);
                return;
            }
        }
        // Previous and next go to the service only when it plays this playlist; otherwise they
        // move this playlist's own index and redraw the list.
        if (viewId == R.id.prev) {
            // isPlayingThisPlaylist also ensures the service is non-null for the intent below.
            if (this.isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(audioIntent);
                return;
            }
            // Without a playlist, a long toast shows instead.
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Next mirrors previous, with MANUAL as the advance reason for the local move.
        if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(audioIntent);
                return;
            }
            if (this.playlist != null) {
                // A manual move is passed as MANUAL, which the playlist can handle differently
                // from an automatic advance.
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and toasts the result.
        if (viewId == R.id.indicator_shuffle) {
            // The stored mode decides, so the toggle agrees with the icon.
            if (this.loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
        if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            // A stored mode outside these three does nothing.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as its item id,
     * which onContextItemSelected reads back, and the group id picks the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Without a playlist or with an out-of-range row, no entries are added.
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(itemPosition)) {
            return;
        }
        AudioItem item = this.playlist.getItem(itemPosition);
        // Track info is offered only when the row has an item; otherwise a generic header is
        // shown.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info.
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in startSetRingtoneService.
        if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (itemPosition < 0) {
            return;
        }
        this.playTrackAt(itemPosition);
        Audio552390.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Applies playback broadcasts to the control bar, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped, and so is everything while
            // unbound.
            if (!Audio552390.this.isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED maps each state to the buttons, progress and blink, and redraws the
            // list in every case.
            if ("ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter;
                String stateStr = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.STATE");
                intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing already shows the pause button and the now-playing text, with
                    // progress at zero.
                    case Preparing: {
                        if (Audio552390.this.audioService != null) {
                            Audio552390.this.setTitleText(Audio552390.this.audioService.getNowPlayingText());
                        }
                        Audio552390.this.updatePlayPauseButtons(true);
                        Audio552390.this.stopTimeBlink();
                        if (Audio552390.this.progressBar != null) {
                            Audio552390.this.progressBar.setProgress(0);
                        }
                        Audio552390.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing runs a full refresh, which also starts progressUpdater.
                    case Playing: {
                        Audio552390.this.refreshPlayerControls();
                        Audio552390.this.updatePlayPauseButtons(true);
                        Audio552390.this.stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the blink.
                    case Paused: {
                        Audio552390.this.updatePlayPauseButtons(false);
                        Audio552390.this.startTimeBlink();
                        break;
                    }
                    // Stopped resets progress and blanks the title, unless the title already shows
                    // no_track.
                    case Stopped: {
                        Audio552390.this.resetProgress();
                        Audio552390.this.updatePlayPauseButtons(false);
                        Audio552390.this.stopTimeBlink();
                        // An existing no_track title is kept.
                        if (Audio552390.this.statusText != null && !Audio552390.this.statusText.equals(Audio552390.this.getString(R.string.no_track))) {
                            Audio552390.this.setTitleText("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows show play state, so the list is redrawn after every state change.
                adapter = Audio552390.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the seek bar and elapsed time to the reported position,
            // defaulting to 0.
            if ("ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio552390.this.progressBar != null) {
                    int seekPosition = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.SEEK_POSITION", 0);
                    Audio552390.this.progressBar.setProgress(seekPosition);
                    Audio552390.this.setCurrentTimeText(Audio552390.formatTime(seekPosition));
                }
                return;
            }
            // NOW_PLAYING_TEXT_CHANGED shows the new text; an empty text becomes no_track, and a
            // stopped service blanks the title unless it already shows no_track.
            if ("ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is shown as no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio552390.this.getString(R.string.no_track);
                } else if (Audio552390.this.audioService != null && Audio552390.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio552390.this.statusText != null && !Audio552390.this.statusText.equals(Audio552390.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio552390.this.setTitleText(nowPlayingText);
                return;
            }
            // A TRACK_CHANGED broadcast changes nothing here; only ERROR with a non-null message
            // replaces the title.
            if (!"ma.omaisa.aghani.Nightcorn.broadcast.TRACK_CHANGED".equals(action)
                    && "ma.omaisa.aghani.Nightcorn.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio552390.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with playback, and
     * reports whether any record changed; onPostExecute redraws the list when it did.
     */
    final class CacheSyncTask
    extends AsyncTask {
        CacheSyncTask() {
        }

        /**
         * The loops check isCancelled on each step, so the cancel in onStop ends the pass early.
         */
        protected final Object doInBackground(Object[] params) {
            String uri;
            boolean changed = false;
            // Without a playlist or a bound cache service, the pass does nothing and reports no
            // change.
            if (Audio552390.this.playlist != null && Audio552390.this.audioCacheService != null) {
                // A cached file counts as present only when NetworkPolicy.isWifiConnected() is
                // true and the file exists.
                boolean downloadsEnabled = NetworkPolicy.isWifiConnected();
                boolean autoDownloadsEnabled = NetworkPolicy.isDownloadAllowed();
                // With a service, playback states are reconciled too; without one, only the files
                // are checked.
                if (Audio552390.this.audioService != null) {
                    boolean samePlaylist = Audio552390.this.playlist.isSameAs(Audio552390.this.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row counts as current.
                    AudioItem currentItem = samePlaylist ? Audio552390.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Audio552390.this.playlist.size();
                    // The size is read once; the loop walks every row.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = Audio552390.this.playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // Rows unknown to the cache service only get the playback marking
                            // below.
                            if (Audio552390.this.audioCacheService.isKnown(uri)) {
                                CacheItem cached = Audio552390.this.audioCacheService.getCacheItem(uri);
                                // A record flagged cached whose file is missing has the flag
                                // cleared.
                                if (cached.cached) {
                                    // The flag is cleared when downloads are off or the file is
                                    // missing.
                                    if (!(downloadsEnabled && Audio552390.this.isCachedFilePresent(cached.fileName))) {
                                        Audio552390.this.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (downloadsEnabled && Audio552390.this.isCachedFilePresent(cached.fileName)) {
                                        Audio552390.this.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        Audio552390.this.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read before any update is used, so a record changed
                                // above is judged by its old state.
                                CacheItem.CacheItemState cachedState = cached.state;
                                // QUEUED rows are requested again when auto downloads are allowed,
                                // for cacheable non-stream items only.
                                if (autoDownloadsEnabled && cachedState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        Audio552390.this.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cachedState == CacheItem.CacheItemState.PLAYING || cachedState == CacheItem.CacheItemState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    Audio552390.this.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves it as it was.
                            if (samePlaylist && isCurrent) {
                                if (Audio552390.this.audioService.isPlaying()) {
                                    if (Audio552390.this.audioService.isStreaming()) {
                                        Audio552390.this.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        Audio552390.this.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (Audio552390.this.audioService.isPaused()) {
                                    Audio552390.this.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and DOWNLOADED state are checked
                    // against the files.
                    int count = Audio552390.this.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = Audio552390.this.playlist.getItem(index);
                        if (item == null) continue;
                        uri = item.uri;
                        if (!Audio552390.this.audioCacheService.isKnown(uri)) continue;
                        CacheItem cached = Audio552390.this.audioCacheService.getCacheItem(uri);
                        // Rows whose file is present with downloads on are left alone, and changed
                        // stays as it was.
                        if (cached.cached) {
                            if (downloadsEnabled && Audio552390.this.isCachedFilePresent(cached.fileName)) {
                                continue;
                            }
                            Audio552390.this.audioCacheService.setItemFlag(uri, false);
                        } else {
                            // Records neither cached nor DOWNLOADED need nothing.
                            if (cached.state != CacheItem.CacheItemState.DOWNLOADED) continue;
                            if (downloadsEnabled && Audio552390.this.isCachedFilePresent(cached.fileName)) {
                                Audio552390.this.audioCacheService.setItemFlag(uri, true);
                            } else {
                                Audio552390.this.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when not cancelled and something changed.
         */
        protected final void onPostExecute(Object result) {
            // The recycler view is checked because the activity may have been torn down.
            if (!this.isCancelled() && ((Boolean)result).booleanValue() && Audio552390.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio552390.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: takes a loaded or expanded playlist, falls back to expanding
     * when loading fails, and stops the refresh animation on expansion or an expansion error.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED swaps in the manager's playlist, applies the stored modes, syncs the
            // service, rebuilds the list, saves, and refreshes controls.
            if ("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before the swap below.
                boolean updateServicePlaylist = true;
                // && binds tighter than ||: no service means no update; a service holding a
                // playlist that is not isSameAs the old one also means no update; a service with
                // no playlist is updated.
                if (Audio552390.this.audioService == null
                        || Audio552390.this.audioService.getPlaylist() != null && !Audio552390.this.audioService.getPlaylist().isSameAs(Audio552390.this.playlist)) {
                    updateServicePlaylist = false;
                }
                // Modes are read before the swap so the stored values, not the loaded file's, take
                // effect.
                Playlist.RepeatMode repeatMode = Audio552390.this.loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio552390.this.loadShuffleMode();
                // The manager hands over its result through the same static that savePlaylist and
                // expandPlaylist set.
                Playlist loadedPlaylist = Audio552390_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A null result leaves the old playlist in place.
                    Audio552390.this.playlist = loadedPlaylist;
                    Audio552390.this.playlist.repeatMode = repeatMode;
                    Audio552390.this.playlist.playlistMode = shuffleMode;
                    // The sync runs before setPlaylist below, so the carried-over index is in
                    // place when the service takes the playlist.
                    Audio552390.this.syncServicePlaylist(Audio552390.this.playlist);
                    Audio552390.this.refreshAdapter();
                    Audio552390.this.updateModeIcons();
                    // The loaded playlist is written back, so the file keeps the stored modes.
                    Audio552390.this.savePlaylist();
                    // Handed over again only when the service held this screen's playlist or none.
                    if (updateServicePlaylist) {
                        Audio552390.this.audioService.setPlaylist(Audio552390.this.playlist);
                        Audio552390.this.audioService.startPosition = 0;
                    }
                    // Controls are refreshed after the swap, and a paused service gets the blink.
                    Audio552390.this.refreshPlayerControls();
                    if (Audio552390.this.audioService != null && Audio552390.this.isPlayingThisPlaylist()
                            && Audio552390.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio552390.this.startTimeBlink();
                    }
                }
                return;
            }
            // A failed load falls back to expanding from the resource arrays.
            if ("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio552390.this.expandPlaylist();
                return;
            }
            // PLAYLIST_EXPANDED takes the new playlist as a load does, but without saving here or
            // refreshing controls, and always stops the animation.
            if ("ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = true;
                if (Audio552390.this.audioService == null
                        || Audio552390.this.audioService.getPlaylist() != null && !Audio552390.this.audioService.getPlaylist().isSameAs(Audio552390.this.playlist)) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio552390.this.loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio552390.this.loadShuffleMode();
                // expandPlaylist set the shell earlier; the manager replaces it with the expanded
                // result.
                Playlist loadedPlaylist = Audio552390_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio552390.this.playlist = loadedPlaylist;
                    Audio552390.this.playlist.repeatMode = repeatMode;
                    Audio552390.this.playlist.playlistMode = shuffleMode;
                    Audio552390.this.syncServicePlaylist(Audio552390.this.playlist);
                    Audio552390.this.refreshAdapter();
                    Audio552390.this.updateModeIcons();
                    if (updateServicePlaylist) {
                        Audio552390.this.audioService.setPlaylist(Audio552390.this.playlist);
                        Audio552390.this.audioService.startPosition = 0;
                    }
                }
                // Stopped even when no playlist came back.
                Audio552390.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs nothing; only ERROR reads the status extra.
            if (!"ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ma.omaisa.aghani.Nightcorn.Audio552390.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error stops the animation, since only expansion starts
                        // it.
                        case ERROR_EXPANDING:
                            Audio552390.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
