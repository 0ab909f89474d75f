/*
 * Models a play queue: items in display order, a current index that may be -1 for none, and repeat
 * and shuffle modes that next and previous follow through a play order built on demand.
 * PlaylistExpander assembles a Playlist from parallel string arrays, optionally fetching RSS feeds
 * on a worker thread while another thread may cancel, and build copies its collected fields into a
 * new object. PlaylistLoader moves a Playlist to and from a JSON file in private storage, with a
 * compare-and-set state so that a cancel from the main thread is never overwritten by a finishing
 * load.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index and play modes. A PlaylistExpander builds it
 * and a PlaylistLoader keeps it as a JSON file.
 */
public class Playlist {
    // The enum names are stored in preferences and files: keep them as they are.
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops after the last track, ONE_TRACK keeps the current track on an automatic advance,
     * ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * The expander stores it, but build never reads it.
     */
    public enum BuildMode { AUTOMATIC }

    /**
     * MANUAL is the user's Next (it leaves the track even in ONE_TRACK), AUTOMATIC the end of a
     * track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Identity for isSameAs; the expander falls back to its path when none is given.
     */
    public String id;
    public String folder;
    public String activityClassName;
    public String title;
    // Carried properties: kept through expanding, saving and loading
    public String description;
    public String author;
    public String imagePath;
    public String version;
    public String source;
    public String category;
    public String website;
    public String sortOrder;
    public String lastUpdated;
    public String settings;
    public String options;
    public String flags;
    public String extras;
    /**
     * Display order; current index and shuffle order are positions in this list, a size change
     * triggers a reshuffle, and a current index past the end reads as -1.
     */
    public List<AudioItem> items = new ArrayList<>();
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Stored as given by setCurrentIndex; readers go through getCurrentIndex, which turns any
     * out-of-range value into -1.
     */
    private int currentIndex = -1;
    // Play order while shuffled (indices into items); items keeps the display order
    private List<Integer> shuffleOrder;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // Equality as AudioItem.matches defines it; when items repeat, the first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // A null uri never matches, not even items whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The item's uri, which is also its key in the audio cache.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Same logical playlist: same id.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The very same playlist object, so that a freshly loaded copy with no current index does not
     * count as the one the service plays.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Same tracks in the same play order, so that a shared list is not shuffled twice.
     */
    public boolean isIdentical(Playlist other) {
        // Compares uri lists in play order, so the same tracks in two different shuffles differ;
        // on a shuffled list with no order, or an outdated one, the call shuffles that list first.
        return this == other || (other != null && uris(playOrder()).equals(other.uris(other.playOrder())));
    }

    /**
     * A new random play order with the current track first.
     */
    public void shuffle() {
        // Collects every index except the current one, shuffles them and puts the current one in
        // front: with 4 items and current 2, [0,1,3] may become [3,0,1], giving the order
        // [2,3,0,1]. With no current track all indexes are shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != getCurrentIndex()) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (getCurrentIndex() != -1) {
            order.add(0, getCurrentIndex());
        }
        shuffleOrder = order;
    }

    /**
     * At the end of the play order this wraps to the start for ALL_TRACKS or a MANUAL move, and
     * otherwise leaves no current track.
     */
    public void next(AdvanceReason reason) {
        // An automatic advance in ONE_TRACK keeps the current index; with no current track it
        // falls through and starts from the beginning of the play order.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position 0 picks the first track in play
        // order.
        int position = order.indexOf(getCurrentIndex()) + 1;
        if (position >= order.size()) {
            // Example: order [0,1,2], current 2, OFF and AUTOMATIC give position 3, then -1, so no
            // current track; a MANUAL move from there gives 0.
            position = (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) ? 0 : -1;
        }
        // An empty order leaves even position 0 out of range, so the index becomes -1.
        currentIndex = (position >= 0 && position < order.size()) ? order.get(position) : -1;
    }

    /**
     * Back one track in play order, wrapping to the end.
     */
    public void previous() {
        List<Integer> order = playOrder();
        if (!order.isEmpty()) {
            // From the first track, or with no current track (indexOf gives -1, minus 1 is -2),
            // the position is negative and wraps to the last entry.
            int position = order.indexOf(getCurrentIndex()) - 1;
            currentIndex = order.get(position >= 0 ? position : order.size() - 1);
        }
    }

    /**
     * True when a track type is a podcast feed, which the playlist manager must expand.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        String[] types = context.getResources().getStringArray(trackTypesArrayId);
        String[] files = context.getResources().getStringArray(trackFilesArrayId);
        // Walks only as far as the shorter array; a name that parseType does not know throws
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen merges its list with the service's; nothing needs preparing.
     */
    public static void prepareSync() {
    }

    // "asset", "remote", "stream" or "podcast", in any case
    private static AudioItem.TrackType parseType(String name) {
        String type = name.trim().toUpperCase(Locale.US);
        // Only "stream" is renamed, to LIVE_STREAM; any other name must be a TrackType constant
        // once upper-cased, or valueOf throws IllegalArgumentException.
        return "STREAM".equals(type) ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.valueOf(type);
    }

    /**
     * A new list 0..size-1 on every call.
     */
    private List<Integer> displayOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    private List<Integer> playOrder() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return displayOrder();
        }
        // An order that is missing, or whose length no longer matches the items after they
        // changed, is rebuilt with the current track first.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // The field itself is returned, not a copy.
        return shuffleOrder;
    }

    private List<String> uris(List<Integer> order) {
        List<String> uris = new ArrayList<>();
        for (int index : order) {
            // Maps play positions to uris for isIdentical, so equal lists mean equal track
            // sequences.
            uris.add(items.get(index).uri);
        }
        return uris;
    }

    /**
     * Builds a playlist from the track arrays. addTracks and build may run on a worker thread
     * while cancel() is called from the main thread.
     */
    public static class PlaylistExpander {
        /**
         * stage only moves forward: PENDING until addTracks, RUNNING while it adds, DONE once
         * build is called; fromResources alone leaves it PENDING.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        /**
         * Applies both to connecting and to each read of a feed, bounding how long a cancel waits
         * on one stalled call.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String path;
        public String activityClassName;
        public BuildMode buildMode = BuildMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items = new ArrayList<>();
        public String description;
        public String author;
        public String imagePath;
        public String version;
        public String source;
        public String category;
        public String website;
        public String sortOrder;
        public String lastUpdated;
        public String settings;
        public String options;
        public String flags;
        public String extras;

        /**
         * Read across threads: stage and failed are written by the worker, cancelled by any
         * thread, and volatile makes each write visible without locks.
         */
        private volatile int stage = PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The screens' builder; fromResources is given the context it reads from.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * The managers' expander of an existing playlist.
         */
        public PlaylistExpander(String id, String title) {
            // All other fields keep their defaults until the caller sets them before build.
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four parallel arrays, leaving out podcast feeds (no network).
         */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            return add(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(trackTypesArrayId), false);
        }

        /**
         * Worker thread: adds the tracks, each podcast feed replaced by its episodes.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Marked RUNNING before any work, so another thread can see the expansion is in
            // progress.
            stage = RUNNING;
            // A list of its own, so that a list handed in by a manager is left as it was
            items = new ArrayList<>(items);
            return add(files, titles, descriptions, trackTypes, true);
        }

        /**
         * The playlist, or null when cancelled or when a feed could not be read.
         */
        public Playlist build() {
            stage = DONE;
            // Both outcomes still leave the stage DONE; one failed feed discards every track, not
            // just its own episodes.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Each of id and path falls back to the other: id null and path "a" give id "a" and
            // folder "a".
            playlist.id = id != null ? id : path;
            playlist.folder = path != null ? path : id;
            playlist.title = title;
            playlist.activityClassName = activityClassName;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imagePath = imagePath;
            playlist.version = version;
            playlist.source = source;
            playlist.category = category;
            playlist.website = website;
            playlist.sortOrder = sortOrder;
            playlist.lastUpdated = lastUpdated;
            playlist.settings = settings;
            playlist.options = options;
            playlist.flags = flags;
            playlist.extras = extras;
            // Copied, so tracks added to the expander after build do not change this playlist.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        public boolean isPending() {
            return stage == PENDING;
        }

        public boolean isRunning() {
            return stage == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Any thread: stops a running expansion once the feed being fetched has answered or timed
         * out (the worker alone touches its connection); build() then gives null.
         */
        public void cancel() {
            cancelled = true;
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean expandFeeds) {
            // The four arrays are indexed together, so titles, descriptions and trackTypes must be
            // at least as long as files; a cancel stops before the next track.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = parseType(trackTypes[i]);
                // PODCAST entries are expanded only through addTracks; fromResources drops them.
                if (type != AudioItem.TrackType.PODCAST) {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                } else if (expandFeeds) {
                    addEpisodes(files[i]);
                }
            }
            return this;
        }

        /**
         * Reads an RSS 2.0 feed: each <item> with an <enclosure url> becomes a REMOTE track with
         * the item's title and description. A feed that cannot be read fails the expansion.
         */
        private void addEpisodes(String feedUrl) {
            HttpURLConnection feed = null;
            try {
                // Opened here and disconnected in finally, so only this thread ever touches the
                // connection.
                feed = (HttpURLConnection) new URL(feedUrl).openConnection();
                feed.setConnectTimeout(TIMEOUT_MILLIS);
                feed.setReadTimeout(TIMEOUT_MILLIS);
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + feed.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(feed.getInputStream(), null);
                String title = null;
                String description = null;
                String url = null;
                // The cancel flag is checked at each parse event, so a cancelled read stops at the
                // next event; tracks already added remain, but build returns null.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    // Reset at each <item>, so a channel-level <title> or an earlier item's values
                    // never carry over into the next episode.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        title = null;
                        description = null;
                        url = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        // nextText consumes the element through its end tag; a title or
                        // description with child elements makes it throw XmlPullParserException,
                        // failing the feed.
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && url != null) {
                        // An item without an enclosure is skipped; its title and description may
                        // be null.
                        items.add(new AudioItem(title, url, description, AudioItem.TrackType.REMOTE));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w("Playlist", "Feed not read: " + feedUrl, e);
                // Only recorded here; build turns it into a null playlist, and it is never cleared
                // for this expander.
                failed = true;
            } finally {
                if (feed != null) {
                    feed.disconnect();
                }
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    public static class PlaylistLoader {
        /**
         * PENDING, then LOADING or SAVING, ending in LOADED, SAVED or FAILED; CANCELLED is set
         * only from outside.
         */
        public enum LoadState { PENDING, LOADING, SAVING, LOADED, SAVED, FAILED, CANCELLED }

        /**
         * Gives compare-and-set on the volatile state field, found by name, so renaming that field
         * makes newUpdater fail when the class is initialised.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

        /**
         * The managers set CANCELLED from the main thread, which stops a running load. A load
         * moves the state on only by compare-and-set, so it never undoes a cancel.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch: set by save and read back by load from the file.
         */
        public long savedTime;
        /**
         * Set by the constructor for saving, or replaced by load only after a full parse.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file; FileNotFoundException when there is none. A cancelled load
         * returns without a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Only a PENDING loader loads; a cancelled, finished or repeated one returns at once
            // with nothing read.
            if (!STATE.compareAndSet(this, LoadState.PENDING, LoadState.LOADING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The state is polled between buffers, so a cancel stops the read early.
                while (state == LoadState.LOADING && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // A cancel during reading returns without parsing and without touching playlist or
                // savedTime.
                if (state != LoadState.LOADING) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // A file without savedTime throws JSONException and so fails the whole load.
                savedTime = json.getLong("savedTime");
                playlist = loaded;
                // If a cancel came during parsing, the state stays CANCELLED although playlist and
                // savedTime are already set.
                STATE.compareAndSet(this, LoadState.LOADING, LoadState.LOADED);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, LoadState.LOADING, LoadState.FAILED);
                // IllegalArgumentException comes from an unknown mode or track type name; like a
                // JSON error it is wrapped, while IOExceptions, FileNotFoundException included,
                // pass through unchanged.
                throw e instanceof IOException ? (IOException) e : new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * The playlist read by load (or the one given to be saved).
         */
        public Playlist readPlaylist(Context context) {
            // The context is not used; null until a load succeeds when the loader was built
            // without a playlist.
            return playlist;
        }

        /**
         * Writes the playlist with the time now. A save is not cancelled, so that the file is
         * never left half written.
         */
        public void save(Context context, String filename) throws IOException {
            // A plain write, not compare-and-set: a save always runs and replaces any earlier
            // state, CANCELLED included.
            state = LoadState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Stamped before writing, so savedTime changes even if the write then fails.
                savedTime = System.currentTimeMillis();
                out.write(toJson(playlist, savedTime).toString().getBytes("UTF-8"));
                state = LoadState.SAVED;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Playlist not written " + filename, e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        // A null value leaves its key out
        private static JSONObject toJson(Playlist playlist, long savedTime) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value removes the key, so absent fields read back as
                // null through optString.
                items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("description", item.description).put("type", item.type != null ? item.type.name() : null));
            }
            // currentIndex is saved through getCurrentIndex, so an out-of-range index is stored as
            // -1; shuffle order and playerState are not saved.
            return new JSONObject().put("savedTime", savedTime).put("id", playlist.id)
                    .put("folder", playlist.folder).put("title", playlist.title)
                    .put("activityClassName", playlist.activityClassName)
                    .put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("imagePath", playlist.imagePath).put("version", playlist.version)
                    .put("source", playlist.source).put("category", playlist.category)
                    .put("website", playlist.website).put("sortOrder", playlist.sortOrder)
                    .put("lastUpdated", playlist.lastUpdated).put("settings", playlist.settings)
                    .put("options", playlist.options).put("flags", playlist.flags).put("extras", playlist.extras)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", null);
            playlist.title = json.optString("title", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            // Both modes are required: a missing key throws JSONException and an unknown name
            // IllegalArgumentException, and load turns either into FAILED.
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imagePath = json.optString("imagePath", null);
            playlist.version = json.optString("version", null);
            playlist.source = json.optString("source", null);
            playlist.category = json.optString("category", null);
            playlist.website = json.optString("website", null);
            playlist.sortOrder = json.optString("sortOrder", null);
            playlist.lastUpdated = json.optString("lastUpdated", null);
            playlist.settings = json.optString("settings", null);
            playlist.options = json.optString("options", null);
            playlist.flags = json.optString("flags", null);
            playlist.extras = json.optString("extras", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                String type = entry.optString("type", null);
                // A missing type gives a null track type rather than an error.
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("uri", null),
                        entry.optString("description", null), type != null ? AudioItem.TrackType.valueOf(type) : null);
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            // Set after the items and unchecked; getCurrentIndex gives -1 if the saved index no
            // longer fits.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
