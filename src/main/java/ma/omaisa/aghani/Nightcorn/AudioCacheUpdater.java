/*
 * Records a finished download in a cache index and persists it, one intent at a time on an
 * IntentService worker thread, as a foreground service like the saver. Intents with any other
 * action are ignored. When AudioCacheService holds that file's map, the live map is changed, so
 * its listener hears about it.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map in memory, or
 * else the file) and saves that file; reports SAVED with the autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.KEY");
        String path = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.PATH");
        Intent done;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Otherwise a map read from the file serves this call only. It is not handed to
                // AudioCacheService, so only the saved file keeps the change. Failures other than
                // a missing file end as ERROR.
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A new file.
                }
            }
            // Path and flag are set before the state, so when the listener hears DOWNLOADED,
            // isInCache is already true. Each setter fires the listener, three times in all. A
            // null or empty KEY makes all three calls no-ops, and the file is still saved as
            // SAVED.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            map.save(this, filename);
            done = new Intent("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.broadcast.SAVED");
            done.putExtra("ma.omaisa.aghani.Nightcorn.extra.PATH", path);
            done.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY",
                    intent.getBooleanExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY", false));
            // AUTOPLAY and its PendingIntent are forwarded only on success; an ERROR broadcast
            // carries KEY alone.
            PendingIntent autoplayIntent = intent.getParcelableExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT");
            done.putExtra("ma.omaisa.aghani.Nightcorn.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (Exception e) {
            done = new Intent("ma.omaisa.aghani.Nightcorn.AudioCacheUpdater.broadcast.ERROR");
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("ma.omaisa.aghani.Nightcorn.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
