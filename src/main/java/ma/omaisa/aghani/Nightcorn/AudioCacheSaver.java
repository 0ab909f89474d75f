/*
 * A foreground IntentService that writes the in-memory map, registered with AudioCacheService
 * under the given file name, back to that file. It handles one intent at a time on a worker
 * thread. The result comes back as a local broadcast carrying FILENAME. foregroundNotification
 * builds the notification that this service and AudioCacheUpdater share.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to that app file and reports SAVED or ERROR. Started as a
 * foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This id differs from the updater's, so the two foreground notifications can be shown side by
     * side.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super.onStartCommand queues the intent, so the service is
        // promoted in the start call itself, not later on the worker thread.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // When no map is registered under this name, the result is ERROR, the same as a failed
            // write.
            if (map == null) {
                throw new IllegalStateException("No cache map " + filename);
            }
            map.save(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent done = new Intent("ma.omaisa.aghani.Nightcorn.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("ma.omaisa.aghani.Nightcorn.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    // The notification of the cache's writing services (saver and updater), on channel "audio_cache".
    static Notification foregroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on. The channel is created once and reused by later
            // calls, and its low importance keeps it silent.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }
}
