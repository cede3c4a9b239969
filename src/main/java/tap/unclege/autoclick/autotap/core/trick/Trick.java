/*
 * Base class whose methods are the hook points a compatibility trick may override; each default
 * leaves the event alone. Intercept methods return false, meaning proceed normally, the three
 * policy getters return 1, and onStartIOHook does nothing.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Tricks是一些应用的兼容技巧
 */
public class Trick {
    public boolean interceptServiceArgs(Object data) {
        return false;
    }

    public boolean interceptConfiguration(Configuration config) {
        return false;
    }

    // 1 means no specific policy
    public int getReadPolicy(String path) {
        return 1;
    }

    public int getWritePolicy(String path) {
        return 1;
    }

    public int getExecPolicy(String path) {
        return 1;
    }

    /**
     * Called when the native I/O hook starts, the point where subclasses register their path
     * rules.
     */
    public void onStartIOHook() {
    }

    public boolean interceptProvider(String auth) {
        return false;
    }

    public boolean interceptIntent(Intent intent) {
        return false;
    }
}
