package com.mivorio.dev453956.app910069;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache of one cache file: a CacheItem per track URL. Changes of status or
 * availability are told to statusListener. The map is saved to and loaded from the app's private
 * files as a plain Data stream (write, read).
 */
public class AudioCacheMap {

    /** Called by the map when it removes a file. */
    public interface DeleteListener {
        void onFileRemoved(String key, String fileName, boolean deleted);
    }

    /** Stands for "no map"; AudioCacheService replaces it before use. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Directory of the downloaded files, set by AudioCacheService.onCreate (setDirectory). */
    static String directory = "";

    /**
     * Written first by write, and read rejects any other value, so it must change whenever the
     * record layout changes.
     */
    private static final int FORMAT_VERSION = 1;

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Concurrent because the saver and updater services use a published map on their worker
     * threads while other code also uses it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The app's external files when mounted, else its internal files. */
    static void setDirectory(Context context) {
        // Null when external storage is unavailable; the internal files directory is used then.
        File dir = context.getExternalFilesDir("audio_cache");
        directory = (dir != null ? dir : new File(context.getFilesDir(), "audio_cache")).getAbsolutePath();
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /** The entry of key, created when missing; null for an empty key. */
    private CacheItem obtain(String key) {
        // Empty keys never get an entry, so every setter ignores them.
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

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        // Copied to a local so the null check and the call see the same listener even if another
        // thread clears the field.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = find(key);
        // A missing or null key reports NONE, never null.
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /** True when key has a kept download, not only a status or a saved position. */
    public boolean hasEntry(String key) {
        CacheItem item = find(key);
        return item != null && item.available;
    }

    /** True when key has any entry. */
    public boolean isInCache(String key) {
        return find(key) != null;
    }

    /** The entry of key, or an empty one. */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public int getProgress(String key) {
        CacheItem item = find(key);
        // -1 means no entry; mergeFrom also treats any negative position as none saved.
        return item != null ? item.progress : -1;
    }

    public String getDirectory() {
        return directory;
    }

    /** Absolute path of key's download, "" when none is recorded. */
    public String getFilePath(String key) {
        CacheItem item = find(key);
        return item != null && item.fileName != null && item.fileName.length() > 0
                ? new File(directory, item.fileName).getAbsolutePath() : "";
    }

    /**
     * The file name for url's download: its last path segment made safe, after the hash of the
     * whole URL so that two URLs do not share a file.
     */
    public String makeFileName(String url) {
        String path = url.replaceAll("[?#].*$", "");
        String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 64 characters, so the extension survives the cut.
        if (last.length() > 64) {
            last = last.substring(last.length() - 64);
        }
        // A negative hash prints as 8 hex digits. A URL ending in / has an empty last segment and
        // gets the name audio.
        return Integer.toHexString(url.hashCode()) + "_" + (last.length() > 0 ? last : "audio");
    }

    /**
     * Creates the entry when needed but leaves status and availability alone and tells no
     * listener.
     */
    public void setFileName(String url, String fileName) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.fileName = fileName;
        }
    }

    /** Marks key's download as kept (or not); a change is told to the listener. */
    public void setPersistent(String key, boolean persistent) {
        CacheItem item = obtain(key);
        // Only a real change is reported. The listener gets the unchanged status, so it can redraw
        // availability.
        if (item != null && item.available != persistent) {
            item.available = persistent;
            notifyStatus(key, item.status);
        }
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = obtain(key);
        // Setting the same status again tells the listener nothing.
        if (item != null && item.status != status) {
            item.status = status;
            notifyStatus(key, status);
        }
    }

    /** Saves a playback position (ms); not told to the listener. */
    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        // The position is set first, so a listener told of the status can already read the new
        // position.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in the entries of other, the newer ones: they replace this map's entries, except
     * that a status of NONE, no saved position or no recorded file keeps what this map knows.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A null map has nothing to give, and merging a map into itself would change nothing.
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem from = e.getValue();
            // Empty keys in other are skipped, as obtain makes no entry for them.
            CacheItem item = obtain(e.getKey());
            if (item == null) {
                continue;
            }
            if (from.status != CacheItem.CacheItemStatus.NONE) {
                item.status = from.status;
            }
            // A negative position in other means none saved, so this map's position is kept.
            if (from.progress >= 0) {
                item.progress = from.progress;
            }
            if (from.fileName != null && from.fileName.length() > 0) {
                // Availability is taken only together with a file name, so a kept flag never comes
                // without a file.
                item.fileName = from.fileName;
                item.available = from.available;
            }
        }
    }

    /** Writes the map to file through a temporary file, so that no reader sees half a file. */
    void write(File file) throws IOException {
        // Locked on the class, not the map: two map objects writing the same file never share the
        // temporary file.
        synchronized (AudioCacheMap.class) {
            File tmp = new File(file.getPath() + ".tmp");
            // A copy, so entries added during the write cannot make the written count differ from
            // the number of records.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                out.writeInt(FORMAT_VERSION);
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    // A null file name is stored as an empty one, and getFilePath treats both as
                    // no file.
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    out.writeBoolean(item.available);
                    // Status is stored by enum name. Renaming a constant makes older files fail in
                    // read.
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            } finally {
                out.close();
            }
            // If the rename fails, the old file stays as it was and the .tmp file is left behind.
            if (!tmp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /** Reads a map written by write; it has no listeners. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Fields must be read in the order write wrote them.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache file format: " + file);
            }
            // A negative count reads no entries.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.available = in.readBoolean();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                // A download saved while running did not outlive its process: it is queued again.
                if (item.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheItemStatus.QUEUED;
                }
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown status name. It is turned
            // into an IOException, so callers report ERROR.
            throw new IOException("Bad cache file: " + file, e);
        } finally {
            in.close();
        }
        return map;
    }
}
