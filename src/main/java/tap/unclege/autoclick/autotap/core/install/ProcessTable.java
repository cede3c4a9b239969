/*
 * Maps pids to process names read from /proc and keeps them in a cache that every lookup
 * refreshes. All access to the cache goes through the names lock. scan rebuilds the cache
 * wholesale, getProcessName updates one pid, and getPid trusts a cached pid only after reading it
 * again.
 */
package tap.unclege.autoclick.autotap.core.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Process names by pid, read from /proc/<pid>/cmdline, so only the processes this app may read
 * (those of its own uid) are seen. init takes the first snapshot. getProcessName always reads the
 * pid again; getPid reads /proc again when the snapshot has no live process of that name.
 */
enum ProcessTable {
    INSTANCE;

    private static final String TAG = ProcessTable.class.getSimpleName();

    private final Map<Integer, String> names = new HashMap<>();

    void init() {
        synchronized (names) {
            scan();
            AppLog.debug(TAG, "init: %d processes", names.size());
        }
    }

    /**
     * Null when no process with the pid can be read.
     */
    String getProcessName(int pid) {
        // Read outside the lock because it touches the file system. The cache entry is then
        // dropped for a vanished pid, or overwritten with the current name.
        String name = readName(pid);
        synchronized (names) {
            if (name == null) {
                names.remove(pid);
            } else {
                names.put(pid, name);
            }
        }
        return name;
    }

    /**
     * -1 when no readable process has the name.
     */
    int getPid(String processName) {
        synchronized (names) {
            for (Map.Entry<Integer, String> entry : names.entrySet()) {
                // the pid may have ended or been reused since the snapshot
                if (entry.getValue().equals(processName) && processName.equals(readName(entry.getKey()))) {
                    return entry.getKey();
                }
            }
            // No cached pid still carries the name, so the cache is rebuilt. A pid found by this
            // scan was read just now and is returned without a second check.
            scan();
            for (Map.Entry<Integer, String> entry : names.entrySet()) {
                if (entry.getValue().equals(processName)) {
                    return entry.getKey();
                }
            }
        }
        return -1;
    }

    private void scan() {
        // Cleared first, so pids that ended since the last scan leave the cache. If /proc cannot
        // be listed, the cache stays empty.
        names.clear();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            int pid;
            try {
                // /proc also holds non-numeric entries such as self and meminfo; only numeric
                // names are pids.
                pid = Integer.parseInt(dir.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            String name = readName(pid);
            if (name != null) {
                names.put(pid, name);
            }
        }
    }

    /**
     * cmdline holds the arguments separated by NUL bytes; the first one is the process name.
     */
    private static String readName(int pid) {
        byte[] buffer = new byte[256];
        int length;
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            length = in.read(buffer);
        } catch (IOException e) {
            return null;
        }
        int end = 0;
        // An empty cmdline makes read return -1 or 0, so end stays 0 and null comes back. A name
        // with no NUL in its first 256 bytes is cut there.
        while (end < length && buffer[end] != 0) {
            end++;
        }
        String name = new String(buffer, 0, end).trim();
        return name.isEmpty() ? null : name;
    }
}
