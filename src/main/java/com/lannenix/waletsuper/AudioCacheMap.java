package com.lannenix.waletsuper;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries, a map of audio URI to CacheItem. It travels between AudioCacheService and its
 * saver and loader as a Parcelable intent extra, and is stored in a file by write/read. State
 * changes are passed to the CacheListener, which is neither parcelled nor stored.
 */
public class AudioCacheMap implements AudioDatabase, Parcelable {

    /** Shared instance that AudioCacheService replaces by a map of its own. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    CacheListener callback;

    public AudioCacheMap() {
    }

    /** Returns the entry of the key, created in state NONE when missing. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheState value) {
        CacheItem item = entry(key);
        if(item.status != value) {
            item.status = value;
            if(callback != null)
                callback.onStatusChanged(key, value);
        }
    }

    @Override
    public void setCallback(CacheListener listener) {
        callback = listener;
    }

    /** Returns the key's entry, or an empty item that is not stored when the key is missing. */
    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The cache folder on external storage, the app's own folder there. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lannenix.waletsuper/cache").getPath();
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).isAvailable();
    }

    @Override
    public CacheState getStatus(String key) {
        return getItem(key).getState();
    }

    @Override
    public void setStatus(String key, CacheState value) {
        changeStatus(key, value);
    }

    @Override
    public void setPath(String key, String path) {
        entry(key).path = path;
    }

    @Override
    public void setProgress(String key, int value) {
        entry(key).progress = value;
    }

    @Override
    public void setProgress(String key, int value, CacheState status) {
        entry(key).progress = value;
        changeStatus(key, status);
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    /** File name for the key: the hash of the whole URI, then the URI's last path segment. */
    @Override
    public String getFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");
    }

    @Override
    public String createPath(String key) {
        return new File(getCacheDirPath(), getFileName(key)).getPath();
    }

    @Override
    public void setAvailable(String key, boolean value) {
        entry(key).available = value;
    }

    ////////////////////////////////

    /**
     * Stores the entries: their count, then for each the URI, path, progress, state name and
     * available flag.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.available);
        }
    }

    /** Reads the entries stored by write. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for(int i = 0; i < count; i++) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.status = CacheState.valueOf(in.readUTF());
            item.available = in.readBoolean();
        }
        return map;
    }

    ////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for(Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            dest.writeInt(item.available ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for(int i = 0; i < count; i++) {
                CacheItem item = map.entry(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.status = CacheState.valueOf(source.readString());
                item.available = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
