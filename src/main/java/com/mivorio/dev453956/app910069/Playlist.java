package com.mivorio.dev453956.app910069;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shared by the list screen, the episode screen,
 * the playlist manager and the audio service. It is built from the track arrays (PlaylistExpander
 * in the screen, Expander in the manager) and saved and loaded as JSON through Store.
 */
public class Playlist {
    public enum SortMode { MANUAL }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why next() is called: the user skipped (MANUAL) or the current track ended (COMPLETED). */
    public enum Trigger { MANUAL, COMPLETED }

    /**
     * Shared by every playlist and created on first use by init(), which order() calls before
     * shuffling.
     */
    private static Random random;

    /**
     * id is the playlist's path, e.g. "Podcast35519/podcast_playlist_910069_453956_35519";
     * ownerName is its first segment and folder (where ASSET tracks live) everything before its
     * last '/'. source is the file a playlist was loaded from, null when built in memory.
     */
    public String id, title, detailClassName, ownerName = "", folder = "", source;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public SortMode sortMode = SortMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the items were built from their source (not when the file was written). */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * volatile, so a state written on one thread is seen by the others.
     */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Numbering across expansions: each expansion adds one group of items; groupIds holds the id
     * of every group so far (baseGroupId + group index), lastGroupIndex the index of the latest
     * group and lastIndex the running index of the latest item (-1: none yet).
     */
    public int[] groupIds = new int[0];
    public int baseGroupId = 1, lastGroupIndex = -1, lastIndex = -1;

    /**
     * items is public and can change, so this may go out of range. getCurrentIndex checks it on
     * every read.
     */
    private volatile int currentIndex = -1;
    /**
     * The cached shuffle permutation, reused while its length equals size().
     */
    private int[] shuffleOrder;

    Playlist() {
    }

    /**
     * Makes the playlist a Store has loaded; the file it came from becomes source.
     */
    public Playlist(Store store, Context context) {
        // A store that has loaded nothing leaves an empty playlist with a null id.
        if (store.data != null) {
            copyFrom(store.data);
            // copyFrom does not copy source, so it is set here.
            source = store.data.source;
        }
    }

    /**
     * Sets up the random source that shuffle orders are drawn from; later calls keep it.
     */
    public static synchronized void init() {
        // synchronized, so two threads calling at once still create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether this app's playlist is expanded and saved by the playlist manager (true) or built
     * in the list screen from the track arrays each time (false), as the app's setting
     * R.bool.Podcast35519_playlist_expandable says.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Podcast35519_playlist_expandable);
    }

    private void copyFrom(Playlist p) {
        id = p.id;
        title = p.title;
        detailClassName = p.detailClassName;
        ownerName = p.ownerName;
        folder = p.folder;
        playOrder = p.playOrder;
        sortMode = p.sortMode;
        repeatMode = p.repeatMode;
        timestamp = p.timestamp;
        // A new list, so adding or removing items here leaves p unchanged; the AudioItem objects
        // are shared. A null list becomes empty.
        items = p.items != null ? new ArrayList<>(p.items) : new ArrayList<AudioItem>();
        // Cloned, so the two playlists' group numbering can grow apart.
        groupIds = p.groupIds.clone();
        baseGroupId = p.baseGroupId;
        lastGroupIndex = p.lastGroupIndex;
        lastIndex = p.lastIndex;
        // Copied as it is, not through getCurrentIndex, so it still points into the items copied
        // above.
        currentIndex = p.currentIndex;
    }

    /** Sets id, title, ownerName and folder from a path such as "Owner/name". */
    private void setPath(String path) {
        // "Podcast35519/podcast_playlist_910069_453956_35519" gives title
        // "podcast_playlist_910069_453956_35519", ownerName and folder "Podcast35519". "a/b/c"
        // gives title "c", ownerName "a", folder "a/b". A path without '/' is both title and
        // ownerName, with folder "".
        id = path;
        // A null path leaves title, ownerName and folder as they were.
        if (path == null) {
            return;
        }
        int first = path.indexOf('/'), last = path.lastIndexOf('/');
        title = path.substring(last + 1);
        ownerName = first == -1 ? path : path.substring(0, first);
        folder = last == -1 ? "" : path.substring(0, last);
    }

    /** groupIds with the id of group groupIndex appended. */
    private static int[] addGroup(int[] groupIds, int baseGroupId, int groupIndex) {
        int[] ids = Arrays.copyOf(groupIds, groupIds.length + 1);
        // groupIds {1}, baseGroupId 1, groupIndex 1 gives {1, 2}.
        ids[groupIds.length] = baseGroupId + groupIndex;
        return ids;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** Null when index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        // Read once, so a write from another thread cannot change it between the range check and
        // the return.
        int index = currentIndex;
        return isValidIndex(index) ? index : -1;
    }

    /** An invalid index clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** Index of the first item with this uri, -1 if none. */
    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0, n = size(); i < n; i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The cache key of item index (its uri), null when out of range. */
    public String getKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist (same id), possibly another instance or another build of it. */
    public boolean isSameAs(Playlist other) {
        // With a null id, only the same instance matches.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The play order as item indexes. A shuffle order is kept until the size changes or a new
     * round starts.
     */
    private int[] order(boolean newRound) {
        int n = size();
        boolean shuffle = playOrder == PlayOrder.SHUFFLE;
        // The cached order is reused only within a round and while no items were added or removed.
        if (shuffle && !newRound && shuffleOrder != null && shuffleOrder.length == n) {
            return shuffleOrder;
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        if (!shuffle) {
            return order;
        }
        // random exists even when nobody called init() before.
        init();
        // Fisher–Yates shuffle: every order of the n items is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1), t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The current track goes first, or last in a new round so it is not played twice in a
        // row.
        int current = getCurrentIndex(), position = positionOf(order, current);
        // With no current track (or an out-of-range one), the order stays as drawn.
        if (position != -1) {
            // For example, with n 5 and current 2, the new round ends with 2 at position 4, so it
            // is not replayed at once.
            int target = newRound ? n - 1 : 0;
            order[position] = order[target];
            order[target] = current;
        }
        // Only shuffle orders are cached; a SEQUENTIAL order is rebuilt on each call.
        shuffleOrder = order;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns the new current index. With no current
     * track it goes to the first. At the end of the list: OFF ends (-1, no current track),
     * ALL_TRACKS starts again from the first (a new shuffle round in SHUFFLE). ONE_TRACK keeps
     * the same index when the track COMPLETED, and on a MANUAL skip moves on like ALL_TRACKS.
     * An empty playlist always gives -1.
     */
    public int next(Trigger trigger) {
        int n = size();
        if (n == 0) {
            // An empty playlist also clears the current track.
            currentIndex = -1;
            return -1;
        }
        int current = getCurrentIndex();
        // ONE_TRACK repeats only after completion. With no current track it starts normally below.
        if (current != -1 && repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.COMPLETED) {
            return current;
        }
        int[] order = order(false);
        // With no current track, position is -1, so position + 1 is 0, the first track in play
        // order.
        int position = positionOf(order, current);
        if (position + 1 < n) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.OFF) {
            // OFF ends the list and clears the current track, so previous() would then go to the
            // last track.
            currentIndex = -1;
        } else {
            // In SHUFFLE, order(true) reshuffles and puts the track just played last. In
            // SEQUENTIAL this is index 0.
            currentIndex = order(true)[0];
        }
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns the new current index. From the
     * first track ALL_TRACKS wraps to the last, the other modes stay on the first; with no
     * current track (e.g. after the list ended) it goes to the last. Empty playlist: -1.
     */
    public int previous() {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
            return -1;
        }
        int[] order = order(false);
        int position = positionOf(order, getCurrentIndex());
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[n - 1];
        } else {
            currentIndex = order[0];
        }
        return currentIndex;
    }

    /**
     * Saves a playlist to, and loads one from, an app-private file as JSON. state is written by
     * the playlist manager's main thread (cancel) while its worker thread loads or saves.
     */
    public static class Store {
        public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile, because cancel is written on the main thread while the worker reads it.
         */
        public volatile State state;
        /** The playlist's timestamp, which the manager compares with its max age. */
        public long timestamp;
        private Playlist data;

        /** A store to load into. */
        public Store() {
        }

        /** A store holding a copy of playlist, to write. */
        public Store(Playlist playlist) {
            // A copy, so changes to playlist after this point do not reach the file being written.
            data = new Playlist();
            data.copyFrom(playlist);
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes the playlist as UTF-8 JSON; the caller opens, flushes and closes the stream.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // JSONObject.put with a null value removes the key, so a null field is left out
                // and reads back through optString's null fallback.
                json.put("id", data.id);
                json.put("title", data.title);
                json.put("detailClassName", data.detailClassName);
                json.put("ownerName", data.ownerName);
                json.put("folder", data.folder);
                json.put("playOrder", data.playOrder.name());
                json.put("sortMode", data.sortMode.name());
                json.put("repeatMode", data.repeatMode.name());
                // getCurrentIndex writes -1 for an out-of-range index.
                json.put("currentIndex", data.getCurrentIndex());
                json.put("baseGroupId", data.baseGroupId);
                json.put("lastGroupIndex", data.lastGroupIndex);
                json.put("lastIndex", data.lastIndex);
                JSONArray groups = new JSONArray();
                for (int groupId : data.groupIds) {
                    groups.put(groupId);
                }
                json.put("groupIds", groups);
                JSONArray items = new JSONArray();
                for (AudioItem item : data.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("date", item.date);
                    o.put("duration", item.duration);
                    // type must not be null; its name is read back with AudioItem.Type.valueOf.
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                // Encoded as UTF-8 to match bytes.toString("UTF-8") in load.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e.toString());
            }
        }

        /**
         * Reads fileName from the app's private files. Throws FileNotFoundException when there is
         * no such file and IOException when it cannot be read or is not a saved playlist (state
         * FAILED). Returns early, leaving state CANCELLED, once cancelled.
         */
        public void load(Context context, String fileName) throws IOException {
            // A cancel that came before loading is kept; otherwise the state becomes LOADING.
            if (state != State.CANCELLED) {
                state = State.LOADING;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // A cancel stops the read and returns with data and timestamp unchanged.
                        // The finally block still closes the stream.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The whole file is read before decoding, so a multi-byte character split across
                // two buffers stays intact.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.detailClassName = json.optString("detailClassName", null);
                p.ownerName = json.optString("ownerName", "");
                p.folder = json.optString("folder", "");
                // getString throws JSONException for a missing key, and valueOf throws
                // IllegalArgumentException for an unknown name. Both end in FAILED.
                p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                p.sortMode = SortMode.valueOf(json.getString("sortMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.timestamp = json.getLong("timestamp");
                p.baseGroupId = json.getInt("baseGroupId");
                p.lastGroupIndex = json.getInt("lastGroupIndex");
                p.lastIndex = json.getInt("lastIndex");
                JSONArray groups = json.getJSONArray("groupIds");
                p.groupIds = new int[groups.length()];
                for (int i = 0; i < p.groupIds.length; i++) {
                    p.groupIds[i] = groups.getInt(i);
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0, n = items.length(); i < n; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    p.items.add(new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), o.optString("artist", null),
                            o.optString("album", null), o.optString("date", null),
                            o.optInt("duration", 0), AudioItem.Type.valueOf(o.getString("type"))));
                }
                // Set after the items are added, because the index is checked against them. An
                // out-of-range index becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                p.source = fileName;
                // data and timestamp are set even when a cancel arrives after the item loop; only
                // state stays CANCELLED.
                data = p;
                timestamp = p.timestamp;
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf with an unknown enum name.
                state = State.FAILED;
                throw new IOException(fileName + ": not a saved playlist: " + e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * The playlist manager's worker for EXPAND: builds the items from the four track arrays as
     * the list screen's inline path does, as the next group after the numbering copied in from
     * the current playlist. cancel() may come from another thread.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, because cancel() may run on another thread while expand reads the state.
         */
        public volatile State state = State.PENDING;
        public int[] groupIds = new int[0];
        public int baseGroupId = 1, lastGroupIndex = -1, lastIndex = -1;
        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();
        private long timestamp;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Stops a pending or running expansion; a finished one stays as it is. */
        public synchronized void cancel() {
            // synchronized together with moveTo, so a cancel cannot fall between a state check and
            // the update that follows it.
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Changes the state only from the expected one and reports whether it did, so a CANCELLED
         * state is never overwritten.
         */
        private synchronized boolean moveTo(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /**
         * Fills the items; the arrays must have equal lengths and the track types must be
         * AudioItem.Type names, otherwise the expansion FAILS. Returns this, for toPlaylist().
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Runs at most once. A second call, or a call after cancel, returns without touching
            // the items.
            if (!moveTo(State.PENDING, State.RUNNING)) {
                return this;
            }
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                moveTo(State.RUNNING, State.FAILED);
                return this;
            }
            try {
                for (int i = 0; i < files.length; i++) {
                    // A cancel leaves state CANCELLED with the items built so far; toPlaylist then
                    // gives null.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not a Type
                    // constant, which ends in FAILED.
                    builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            } catch (IllegalArgumentException e) {
                moveTo(State.RUNNING, State.FAILED);
                return this;
            }
            // An empty expansion adds no group. From baseGroupId 1, lastGroupIndex -1 and
            // lastIndex -1, 10 items give lastGroupIndex 0, groupIds {1} and lastIndex 9. A next
            // expansion of 5 items gives lastGroupIndex 1, {1, 2} and lastIndex 14.
            if (!items.isEmpty()) {
                lastGroupIndex++;
                groupIds = addGroup(groupIds, baseGroupId, lastGroupIndex);
                lastIndex += items.size();
            }
            timestamp = System.currentTimeMillis();
            // Does nothing if a cancel came after the loop; the state then stays CANCELLED.
            moveTo(State.RUNNING, State.DONE);
            return this;
        }

        /** The expanded playlist, or null unless the expansion is DONE. */
        public Playlist toPlaylist() {
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist();
            // setPath also sets a title, which the given title then replaces.
            playlist.setPath(id);
            playlist.title = title;
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = timestamp;
            // Cloned, so this expander's numbering and the playlist's stay separate.
            playlist.groupIds = groupIds.clone();
            playlist.baseGroupId = baseGroupId;
            playlist.lastGroupIndex = lastGroupIndex;
            playlist.lastIndex = lastIndex;
            return playlist;
        }
    }

    /**
     * The list screen's builder: it sets the fields (filling items itself) and calls build().
     * id, title, ownerName and folder come from path.
     */
    public static class PlaylistExpander {
        public enum ExpandState { EXPANDING, DONE, CANCELLED }

        public String path;
        public ExpandState state;
        public List<AudioItem> items;
        public long timestamp;
        public SortMode sortMode = SortMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailClassName;

        /** The context is not needed to build; callers pass the screen. */
        public PlaylistExpander(Context context) {
        }

        /**
         * A playlist of the items so far (none when items is null), numbered as the first group.
         */
        public Playlist build() {
            // A new playlist starts with no current track.
            Playlist playlist = new Playlist();
            playlist.setPath(path);
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            // Numbered as the first group, like Expander's first expansion: lastGroupIndex 0,
            // groupIds {1} with the default baseGroupId, and lastIndex size - 1 (10 items give 9).
            if (!playlist.items.isEmpty()) {
                playlist.lastGroupIndex = 0;
                playlist.groupIds = addGroup(playlist.groupIds, playlist.baseGroupId, 0);
                playlist.lastIndex = playlist.items.size() - 1;
            }
            playlist.timestamp = timestamp;
            // A null setting keeps the Playlist default.
            if (sortMode != null) {
                playlist.sortMode = sortMode;
            }
            if (playOrder != null) {
                playlist.playOrder = playOrder;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.detailClassName = detailClassName;
            return playlist;
        }
    }
}
