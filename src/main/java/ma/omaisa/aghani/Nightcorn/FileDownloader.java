/*
 * Downloads files as a started service: each start intent with a new source URI gets its own
 * thread, which streams the body into a .part file, renames it onto the target path and reports
 * its course through local broadcasts. A CANCEL intent reaches a running thread through the
 * downloads map by setting that thread's flag, which the thread polls between reads. Each thread
 * posts its own removal to the main thread, and the service stops itself once the map is empty.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, each on its own thread so that a CANCEL can reach it, and reports by local
 * broadcasts. Stops itself when no download runs.
 */
public class FileDownloader extends Service {
    /**
     * Keyed by source URI; a URI is put here in onStartCommand and stays until its thread has sent
     * its last broadcast, so a duplicate request in that time starts nothing.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.init(this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI");
            if ("ma.omaisa.aghani.Nightcorn.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                Download download = fromUri != null ? downloads.get(fromUri) : null;
                if (download != null) {
                    // The thread sees the flag before its next read and sends the CANCELLED
                    // broadcast itself.
                    download.cancelled = true;
                } else {
                    // Nothing runs for it: the queued request is simply dropped.
                    send(new Intent("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.CANCELLED").putExtras(intent));
                }
            } else if (fromUri != null && !downloads.containsKey(fromUri)) {
                // A request without a source URI, or for a URI already downloading, starts
                // nothing; a repeat is ignored rather than queued.
                Download download = new Download(intent);
                downloads.put(fromUri, download);
                download.start();
            }
        }
        // Also reached after an ignored or cancel request, so a service started only for one of
        // those stops again at once.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf();
        }
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class Download extends Thread {
        private final Intent request;
        private final String fromUri;
        private final String toPath;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI");
            toPath = request.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH");
        }

        @Override
        public void run() {
            // Built before the path check so the catch block can delete it on every failure path.
            File part = new File(toPath + ".part");
            try {
                if (toPath == null || toPath.length() == 0) {
                    throw new IOException("No target path for " + fromUri);
                }
                send(report("DOWNLOADING"));
                fetch(part);
                // A cancel during fetch ends its loop early; the partial file is then dropped and
                // the target left untouched.
                if (cancelled) {
                    part.delete();
                    send(new Intent("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.CANCELLED")
                            .putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", fromUri)
                            .putExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME", cacheFilename()));
                } else {
                    File target = new File(toPath);
                    // Removed first so an earlier copy does not block the rename; a rename that
                    // still fails becomes an ERROR.
                    target.delete();
                    if (!part.renameTo(target)) {
                        throw new IOException("Unable to write " + toPath);
                    }
                    // Every request extra is echoed, the autoplay ones included.
                    send(new Intent("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.DOWNLOADED").putExtras(request));
                }
            } catch (Exception e) {
                // Every failure, including a bad status, a refused type, a timeout or a failed
                // rename, ends with the partial file removed and an ERROR carrying the exception
                // message, or its toString when the message is null.
                part.delete();
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                send(new Intent("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast.ERROR")
                        .putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", fromUri)
                        .putExtra("ma.omaisa.aghani.Nightcorn.extra.ERROR_MESSAGE", message)
                        .putExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME", cacheFilename()));
            }
            // Posted instead of done here so that the removal and the idle check run on the main
            // thread, where onStartCommand also runs; a new request can then never slip in between
            // them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(fromUri);
                    stopIfIdle();
                }
            });
        }

        private void fetch(File part) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                // A page in place of the file (an error or login page) is refused by its MIME type.
                String type = connection.getContentType();
                // Parameters after ';' are cut and case is folded, so "Text/HTML; charset=utf-8"
                // is compared as "text/html".
                String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = request.getStringArrayListExtra(
                        "ma.omaisa.aghani.Nightcorn.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
                }
                // getContentLength gives -1 when the length is unknown, so PROGRESS then reports a
                // total of 0.
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                long lastReport = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    // Ends at end of stream or on cancel; the flag is checked before each read, so
                    // a cancel waits for at most one blocking read.
                    while (!cancelled && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk always reports; after that at
                        // most one PROGRESS per 500 ms, e.g. chunks at 0, 200 and 600 ms report at
                        // 0 and 600.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            send(report("PROGRESS")
                                    .putExtra("ma.omaisa.aghani.Nightcorn.extra.PROGRESS_BYTES", done)
                                    .putExtra("ma.omaisa.aghani.Nightcorn.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private Intent report(String name) {
            return new Intent("ma.omaisa.aghani.Nightcorn.FileDownloader.broadcast." + name)
                    .putExtra("ma.omaisa.aghani.Nightcorn.extra.FROM_URI", fromUri)
                    .putExtra("ma.omaisa.aghani.Nightcorn.extra.TO_PATH", toPath)
                    .putExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME", cacheFilename());
        }

        private String cacheFilename() {
            return request.getStringExtra("ma.omaisa.aghani.Nightcorn.extra.AUDIO_CACHE_FILENAME");
        }
    }
}
