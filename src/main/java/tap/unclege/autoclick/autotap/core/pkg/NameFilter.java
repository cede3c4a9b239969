/*
 * Checks whether a package name appears in a fixed whitelist or blacklist; both lists are built
 * empty here, so each check returns false.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import java.util.Arrays;
import java.util.List;

public class NameFilter {
    private static final List<String> whitelist = Arrays.asList(new String[0]);
    private static final List<String> blacklist = Arrays.asList(new String[0]);

    public static boolean isWhitelisted(String packageName) {
        return whitelist.contains(packageName);
    }

    public static boolean isBlacklisted(String packageName) {
        return blacklist.contains(packageName);
    }
}
