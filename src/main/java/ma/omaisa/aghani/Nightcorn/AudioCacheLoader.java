/*
 * Runs on an IntentService worker thread, one intent at a time. Each intent builds a fresh map
 * from the named app file, and the map is published to AudioCacheService only when the whole file
 * parsed. The outcome goes back as a local broadcast whose action ends in the result word; for
 * example, a missing file gives an action ending in FILE_NOT_FOUND.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into a new map, hands it to AudioCacheService.putCacheMap and reports LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent done = new Intent("ma.omaisa.aghani.Nightcorn.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed through unchanged to the receiver, defaulting to false.
        done.putExtra("ma.omaisa.aghani.Nightcorn.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("ma.omaisa.aghani.Nightcorn.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
