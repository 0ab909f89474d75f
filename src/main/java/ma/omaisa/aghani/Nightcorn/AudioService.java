/*
 * Plays tracks of the playlist it holds through a single MediaPlayer, all on the main thread.
 * Screens start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents, and bind to it for getters
 * and setters. Every change goes out as a local broadcast, and the playlist's playerState mirrors
 * the state for the row adapters. A PLAY for a playlist not yet held waits in pendingPlaylistId
 * until onPlaylistLoaded delivers that playlist. The track path is play, prepareAsync, onPrepared,
 * startPlayer, then onCompletion advancing or stopping; releasePlayer records where a track was
 * left so autoResume can return to it.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The player. Plays one Playlist with a MediaPlayer on the main thread, is bound by the screens
 * and started by their intents, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * The names travel in the STATE extra and are read back with valueOf.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PKG = "ma.omaisa.aghani.Nightcorn";
    private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PKG + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    /**
     * EXTRA and BROADCAST are prefixes: names such as STATE or STATE_CHANGED are appended to them.
     */
    private static final String EXTRA = PKG + ".extra.";
    private static final String BROADCAST = PKG + ".broadcast.";
    /**
     * The channel is created in onCreate from Android O on. NOTIFICATION_ID is the single
     * notification that startForeground and stopForeground move.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the managers' statics. Set and cleared on the main thread.
     */
    private static volatile AudioService instance;
    /**
     * Bound to the main looper, so posts from any thread run on the main thread, where the player
     * and these fields are used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ms at which the next PLAY starts its track; reset to 0 once used.
     */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True between onPrepared and the next release or completion; every call that needs a prepared
     * player tests it.
     */
    private boolean prepared;
    /**
     * True when the current track plays from its uri rather than from an asset or a cache file.
     */
    private boolean streaming;
    private boolean autoResume;
    /**
     * Set on a transient focus loss while autoResume is on, and cleared on the next gain.
     */
    private boolean resumeOnFocusGain;
    /**
     * Copied from any intent that has PLAYER_TYPE, and echoed in each STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Milliseconds to seek to once the new player is prepared; 0 means start at the beginning.
     */
    private int seekOnPrepared;
    // The track left last and its position, restored when it is played again with autoResume
    private String lastUri;
    private int lastPosition;
    // A PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    private int pendingIndex;
    // The TITLE extra of that PLAY
    private String notificationTitle;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sends the position once a second while playing.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reschedules itself only while Playing, and setState removes a queued tick
            // on every change, so at most one tick is pending. Example: Playing from time 0 gives
            // ticks at 1000 ms, 2000 ms and so on until the state changes.
            if (state == PlaybackState.Playing) {
                sendPosition(getCurrentPosition());
                mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * A manager read a playlist from its file. A pending PLAY for that playlist plays now.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread because the caller may be on another thread. A load that
        // arrives after a stop or another PLAY finds pendingPlaylistId cleared or different, and
        // is ignored.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called with the playlist before expansion. A service playing it keeps playing: the screen
     * hands the expanded list over with setPlaylist, so there is nothing to do here.
     */
    public static void onPlaylistExpanded(Playlist sourcePlaylist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so onPlaylistLoaded can reach this service as soon as it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkPolicy.init(this);
        // Inits the cache map's context, because play reads cache paths.
        AudioCacheMap.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Read before the action runs, so the STATE_CHANGED the action causes already carries the
        // new type.
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The playlist moves first, then play starts whatever index it landed on; an empty
                // list is left alone.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // START only binds: nothing to do
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a load posted before destruction finds no service.
        instance = null;
        mainHandler.removeCallbacks(positionTicker);
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A PLAY naming another playlist than the one held waits for that playlist: its load intent
     * is sent and onPlaylistLoaded plays it.
     */
    private void onPlayIntent(Intent intent) {
        // Without TRACK_INDEX the current index is kept, or 0 when there is no playlist.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            notificationTitle = title;
        }
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A missing PLAYLIST_ID, or one naming the playlist already held, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The wait stays registered even when sending the load intent fails.
                    sendError(e.toString());
                }
            }
            // Nothing plays meanwhile: the notification shows the TITLE extra
            if (state == PlaybackState.Stopped) {
                // The other states already have their notification from setState; a stopped
                // service gets one here while it waits.
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the playlist's track at index (the first one for an invalid index). The paused current
     * track resumes where it was.
     */
    private void play(int index) {
        // Any PLAY cancels an earlier wait for a playlist.
        pendingPlaylistId = null;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // startPosition serves this call only, whichever branch follows.
        int start = startPosition;
        startPosition = 0;
        // Resume path: the prepared, paused player of the same track is restarted rather than
        // rebuilt, so its position is kept.
        if (prepared && state == PlaybackState.Paused && playlist.isCurrentIndex(index)) {
            if (start > 0) {
                player.seekTo(start);
            }
            startPlayer();
            return;
        }
        // The release comes before setCurrentIndex because releasePlayer records the position
        // against the playlist's current item, which must still be the old track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Example: a track left at 42000 ms and played again with autoResume on and no
        // startPosition starts at 42000 ms; any other uri starts at 0.
        if (start == 0 && autoResume && item.uri != null && item.uri.equals(lastUri)) {
            start = lastPosition;
        }
        seekOnPrepared = start;
        sendBroadcast("TRACK_CHANGED");
        setState(PlaybackState.Preparing);
        sendNowPlayingText();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The map AudioCacheService holds under "audio_cache.dat" decides whether a local copy
            // exists; without that map, the track streams.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // Reset for each track; only the uri branch sets it.
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks are looked up under the playlist's folder when one is set. Example:
                // folder "songs" and uri "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cache != null && cache.isInCache(item.uri)) {
                player.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once. onPrepared continues on the main thread when the
            // player is ready, or onError runs.
            player.prepareAsync();
        } catch (Exception e) {
            // Any setup failure, including a missing asset, stops the service and reports the
            // exception text.
            fail(e.toString());
        }
    }

    private void startPlayer() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested on every start, resumes included.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only Playing and Preparing pause; Paused and Stopped are left as they are.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves the track paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        // The player is released before the state broadcast, so getters answer -1 by the time
        // screens hear Stopped.
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        // stopSelf ends the started part of the service; a bound screen still keeps the object
        // alive until it unbinds.
        stopSelf();
    }

    /**
     * Stops with the player's error: the state first, so the screens keep the message shown.
     */
    private void fail(String message) {
        stop();
        sendError(message);
    }

    /**
     * Keeps the position of the track being left, then frees the player.
     */
    private void releasePlayer() {
        if (player != null) {
            // Only a prepared player has a meaningful position, so an unprepared one records
            // nothing and the last record stays.
            if (prepared && playlist != null && playlist.getCurrentItem() != null) {
                lastUri = playlist.getCurrentItem().uri;
                lastPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
        // Reset even without a player, so the position and duration getters return -1.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy of the state is what AudioListAdapter reads for its marker.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
        mainHandler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            mainHandler.postDelayed(positionTicker, 1000L);
        }
        if (newState == PlaybackState.Stopped) {
            // Paused stays in the foreground too; only Stopped lets the notification go.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // While a PLAY waits, the held playlist is not the one asked for, so the TITLE extra is
        // shown instead of its current title.
        String text = pendingPlaylistId != null && notificationTitle != null ? notificationTitle : getNowPlayingText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent is kept and its extras
            // are replaced.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void sendBroadcast(String name) {
        send(new Intent(BROADCAST + name));
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT and stays within the app through
        // LocalBroadcastManager.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (seekOnPrepared > 0) {
            // The seek comes before start, so playback begins at the saved position.
            player.seekTo(seekOnPrepared);
        }
        // A pause that came while preparing keeps the track paused
        if (state == PlaybackState.Preparing) {
            startPlayer();
        }
    }

    /**
     * Moves on by the repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleared before advancing, so the play below does not record the finished track's end as
        // lastPosition.
        prepared = false;
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Pauses on a focus loss; with autoResume a transient loss resumes on the next gain.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Playback resumes only if the loss set the flag and the track is still paused; any
            // gain clears the flag.
            if (resumeOnFocusGain && state == PlaybackState.Paused) {
                startPlayer();
            }
            resumeOnFocusGain = false;
        } else if (state == PlaybackState.Playing) {
            // Example: a transient loss with autoResume on sets the flag, while AUDIOFOCUS_LOSS
            // never does. Focus changes while not Playing are ignored.
            resumeOnFocusGain = autoResume && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps this very instance, which then carries the player's state. Null stops first.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            stop();
        } else {
            // The new list takes over the current state, and an old list being replaced is marked
            // Stopped so its rows drop the marker. The MediaPlayer itself is not touched.
            newPlaylist.playerState = state;
        }
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public int getCurrentPosition() {
        // Returns -1 until onPrepared, and again after a release or completion.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // The position is broadcast at once instead of waiting up to a second for the next
            // tick; while unprepared, the seek is dropped.
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist, the mode is not kept anywhere.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
