/*
 * Lists the GMS services that get replacement binders, each with a fixed integer code. fromCode
 * maps a code back by a linear search over values().
 */
package tap.unclege.autoclick.autotap.core.gms.common.model;

/**
 * The GMS services whose binders GmsServiceProvider replaces. The index is the code sent to the
 * provider as the call argument and read back by fromCode.
 */
public enum ComponentEntry {
    LOCATION_MANAGER(0),
    GEODATA(1),
    PLACE_DETECTION(2),
    AUTH(3);

    public final int index;

    ComponentEntry(int index) {
        this.index = index;
    }

    /**
     * Returns null for a code no entry has.
     */
    public static ComponentEntry fromCode(int code) {
        // For example, fromCode(3) returns AUTH, while fromCode(7) matches nothing and ends at
        // null.
        for (ComponentEntry entry : values()) {
            if (entry.index == code) {
                return entry;
            }
        }
        return null;
    }
}
