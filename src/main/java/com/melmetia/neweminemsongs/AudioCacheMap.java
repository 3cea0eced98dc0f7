/*
 * Keeps one CacheItem per uri in insertion order and implements the AudioCacheStore operations
 * over them. Setters create an entry on first use through itemFor, while getters and contains
 * never add one and answer unknown uris from CacheItem.empty(), which gives a path of "", NONE, 0
 * and false. Only the two status setters notify the listener; progress, path and downloaded change
 * without notice. writeToParcel and the Parcel constructor must keep the same field order, because
 * AudioCacheSaver and AudioCacheLoader store and restore the map in that form.
 */
package com.melmetia.neweminemsongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCacheStore that holds the entries by uri. It travels whole in intents and is saved to
 * a file in its parcel form; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * The LinkedHashMap keeps insertion order, so the parcel writes and restores entries in the
     * order they were first recorded.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Fixed at construction: the default constructor derives it from external storage, while the
     * parcel constructor takes the saved value, so a loaded map keeps the directory it was saved
     * with.
     */
    private final String cacheDirectory;
    /**
     * It is not written to the parcel, so a map rebuilt from a parcel starts with no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        cacheDirectory = new File(Environment.getExternalStorageDirectory(),
                "com.melmetia.neweminemsongs").getAbsolutePath();
    }

    private AudioCacheMap(Parcel in) {
        cacheDirectory = in.readString();
        // The count comes first, then each entry as uri, path, status name, progress and 0 or 1
        // for downloaded, the order writeToParcel uses.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = new CacheItem(in.readString());
            item.path = in.readString();
            // valueOf throws IllegalArgumentException on an unknown name, which AudioCacheLoader
            // catches as a RuntimeException.
            item.status = CacheItem.Status.valueOf(in.readString());
            item.progress = in.readInt();
            item.downloaded = in.readInt() != 0;
            items.put(item.uri, item);
        }
    }

    /**
     * The setters use this so that any write records the uri; a new entry starts with path "" and
     * status NONE.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.Status status) {
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A new empty item is made on each call, so writes to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        CacheItem item = itemFor(uri);
        item.progress = progress;
        item.status = status;
        statusChanged(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        itemFor(uri).status = status;
        statusChanged(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getPartialPath(String uri) {
        String path = getFilePath(uri);
        // An empty path means no file is assigned and so no partial path either; "/music/s.mp3"
        // gives "/music/s.mp3.part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * A path in the cache directory, named after the uri's last segment, that no entry holds and
     * no file, whole or partial, stands at.
     */
    @Override
    public String generatePath(String uri) {
        String name = uri.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        if (name.length() == 0)
            name = "song";
        File file = new File(cacheDirectory, name);
        // Candidates run song.mp3, 1_song.mp3, 2_song.mp3 and on, skipping any whose file or .part
        // file exists or whose path another entry already holds.
        for (int i = 1; file.exists() || new File(file + ".part").exists() || isUsed(file.getPath()); i++)
            file = new File(cacheDirectory, i + "_" + name);
        return file.getPath();
    }

    /**
     * A linear scan over every entry's path.
     */
    private boolean isUsed(String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.path))
                return true;
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cacheDirectory);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
