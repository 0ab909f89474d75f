/*
 * Loads a playlist file, expands the loaded playlist with tracks read from string-array resources,
 * and saves it back to a file, with each request handled in turn on the IntentService worker
 * thread by onHandleIntent. Every step records a status through setStatus, which keeps it in a
 * field and also writes it to shared preferences so other components can query it through the
 * static isLoading, isExpanding and isSaving helpers. Outcomes go out as local broadcasts: loaded,
 * not loaded, expanded, saved or error. The current playlist lives in a static field, so EXPAND
 * and SAVE act on whatever an earlier LOAD, EXPAND or setLoadedPlaylist left there. CANCEL is
 * acted on in onStartCommand.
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

public class Audio552387_PlaylistManager extends IntentService
{
  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
   * broadcasts report its name.
   */
  private volatile  PlaylistStatus       status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared, so once set it stays set for this service
   * instance and every later LOAD or EXPAND reports cancellation.
   */
  private volatile  boolean              cancelled;
  private           LocalBroadcastManager broadcastManager;
  /**
   * The loader and expander of the current operation are kept in fields so the cancel paths on the
   * main thread can reach them.
   */
  private volatile  Playlist.PlaylistLoader loader;
  private volatile  Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives a service instance and is shared with callers of the get and set
   * methods; a successful load or expand replaces it.
   */
  private static  Playlist             loadedPlaylist;

  public Audio552387_PlaylistManager()
  {
    super("Audio552387_PlaylistManager");
  }

  // Common prefix of the actions and broadcasts handled by this service
  public static String getActionPrefix()
  {
    return "ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.";
  }

  static PlaylistStatus readStatus(ContextWrapper caller)
  {
    // Stays UNKNOWN when no status has been written yet; otherwise the stored string is an enum
    // name written by setStatus.
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = caller.getSharedPreferences("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager",
      MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
        PlaylistStatus.UNKNOWN.name()));

    return ret;
  }

  static boolean isLoading(ContextWrapper caller)
  {
    // EXPANDING counts as loading here and as saving in isSaving, because an expansion can end by
    // saving the file.
    PlaylistStatus status = readStatus(caller);

    return (status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper caller)
  {
    return (readStatus(caller) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper caller)
  {
    PlaylistStatus status = readStatus(caller);

    return (status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent ret = new Intent("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.LOAD",
      null,
      context,
      Audio552387_PlaylistManager.class);

    ret.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies when
    // max_age > 0, so this intent loads the file whatever its saved time.
    ret.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS",
      0L);

    return ret;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed; cancel and
   * failure without an exception leave the status as it was.
   */
  private Playlist loadPlaylist(String filename, long max_age)
  {
    Playlist ret = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before loading, so age is measured from when the load began.
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // With max_age 1000 ms, a file saved 500 ms earlier gives age 500 and is read; saved
          // 1500 ms earlier it is STALE; a saved time later than now gives a negative age, also
          // STALE.
          long age = currentTimeMillis - loader.savedTime;
          if (max_age > 0
            && (age < 0 || age > max_age))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            ret = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // The audio service gets the playlist before the PLAYLIST_LOADED broadcast is sent by
            // onHandleIntent.
            AudioService.onPlaylistLoaded(ret);
          }
        }
      }
      catch (FileNotFoundException fe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return ret;
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist)
  {
    Audio552387_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is not cancelled, so the file write can finish; an unfinished load is
    // cancelled by setting its state directly.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startid)
  {
    // Intents reach onHandleIntent one at a time, so a CANCEL there would only run after the
    // current work; handling it here on the main thread can stop work already in progress. The
    // intent is still queued and ignored later.
    if (intent != null && "ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startid);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String action;
    if (intent != null)
    {
      action = intent.getAction();
      if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set before the filename check, so each branch below ends by replacing it.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(
          "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME");
        // The default applies only when the extra is absent; createLoadIntent always sets 0.
        long max_age = intent.getLongExtra(
          "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);

        Playlist loaded = null;

        if (filename != null && !"".equals(filename))
        {
          loaded = loadPlaylist(filename, max_age);
          // Besides the flag and the loader, an expander left from an earlier EXPAND that was
          // cancelled also makes this load count as cancelled.
          if (cancelled || (loader != null && loader.isCancelled())
            || expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // An uncancelled null result is reported as not loaded, carrying the status
            // loadPlaylist left, for example STALE or NOT_FOUND.
            if (loaded != null)
            {
              if (loaded != null)
              {
                Intent bcast = new Intent();
                bcast.setAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_LOADED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast so receivers that call getLoadedPlaylist see the new
                // playlist.
                loadedPlaylist = loaded;

                bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", filename);
                bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.PLAYLIST_ID",
                  loaded.id);

                broadcastManager.sendBroadcast(bcast);
              }
            }
            else
            {
              Intent bcast = new Intent();
              bcast.setAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              bcast.addCategory(Intent.CATEGORY_DEFAULT);

              bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS", status.name());
              bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", filename);

              broadcastManager.sendBroadcast(bcast);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist loaded = loadedPlaylist;

        if (loaded != null)
        {
          final String playlist_id = loaded.id;

          // Each resource id defaults to 0 when the extra is absent, and is handed unchanged to
          // getStringArray.
          int filesResId       = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILES_RES_ID",
            0);
          int titlesResId      = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TITLES_RES_ID",
            0);
          int descriptionsResId = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0);

          int trackTypesResId = intent.getIntExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            0);

          String filename = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so saving can still be requested;
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false));

          Playlist expanded = null;

          // A cancel seen before building returns at once: nothing is built, broadcast as expanded
          // or saved.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.id);
            return;
          }
          else if (loaded != null)
          {
            Resources res = getResources();
            if (res != null)
            {

              // The expanded playlist keeps the id and title of the loaded one, so PLAYLIST_ID in
              // the broadcast still matches it.
              expander = new Playlist.PlaylistExpander(loaded.id,
                loaded.title);
              if (expander != null)
              {
                final String[] localFilenames = res.getStringArray(filesResId);
                final String[] titles         = res.getStringArray(titlesResId);
                final String[] descriptions   = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                /*
                 * Copy the playlist metadata over to the expander.
                 */
                expander.description = loaded.description;
                expander.source = loaded.source;
                expander.author = loaded.author;
                expander.imagePath = loaded.imagePath;

                // The four resource arrays are passed to addTracks together, and build produces
                // the new playlist.
                expanded = expander.addTracks(localFilenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service is notified before the static playlist is replaced and the
            // broadcast is sent.
            AudioService.onPlaylistExpanded(loaded);

            if (expanded != null)
            {
              Intent bcast = new Intent();
              bcast.setAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              bcast.addCategory(Intent.CATEGORY_DEFAULT);

              loadedPlaylist = expanded;

              bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.PLAYLIST_ID",
                expanded.id);

              broadcastManager.sendBroadcast(bcast);
            }

            // Saving comes after the expanded broadcast, so the status moves on from EXPANDED to
            // SAVING and then SAVED or ERROR_SAVING.
            if (saveAfter)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
          }
        }
        else 
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whatever the static playlist holds at this moment; when it is null,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME");
        savePlaylist(loadedPlaylist, filename);
      }
      else if ("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.action.CANCEL".equals(action))
      {
        // Do nothing -- onStartCommand() already handled it
      }
    }
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
   * through a loader built around the playlist and broadcasts PLAYLIST_SAVED or an error.
   */
  private void savePlaylist(Playlist overwritePlaylist, String filename)
  {
    if (overwritePlaylist == null || filename == null
      || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces the field, and because the status is SAVING, onDestroy leaves it
      // running.
      loader = new Playlist.PlaylistLoader(overwritePlaylist);
      if (loader == null) return;

      try
      {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent bcast = new Intent();
        bcast.setAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(bcast);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }

  }
  /**
   * The status name is always included; filename and playlist id are added only when non-null, so
   * receivers tell failures apart by status.
   */
  private void broadcastError(String filename, String playlist_id)
  {
    Intent bcast = new Intent();
    bcast.setAction("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager.broadcast.ERROR");
    bcast.addCategory(Intent.CATEGORY_DEFAULT);

    bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.FILENAME", filename);
    if (playlist_id != null)
      bcast.putExtra("ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

    broadcastManager.sendBroadcast(bcast);
  }
    
  private void setStatus(PlaylistStatus status)
  {
    // The field is set before the preferences write, so a broadcast sent right after uses the new
    // status even if no preferences are available.
    this.status = status;

    SharedPreferences prefs = getSharedPreferences("ma.omaisa.aghani.Nightcorn.Audio552387.PlaylistManager",
      MODE_PRIVATE);
    if (prefs == null)
      return;

    SharedPreferences.Editor edit = prefs.edit();
    if (edit == null)
      return;

    edit.putString("STATUS", status.name());

    // commit writes synchronously, so the status is readable through readStatus by the time this
    // method returns.
    edit.commit();
  }
}
