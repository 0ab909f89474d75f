/*
 * Holds cache entries in a concurrent map keyed by source URI, each with a file path, a cached
 * flag, a state and a progress value. Reads go straight to the map without locking. The setters
 * are synchronized so the get-or-create in edit and the field write happen together, and each
 * setter reports the entry's state to statusListener afterward. load and save read and write the
 * whole index as a JSON array in a private app file. getItem hands out copies, so callers never
 * change entries in place.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index, keyed by source URI. Used from the main thread, tasks and the cache helper services.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Holds the application context set by init, so the static field keeps no service or activity
     * alive. Until init runs, getCacheDir returns an empty string.
     */
    private static Context appContext;

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, which is why each accessor tests the key for null
     * first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    public boolean isKnown(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isInCache(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // Both tests are needed: an entry can have a path recorded but not be flagged cached yet,
        // or be flagged with an empty name.
        return item != null && item.cached && item.fileName.length() > 0;
    }

    // The entry's path for a known key; otherwise the key taken as a path, absolute or in the cache directory.
    public String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null) {
            // A known key returns its recorded name even when that name is empty or not yet
            // cached.
            return item.fileName;
        }
        // Example: an unknown key "song.mp3" gives <files dir>/audio_cache/song.mp3, while
        // "/music/x.mp3" is returned unchanged.
        return new File(key).isAbsolute() ? key : new File(getCacheDir(), key).getPath();
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = edit(key);
        if (item != null) {
            // A null path is stored as an empty string, which isInCache treats as not cached.
            item.fileName = path != null ? path : "";
            changed(key, item);
        }
    }

    public synchronized void setFlag(String key, boolean cached) {
        CacheItem item = edit(key);
        if (item != null) {
            item.cached = cached;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = edit(key);
        if (item != null) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemState state) {
        CacheItem item = edit(key);
        if (item != null) {
            // A null state becomes NONE, the same value getStatus reports for an unknown key.
            item.state = state != null ? state : CacheItem.CacheItemState.NONE;
            changed(key, item);
        }
    }

    public CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // Null or unknown keys get CacheItem.empty() rather than null.
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public String getCacheDir() {
        Context context = appContext;
        // The directory is only named here, not created.
        return context == null ? "" : new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    // <cache dir>/<hex of the key's hash><extension of the URI's last segment>
    public String makePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // Example: a last segment "a.b.mp3" gives ".mp3"; a segment without a dot, or a URI with
        // no path, gives no extension.
        String extension = dot >= 0 ? segment.substring(dot) : "";
        // The name is String.hashCode in unsigned hex, so a negative hash shows as eight hex
        // digits.
        return getCacheDir() + "/" + Integer.toHexString(key.hashCode()) + extension;
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        if (other != null && other != this) {
            // Entries from other replace entries with the same key here, and keys found only in
            // this map stay. No listener is told.
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Entries are copied so the two maps never share a CacheItem.
                items.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
    }

    // Reads the app file: a JSON array of {key, path, cached, state, progress}.
    void load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file surfaces as the FileNotFoundException from openFileInput, which callers
        // handle apart from other failures.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            // The whole file is read into memory before parsing.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // Entries are added to whatever the map already holds, and a key from the file
            // replaces an existing one.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.optString("path", "");
                item.cached = object.optBoolean("cached");
                // An unknown state name makes valueOf throw IllegalArgumentException, and a
                // missing key makes getString throw. Both become IOException, and entries read
                // before the bad one stay in the map.
                item.state = CacheItem.CacheItemState.valueOf(object.optString("state", "NONE"));
                item.progress = object.optInt("progress");
                items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }

    // Writes the app file in the format load reads.
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating a ConcurrentHashMap while other threads write is allowed, but changes made
            // during the loop may or may not be written.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.fileName)
                        .put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file on each save.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Creates an empty entry on the first write, so a setter on an unknown key adds that key. Null
     * or empty keys make every setter a no-op.
     */
    private CacheItem edit(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // The listener is read once into a local, so a listener cleared by another thread between
        // the test and the call is never called as null.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            // Reports the current state even when only the path, flag or progress changed.
            listener.onStatusChanged(key, item.state);
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
