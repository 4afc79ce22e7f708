/*
 * Tracks the external storage volumes the app can use and gives each a stable numeric id for the
 * life of the process. getAvailableVolumes rescans from the app's external cache directories: it
 * marks every known volume unavailable, marks the mounted ones available again, and adds new paths
 * with fresh ids. getPathById only reads the result of the latest scan. A volume is therefore
 * found by id only after getAvailableVolumes has run, and only while that scan saw it mounted.
 * Both public methods are synchronized on the instance, and the scan runs inside them.
 */
package com.pribenix.akconnect.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.pribenix.upnp.log.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton. initialize must run before getInstance, which throws otherwise. The
 * Context is held weakly, so scans rely on it still being alive.
 */
public class StorageManager {
    private final String tag;
    private final WeakReference<Context> contextRef;

    private static StorageManager instance = null;

    /**
     * Keyed by volume root path. Entries are never removed, only flagged unavailable, so an id
     * survives a volume going away and coming back at the same path.
     */
    private Map<String, StorageVolume> volumes;
    /**
     * Next id to assign. It starts at 1 and only increases, so ids are never reused within the
     * process.
     */
    private int nextId;

    private StorageManager(Context context) {
        tag = LogUtil.getTag(StorageManager.class);
        contextRef = new WeakReference<>(context);
        volumes = new HashMap<>();
        nextId = 1;
    }

    public static StorageManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not initialized. You must call StorageUtils.initialize() before getInstance()");
        }
        return instance;
    }

    /**
     * Finds the root of the volume that holds a directory by climbing to parents while each
     * reports the same total space. For a cache directory several levels below a card's root,
     * every ancestor up to that root reports the card's size, and the climb stops when the next
     * parent reports a different size. Null input returns null.
     */
    private String getVolumePath(File directory) {
        if (directory != null) {
            File file = directory;
            long size = file.getTotalSpace();
            // Walk up while the parent still reports the same volume size
            while (true) {
                File parent = file.getParentFile();
                if (parent != null && parent.getTotalSpace() == size) {
                    file = parent;
                    continue;
                }
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Only the first call creates the instance; later calls are ignored, even with a different
     * Context.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new StorageManager(context);
        }
    }

    private Context getContext() {
        return contextRef.get();
    }

    /**
     * Called only from getAvailableVolumes, under its lock.
     */
    private void refreshVolumes() {
        for (StorageVolume volume : volumes.values()) {
            volume.setAvailable(false);
        }

        // Each entry is one per-volume app cache directory. Entries can be null when a volume is
        // unavailable, and only mounted ones are counted.
        File[] dirs = ContextCompat.getExternalCacheDirs(getContext());
        if (dirs != null && dirs.length != 0) {
            File externalStorage = Environment.getExternalStorageDirectory();
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                if (Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir))) {
                    boolean emulated = false;
                    String path;
                    // Directories under the primary external storage path all collapse to that
                    // root, with the emulated flag taken from Environment. Any other mounted
                    // directory is treated as a separate volume, with emulated left false.
                    if (dir.getAbsolutePath().startsWith(externalStorage.getAbsolutePath())) {
                        path = externalStorage.getAbsolutePath();
                        emulated = Environment.isExternalStorageEmulated();
                    } else {
                        path = getVolumePath(dir);
                    }
                    if (LogUtil.isEnabled()) {
                        LogUtil.info(tag, String.format(Locale.US, "%s Storage - %s", emulated ? "Internal" : "External", path));
                    }

                    // A known path with the same emulated flag keeps its id. If the flag has
                    // changed, a new volume with a new id replaces the entry for that path.
                    StorageVolume volume = volumes.get(path);
                    if (volume != null && volume.isEmulated() == emulated) {
                        volume.setAvailable(true);
                    } else {
                        StorageVolume newVolume = new StorageVolume(nextId++, path, emulated);
                        volumes.put(path, newVolume);
                    }
                }
            }
        }
    }

    /**
     * Does not rescan. Returns null if the id is unknown or if its volume was unavailable at the
     * last scan. Ids are unique, so stopping at the first match loses nothing.
     */
    public synchronized String getPathById(int id) {
        for (StorageVolume volume: volumes.values()) {
            if (volume.getId() != id) {
                continue;
            }

            if (volume.isAvailable()) {
                return volume.getPath();
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Emulated volumes are inserted at the front, so primary shared storage comes before the
     * others. The order among the rest follows HashMap iteration and is not fixed.
     */
    public synchronized StorageVolume[] getAvailableVolumes() {
        refreshVolumes();
        ArrayList<StorageVolume> availableVolumes = new ArrayList<>();

        for (StorageVolume volume: volumes.values()) {
            if (volume.isAvailable()) {
                if (volume.isEmulated()) {
                    availableVolumes.add(0, volume);
                } else {
                    availableVolumes.add(volume);
                }
            }
        }

        return availableVolumes.toArray(new StorageVolume[availableVolumes.size()]);
    }

    /**
     * An inner class, so each volume holds a reference to its StorageManager. Only its
     * availability can change after construction.
     */
    public class StorageVolume {
        private final int id;
        private final String path;
        private final boolean emulated;
        private boolean available;

        StorageVolume(int id, String path, boolean emulated) {
            // A volume is created only for a directory the current scan found mounted, so it
            // starts available.
            available = true;
            this.id = id;
            this.path = path;
            this.emulated = emulated;
        }

        public int getId() {
            return id;
        }

        void setAvailable(boolean available) {
            this.available = available;
        }

        public String getPath() {
            return path;
        }

        public boolean isEmulated() {
            return emulated;
        }

        boolean isAvailable() {
            return available;
        }
    }
}
