/*
 * A single-instance enum that reads /proc/<pid>/status and parses the owning uid from it. Nothing
 * is cached, so every call reads the file again.
 */
package tap.unclege.autoclick.autotap.core.activity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Facts about other processes of the device, read from /proc.
 */
public enum ProcessManager {
    INSTANCE;

    private static final String TAG = ProcessManager.class.getSimpleName();

    /**
     * The real uid that owns the process: the first value of the "Uid:" line of
     * /proc/<pid>/status. -1 when the process cannot be read.
     */
    public int getProcessOwner(int pid) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    // Example: for "Uid:\t10123\t10123\t10123\t10123" the text after "Uid:" is
                    // trimmed and split on whitespace, and the first value, 10123, is returned.
                    return Integer.parseInt(line.substring("Uid:".length()).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException | NumberFormatException e) {
            AppLog.debug(TAG, "getProcessOwner failed: %d, %s", pid, e);
        }
        return -1;
    }
}
