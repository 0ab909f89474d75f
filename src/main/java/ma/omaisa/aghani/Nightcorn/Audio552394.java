/*
 * Shows the tracks of one playlist in a RecyclerView and drives an AudioService that plays them,
 * with a seek bar and play, pause, previous, next, shuffle and repeat controls. onCreate builds
 * the views and gets a playlist in one of two ways: it builds it directly from resource arrays, or
 * it asks Audio552394_PlaylistManager to load or expand one, and that answer comes back as a local
 * broadcast handled by PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the service state is
 * mirrored only between those calls. Shuffle and repeat choices are kept in shared preferences and
 * copied onto both the activity's playlist and the service's. Row context menus set a track as a
 * ringtone, notification or alarm sound after a settings and storage permission chain; they can
 * also share a track, manage its cache entry or open a track info dialog.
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

import ma.omaisa.aghani.Nightcorn.Playlist.PlaylistMode;

/**
 * Acts as the adapter's click and context-menu listener and as the click listener of the control
 * buttons, so every row position and button id arrives in one of the callbacks below.
 */
public class Audio552394 extends AndromoActivity implements AudioListAdapter.ItemClickListener, View.OnClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle, kept even before the title view is found and saved in
     * instance state. Several places compare it with the no_track string to decide whether the
     * service's now-playing text may replace it.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate resolves it through AppNameProvider. The share actions use it to
     * build a fallback text naming the app.
     */
    int appNameId = -1;
    /**
     * Refresh item of the options menu, or null while the menu is not built or the refresh item
     * was removed. startRefreshAnimation needs it to attach the progress view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before refreshItem existed.
     * onCreateOptionsMenu replays it once the item is found, and it survives recreation through
     * instance state.
     */
    private boolean progressWanted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only on the path where
     * the playlist is expandable, or restored from saved state.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that Audio552394_PlaylistManager must load
     * or expand. onRestart and onStop act on the manager only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When the service connects or the list refreshes with no autoPlayTrack, this flag makes track
     * 0 play. It is cleared in both places after one attempt.
     */
    private boolean refreshPending;
    /**
     * -1 means no request is pending. The code and the position are always set and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position for the pending request; -1 together with the request code means nothing is
     * pending.
     */
    private int pendingPosition = -1;
    /**
     * Found lazily by setTrackTitle and set back to null by playTrackAt and onStop, so the next
     * lookup reads the current layout.
     */
    private TextView trackTitleView;
    /**
     * Reassigned by each refreshPlayerUi call and cleared in onStop. The progressUpdater checks it
     * before touching it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. The blink timer and stopBlinking do nothing until it has
     * been found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast reused by showToast, so a quick run of shuffle or repeat taps replaces the message
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting colour of the player controls until applyToolbarTheme replaces it with a theme or
     * swatch colour.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Colour used for the shuffle and repeat icons when their mode is off. applyToolbarTheme
     * derives it from the toolbar theme.
     */
    private int tintColor = 0xdfffffff;
    /**
     * The list the activity shows. Once the service connects and isSameAs matches, it may be
     * replaced by the service's own instance, so both sides then share the same index and modes.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * stop a second registration.
     */
    private Audio552394.AudioServiceReceiver audioServiceReceiver;
    private Audio552394.SetRingtoneReceiver ringtoneReceiver;
    private Audio552394.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds. playTrackAt
     * binds again when it is false.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not issue a
     * second bind while the first is still pending.
     */
    private boolean audioBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Gate the entries that onCreateItemContextMenu adds and the matching cases of
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blinking time label; each blink tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     * Dialog work from the background callbacks is routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop. The background pass checks isCancelled between rows.
     */
    private Audio552394.CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Row to start playing, read from the AutoPlayTrack intent extra; -1 means none. It is
     * consumed once, either in onServiceConnected or in refreshList, whichever reaches it first
     * with a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its fields and scroll view.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be shown. The dialog's OK and cancel listeners reset it, and the
     * value survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Ticks while the service is paused on this playlist. Each tick shows or hides the
     * current-time label and flips blinkVisible. For example, starting from false, the first tick
     * hides the label and the second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily, so ticks before the first setCurrentTime call do
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection for the audio service. On connect it stores the service, repaints the controls,
     * then reconciles the two playlists and handles any queued autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself. The
            // result can therefore be null, which is why the checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // The controls are repainted before the playlists are reconciled, so they first
            // reflect whatever the service was already playing.
            refreshPlayerUi();

            // While the service is paused on this playlist, the time label blinks.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciliation: an empty or missing service playlist is replaced by this activity's
            // list. If the service already holds a list that isSameAs accepts, the activity and
            // the adapter adopt the service's instance instead, so that index and state changes
            // made by the service show in the rows.
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();

                if (srvPlaylist == null || srvPlaylist.size() == 0) {
                    // startPosition 0 and autoResume false are reset every time the playlist is
                    // handed over, here and in the other hand-over paths.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(srvPlaylist)) {
                        playlist = srvPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                }
                // A pending autoPlayTrack takes precedence over refreshPending. Both are cleared
                // so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The icons are drawn from the stored preferences, not from the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it switches the service to the shared cache
     * file and merges in this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Must precede loadAndMerge so that the merge goes into the file just switched to.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio552394_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the AudioCacheApi handle along with the bound flag.
            binding = null;
        }
    };

    private AudioCacheApi binding;
    /**
     * Moves the seek bar and time label once per second. It schedules itself again only while the
     * service reports playing, so a pause or stop ends the loop on its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is available; the label then shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the callback runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Step two of the ringtone chain, reached once WRITE_SETTINGS is allowed. It stores the
     * request, then either asks for storage permission (with a rationale dialog when the platform
     * says one should be shown) or, if the permission is already granted, applies the sound type
     * at once. Codes 1, 2 and 3 are the context-menu group ids for ringtone, notification and
     * alarm.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int whichButton) {
                        switch(whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode rather than the argument, because the
                                // dialog listener runs later. Both hold the same value unless
                                // another request was stored in between.
                                ActivityCompat.requestPermissions(Audio552394.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the request finishes here and is cleared, so
            // onRequestPermissionsResult is not involved.
            switch(requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio552394_PlaylistManager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.action.LOAD", null, this, Audio552394_PlaylistManager.class);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552394_playlist.json");
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * One listener serves both buttons; callers tell them apart by the whichButton value. A
     * back-press cancel goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The trackInfo fields hold the text of dialog 2, so the dialog can be rebuilt after
     * recreation from instance state. showTrackInfoDialog fills them and onPrepareDialog reads
     * them.
     */
    private static boolean enabled = true;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Item whose details dialog 3 is fetching. It is saved in instance state, and if present at
     * recreation, onCreate loads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3. The progress dialog's cancel
     * listener and onDestroy cancel it.
     */
    LoadTask pendingTask;
    /**
     * Stored in instance state and compared with a stream uri before metadata is fetched for that
     * stream.
     */
    volatile String lastFailedStreamUri;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds share text from an item's fields: the title, then the non-empty ones of artist, album
     * and year in parentheses, then the uri when hasShareableUri holds. Everything is wrapped in
     * the listening_to string. For example, title Song with only album Live gives Song (Live). An
     * item with no title falls back to its uri, and a null item gives an empty label that is still
     * wrapped.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Commas appear only between fields that are present, because each optional
                    // field is tested in the order artist, album, year.
                    trackLabel = title + " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                } else {
                    trackLabel = title;
                }

                // The uri is appended only on the titled branch; the untitled branch already uses
                // the uri as the whole label.
                if (item.hasShareableUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{trackLabel});
    }

    /**
     * Called by the fetch callbacks when details are ready, possibly off the UI thread. The work
     * is posted to the handler, where it removes the progress dialog 3, fills the trackInfo fields
     * and shows dialog 2.
     */
    void showTrackInfoDialog(AudioItem item, StreamMetadata metadata) {
        // Clearing these first means that cancelling dialog 3 no longer has a task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String description = "";
                    String shoutcast;
                    // StreamMetadata.empty() is compared by reference, so only that exact empty
                    // instance selects the plain branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, and then the stream's current song.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // One line each for online status, current and unique listeners, peak, max
                        // and bitrate, joined with the platform line separator.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + separator + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + separator + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = description;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedStream(item.uri);
                }
            });
        }

    }

    /**
     * The pause button is shown only when isPlaying is passed in and the service holds this
     * playlist; in every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * False for a null uri and for the uri stored in lastFailedStreamUri.
     */
    private boolean differsFromLastFailedStream(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL resets
     * the drawable and uses the tint colour. Any other mode does the same as SEQUENTIAL but
     * returns early.
     */
    private void updateShuffleIcon(final PlaylistMode mode) {
        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            final int colorFilter;
            switch (mode) {
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = tintColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to both playlists, redraws the icon, stores the mode name under
     * PLAYLIST_MODE, and shows the toast when one is given. Choosing SHUFFLE reshuffles each time,
     * even when the mode was already SHUFFLE.
     */
    private void setShuffleMode(PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist srvPlaylist = null;
        if (audioService != null) {
            srvPlaylist = audioService.getPlaylist();
        }
        if (srvPlaylist != null) {
            srvPlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                // The service list is shuffled unless isIdentical matches it to the activity's
                // list, which was shuffled just above. When the activity has no playlist, the
                // service list is always shuffled.
                if (playlist != null ? !srvPlaylist.isIdentical(playlist) : true) {
                    srvPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode reads
                // it again.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; the other modes use the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS end with the accent colour filter, OFF and any other value with the
     * tint colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatIcon = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIcon != null) {
            final int colorFilter;
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = tintColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // This filter is applied last, so it is the one left on the icon for the three named
            // modes.
            repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Unlike shuffle, repeat is set on the service itself rather than on its playlist, then on the
     * activity's list. The name is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * False without a bound cache service or with an empty path; otherwise it checks the file at
     * the path the cache service maps the name to.
     */
    private static boolean isCachedFileExisting(Audio552394 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0 && (new File(activity.cacheService.getCachePath(path))).exists();
    }

    /**
     * Step one of the ringtone chain on devices where writing system settings needs user approval.
     * OK opens the system screen for this package with request code 50, and onActivityResult
     * resumes the chain from there. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int whichButton) {
                switch(whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:ma.omaisa.aghani.Nightcorn"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Empty or null messages show nothing. The single Toast is created on first use and then only
     * its text changes.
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

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the recovery block is skipped and the new list is handed over
        // as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                Playlist.prepareSync();
                // The current track is recovered only when the service's list is not the very list
                // the activity holds. If the service holds an unrelated playlist (isSameAs
                // false), the method returns without handing the new list over, so that playback
                // is left alone.
                if (!srvPlaylist.matches(playlist)) {
                    if (!srvPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or points at another item than the one the
                    // service is playing, the playing item is looked up in the new list by item
                    // first and then by uri. If neither finds it, the index stays -1, and
                    // isValidIndex then leaves the new list's own index in place.
                    int newIndex = srvPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(srvPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Passing -1 means the accent colour is read from the toolbar theme; any other value is used
     * as given. The tint colour starts equal to the accent and is replaced by the theme's
     * secondary colour when a toolbar theme exists. The transport buttons and time labels get the
     * accent, and shuffle and repeat get the tint.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                // If the theme attribute resolves to 0, accentColor keeps its previous value.
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrap(this, id));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        tintColor = this.accentColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0){
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrap(this, id), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuf = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuf != null) {
            shuf.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView rep = (ImageView) findViewById(R.id.indicator_repeat);
        if (rep != null) {
            rep.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552394_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static ParentChecker with the "material" key whether the parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist and the row exist,
     * that the track is not a live stream and, for the ringtone type, that the device has
     * telephony. It then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each failed check ends in a long toast.
     */
    private void setRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (!isLiveStream) {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are
                        // allowed on any device.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // getTypeLabel names the sound type in the message and throws for any type
                        // other than the three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(type)}), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(type)}), Toast.LENGTH_LONG).show();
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
     * Moves the list's current index to the row and takes the item from the adapter. If both the
     * item and the service exist, it hands the playlist over and sends the play action with the
     * row index. Without an adapter item or a service nothing is started, although the index has
     * already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached view makes refreshPlayerUi treat the title as missing, so it
            // takes the new track's now-playing text from the service.
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                // Binding with the same intent also covers the case where the service was started
                // before this activity had bound it.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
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

    /**
     * Lower-cases the type name and appends _event, giving audio_event. Callers discard the
     * result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other type throws
     * IllegalArgumentException, which callers do not catch.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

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
     * Inflates the list menu, keeps or removes Share and Refresh according to the flags, then
     * passes the menu to the base class overload with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps Share in the toolbar rather than the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When the refresh item is kept, an animation requested before the menu existed is started
        // now; startRefreshAnimation then clears progressWanted.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items are handled here or passed on to the base class. The two shuffle cases change the mode
     * but leave handled false, so the base class still sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch(itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                handled = true;
                // The scroll position and state are saved before the expansion, which later
                // replaces the list and calls refreshList to scroll back.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);

                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // The service's now-playing text is used when the player is prepared, otherwise the
            // list's current item formatted by formatTrackLabel. If both give nothing, the text
            // names the app. The result goes out as a plain-text ACTION_SEND intent.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track placeholder counts as empty, so the
                    // placeholder is never shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    } else {
                        text = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = formatTrackLabel(audioItem);
                }

                if (text.length() == 0) {
                    String name = AppNameProvider.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, new Object[]{name});
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                PlaylistMode mode = PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                PlaylistMode mode = PlaylistMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.stop:
            {
                // The stop action is sent only while the service reference exists, but the item
                // counts as handled either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Codes 1 to 3 finish the ringtone chain with the row stored in pendingPosition. Other codes
     * go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults means the request
                // was interrupted, and nothing is set. The pending request is cleared in every
                // case, so a denied permission needs a new menu action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from pendingPosition because the platform returns only the
                    // request code.
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the listIndex saved by savePlaybackState, default 0, and runs any queued autoplay.
     */
    private void refreshList() {
        if (!(recyclerView == null)) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times, once for each role: context, click listener
                // and context-menu listener.
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio552394));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            boolean serviceHoldsPlaylist;

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    serviceHoldsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is loading, or
                    // when it is paused on a different playlist. Here serviceHoldsPlaylist means "the service
                    // holds this playlist". The flags below are cleared whether or not playback
                    // starts, so the request is tried only once.
                    if (audioService.isStopped() || audioService.isPaused() && !serviceHoldsPlaylist) {
                        // A queued autoPlayTrack wins over refreshPending, as in
                        // onServiceConnected.
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    serviceHoldsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !serviceHoldsPlaylist) {
                        playTrackAt(0);
                    }

                    refreshPending = false;
                }
            }

        }
    }

    /**
     * Named preferences file shared by every activity that uses this name. It holds the shuffle
     * and repeat modes, while getPreferences holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("ma.omaisa.aghani.Nightcorn.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, with OFF as default. Enum.valueOf either returns a constant or
     * throws IllegalArgumentException for an unknown name, so the fallbacks below run only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), the playlist's player
     * state and its current index in the activity's own preferences. It does nothing before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both objects exist and isSameAs matches the service's playlist to this one.
     * The control callbacks use this to decide whether to send actions to the service or only move
     * the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23, and older versions need no runtime approval for
     * writing settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Counts as having telephony when the TelephonyManager is unavailable, and otherwise when
        // the phone type is not PHONE_TYPE_NONE.
        return !(tm != null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, only progressWanted is set, and onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    /**
     * Removes the progress view and drops any animation still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWanted = false;
    }

    /**
     * Builds an empty base playlist with the stored modes and hands it to the manager through its
     * static setLastPlaylist. It then sends EXPAND with the ids of the four track resource arrays
     * and asks for the result to be saved to the JSON file. The reply is PLAYLIST_EXPANDED, or
     * ERROR with ERROR_EXPANDING, and both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio552394_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio552394/playlist_994601_532887_552394";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio552394_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552394_track_files);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552394_track_titles);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552394_track_descriptions);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552394_track_types);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552394_playlist.json");
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service holds this playlist. In every other
            // state they are reset to the "no track" placeholder and the time label stops blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Seeking is enabled even before the player is prepared, but the maximum and
                // progress are set only once it is.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when none is shown or the
                    // no_track placeholder is showing, so a text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String timeStamp;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeStamp = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }

                    setCurrentTime(timeStamp);
                    // getDuration is read a second time for the label; -1 there shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeStamp = TimeFormatter.format(duration);
                    } else {
                        timeStamp = "0:00";
                    }

                    setTotalTime(timeStamp);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop while audio is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only when it plays this playlist. The time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are repainted so that none of them keeps a playing marker from another
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static setLastPlaylist before the SAVE
     * intent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.action.SAVE", null, this, Audio552394_PlaylistManager.class);
        intent.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", "Audio552394_playlist.json");
        Audio552394_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * This ends the paused-state blink and shows the time label again, so it
     * cannot be left hidden. Nothing happens until the label has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The adapter reports clicks here; negative positions, used when a row has no valid position,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position;
     * onContextItemSelected reads both back. Track info is offered only when the row has an item,
     * and Ringtone only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
    }

    /**
     * Code 50 is the return from the system write-settings screen. If writing is now allowed, the
     * stored request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    this.ensureStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Previous and next go to the service only when it
     * plays this playlist; otherwise they just move the local list's index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service and starts at the list's
                    // current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);

                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // currentlySequential is true when the stored mode is SEQUENTIAL, so the tap
                // switches to SHUFFLE. Any other stored mode switches to SEQUENTIAL.
                boolean currentlySequential = getShuffleMode() == PlaylistMode.SEQUENTIAL;
                if (currentlySequential) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a toast
                // names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * An item id of -1 belongs to no row, so the item goes to the base class. Otherwise the group
     * id picks the action for the row in the item id, and every group named here returns true even
     * when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings approval the chain starts at
                        // requestWriteSettingsPermission; with it, the chain goes straight to
                        // ensureStoragePermission. Groups 2 and 3 follow the same pattern.
                        if (this.canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = this.formatTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    String appName = AppNameProvider.getAppName(this, appNameId);
                                    text = getString(R.string.listening_to, new Object[]{appName});
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep this PendingIntent and the load one below
                            // distinct from PendingIntents created earlier with matching intents,
                            // so neither replaces another.
                            int code = RequestCodes.next();
                            Playlist rootPlaylist = playlist;
                            Intent startIntent;
                            PendingIntent startPendingIntent;
                            String title = audioItem.title;
                            startIntent = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TRACK_INDEX", position);
                            startIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                            if (rootPlaylist != null) {
                                startIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_ID", rootPlaylist.id);
                            }
                            startIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_MANAGER_PREFIX", Audio552394_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio552394_PlaylistManager.createLoadIntent(this, "Audio552394_playlist.json");
                            // A PendingIntent for loading the saved playlist travels inside the
                            // play intent as an extra.
                            startIntent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            startPendingIntent = PendingIntent.getService(this, code, startIntent, 0);
                            if (startPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent starts the service with the same uri and
                            // autoplay request.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, startPendingIntent);
                            } else {
                                Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", true);
                                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT", startPendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 act only when the service plays this playlist and the row
                    // is its current track.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean refresh = false;
                        // Restarting the current track also seeks the player to 0. For any other
                        // row only the stored cache progress is reset, and only when the cache
                        // service is bound.
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            refresh = true;

                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // fetch for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Sets up the control stub and buttons, the RecyclerView and the app name, then restores the
     * saved dialog and refresh state. After that it obtains a playlist: it builds one from
     * resources, asks the manager to load one, or, when the manager is already expanding, waits
     * for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552394_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated layout, so the music_controls id still
            // finds the control bar in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton shuf = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuf != null) {
            shuf.setOnClickListener(this);
        }
        ImageButton rep = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (rep != null) {
            rep.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is used without a null check, so the layout must contain the recycler
        // id.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameProvider.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. This is read on every creation, including recreation with the
            // same intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is not already expanding, expandable playlists are loaded from the
        // saved JSON and others are built from the resource arrays at once.
        if (!Audio552394_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552394_track_types, R.array.Audio552394_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A maximum age of 0 is used while the details dialog was open or its fetch was
                // pending; otherwise the age is 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio552394/playlist_994601_532887_552394";
                Playlist.PlaylistExpander playlistExpander = expander.fromResources(this, R.array.Audio552394_track_files, R.array.Audio552394_track_titles, R.array.Audio552394_track_descriptions, R.array.Audio552394_track_types );
                playlistExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                playlistExpander.playlistMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = this.getClass().getName();
                playlist = playlistExpander.build();
                // The resource-built list needs no broadcast, so refreshList runs right away; any
                // autoplay waits until the service is bound.
                refreshList();
            }
        } else {
            // During an expansion, a fresh start derives the flags again, while a recreated
            // activity keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio552394_track_types, R.array.Audio552394_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio552394_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is stored in displayRotation.
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);

    }

    private int displayRotation = -1;

    /**
     * Id 2 is the details dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is an
     * indeterminate progress dialog; cancelling it cancels the running fetch and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Without a pending task, a cancel only dismisses the dialog and does not
                        // remove it, so it is not rebuilt.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so that its callback does not post a dialog for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu entry that matches the stored shuffle mode and the one that matches the
     * stored repeat mode, falling back to the repeat-off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                boolean isShuffleModeOff = getShuffleMode() == PlaylistMode.SEQUENTIAL;
                final int menuId = isShuffleModeOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For dialog 2, each section (artist, album, year, stream details, description) shows its
     * heading, divider and text only when its field is non-empty. For dialog 3, it starts the
     * fetch that suits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; otherwise the saved offset could exceed the current height.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Asset items read metadata from the APK's assets, other non-live items through
            // HttpInfoTask, and live streams through MetadataFetchTask; each callback ends in
            // showTrackInfoDialog.
            AudioItem item = this.pendingItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    // A live stream fetches metadata only when its uri differs from lastFailedStreamUri.
                    // Otherwise the dialog opens without metadata.
                    if (differsFromLastFailedStream(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio552394_StreamInfoCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio552394_TrackInfoCallback listener = new Audio552394_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // The asset path gets the playlist folder in front when one is set.
                            // For example, folder music and uri a.mp3 give music/a.mp3.
                            path = path != null && !"".equals(path) ? path + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing asset clears the pending fetch and posts a runnable for
                            // the item, so the progress dialog does not stay open.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio552394_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, Audio552394_TrackInfoErrorRunnable is posted instead of a fetch.
                handler.post(new Audio552394_TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the pending item, the failed stream uri, the details dialog's text and scroll offset,
     * and the refresh flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View sv;
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action unless a bind is already in place or pending. It
     * registers the three local receivers once each and then repaints the controls from whatever
     * service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("ma.omaisa.aghani.Nightcorn.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter serviceFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED");
            serviceFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("ma.omaisa.aghani.Nightcorn.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio552394.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new Audio552394.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Manager broadcasts handled by PlaylistManagerReceiver: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter managerFilter = new IntentFilter("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Audio552394.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position is stored before the activity may be stopped
        // or destroyed.
        savePlaybackState();
        retainingInstance = false;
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

    /**
     * On return to an expandable playlist, the manager's stored status decides the action:
     * EXPANDED expands again and SAVED loads the file with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio552394_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio552394_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too, so that the next start binds again.
        if (audioBound || audioBinding) {
            // unbindService is called once for either a finished or a pending bind, and both flags
            // are then cleared.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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

        // The cached views are dropped so the next onStart looks them up again.
        // stopRefreshAnimation also clears any animation waiting for the menu.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private int toolbarColor;

    /**
     * A swatch colour of -1 leaves the control bar background alone. The title colour is always
     * passed on, so -1 there makes applyToolbarTheme read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService. It reads the action
     * and compares it, and neither comparison changes any state.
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
     * LOADED and EXPANDED adopt the manager's last playlist with the stored modes and sync it to
     * the service. NOT_LOADED starts an expansion. EXPANDED and ERROR_EXPANDING stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceWasPlayingOurPlaylist;
            Playlist.RepeatMode repeatMode;
            PlaylistMode shuffleMode;
            Playlist playlist;
            if ("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceWasPlayingOurPlaylist is computed before this.playlist is replaced, so it compares the
                // service against the previous list. Moving it below the assignment would compare
                // against the list just loaded. It is also true when the service has no playlist
                // yet.
                serviceWasPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio552394.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The new list is read from the manager's static slot, not from the broadcast
                // intent.
                playlist = Audio552394_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio552394.this.playlist = playlist;
                    Audio552394.this.playlist.repeatMode = repeatMode;
                    Audio552394.this.playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(Audio552394.this.playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the list is saved back through the manager, so the file
                    // reflects the stored modes.
                    savePlaylist();
                    // After syncServicePlaylist this hands the new instance over again when the
                    // service held nothing or held the previous list. It also covers the case
                    // where syncServicePlaylist returned early.
                    if (serviceWasPlayingOurPlaylist) {
                        audioService.setPlaylist(Audio552394.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    // After reload, the time label blinks again if the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceWasPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio552394.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio552394_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio552394.this.playlist = playlist;
                    Audio552394.this.playlist.repeatMode = repeatMode;
                    Audio552394.this.playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(Audio552394.this.playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceWasPlayingOurPlaylist) {
                        audioService.setPlaylist(Audio552394.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("ma.omaisa.aghani.Nightcorn.Audio552394.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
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
        }
    }

    /**
     * Background pass that matches the cache service's per-uri entries against files on disk, the
     * wifi state and the playing track. It returns whether any entry changed so that onPostExecute
     * can repaint the rows. activity must be assigned before execute, because doInBackground
     * dereferences it without checks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio552394 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkPolicy.isWifiConnected();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, the empty item stands in for the playing one, so
                    // matches finds no row as playing.
                    AudioItem item = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isThisPlaying = track.matches(item);
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when wifi is off or the file is
                                    // missing. A DOWNLOADED entry without the flag is flagged when
                                    // both hold and is reset to NONE otherwise.
                                    if (!wifi || !isCachedFileExisting(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (wifi && isCachedFileExisting(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }

                                    needsUpdate = true;
                                }

                                CacheItem.CacheItemState status = cacheItem.state;
                                // downloadAllowed holds NetworkPolicy.isDownloadAllowed(). When it is
                                // true, queued entries for cacheable, non-live items are passed to
                                // requestDownload().
                                if (downloadAllowed && status == CacheItem.CacheItemState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(track.uri);
                                    }
                                } else if (status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) {
                                    if (!isCurrentPlaylist || !isThisPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING or PLAYING, or PAUSED when paused; a
                            // service that is neither skips the row with continue.
                            if (isCurrentPlaylist && isThisPlaying) {
                                CacheItem.CacheItemState status;
                                AudioCacheService service;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        status = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        status = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = activity.cacheService;
                                    status = CacheItem.CacheItemState.PAUSED;
                                }

                                service.setItemStatus(uri, status);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag and DOWNLOADED checks run,
                    // and no status is set for playback.
                    int size = activity.playlist.size();

                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!wifi || !isCachedFileExisting(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (wifi && isCachedFileExisting(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }

                                    needsUpdate = true;
                                    continue;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The rows are repainted only when the pass was not cancelled and reported a change.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this playlist;
     * broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                String nowPlayingText;
                int seekPosition;
                if ("ma.omaisa.aghani.Nightcorn.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.STATE");
                    intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the extra is missing or names no PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing already shows the pause button and resets the seek bar and
                        // time, before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("ma.omaisa.aghani.Nightcorn.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("ma.omaisa.aghani.Nightcorn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlayingText = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null) {
                            AudioService.PlaybackState audioServiceState = audioService.getState();
                            // While stopped with a real title showing, a new text blanks the title
                            // rather than replacing it. An empty or missing text shows the
                            // no_track placeholder.
                            if (audioServiceState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("ma.omaisa.aghani.Nightcorn.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }
}
