/*
 * Holds an enabled flag fixed at construction, with no setter.
 */
package tap.unclege.autoclick.autotap.core.state;

public class StateFlag {
    private boolean mEnabled;

    public StateFlag(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getEnabled() {
        return mEnabled;
    }
}
