/*
 * Maps a virtual process slot number (vpid) to names of host-side stubs: content provider
 * authorities and URIs, and activity and dialog stub components. When the package's cached setting
 * is bits64Only, the 64-bit host package and 64-bit stub classes are chosen; otherwise, including
 * when no setting exists, the regular ones are used. Slot names use "P" plus an index zero-padded
 * to two digits, and parseSlotIndex reads the index back from a name's last two characters.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.stub.ActivityStub;
import tap.unclege.autoclick.autotap.core.stub.ActivityStub64;
import tap.unclege.autoclick.autotap.core.stub.ContentProviderStub;
import tap.unclege.autoclick.autotap.core.stub.DialogStub;
import tap.unclege.autoclick.autotap.core.stub.DialogStub64;

public class VpidUtils {
    /**
     * Public and non-final, so other code can change it at runtime.
     */
    public static int slotCount = 30;

    /**
     * For vpid 5 the result is the authority followed by "_P05". %02d only sets a minimum width,
     * so vpid 123 gives "_P123".
     */
    public static String getProviderAuthority(Context context, int vpid, String packageName) {
        InstalledPackageCache.PackageSetting setting = InstalledPackageCache.getInstance(context).getPackageSetting(packageName);
        if (setting != null && setting.bits64Only) {
            return String.format(Locale.ENGLISH, "%s_P%02d", ContentProviderStub.AUTHORITY_64, Integer.valueOf(vpid));
        }
        return String.format(Locale.ENGLISH, "%s_P%02d", ContentProviderStub.AUTHORITY, Integer.valueOf(vpid));
    }

    public static Uri getProviderUri(Context context, int vpid, String packageName) {
        return Uri.parse("content://" + getProviderAuthority(context, vpid, packageName));
    }

    public static String formatSlotName(int index) {
        // For index 7 this returns "P07".
        return String.format(Locale.ENGLISH, "P%02d", Integer.valueOf(index));
    }

    // The slot index is the last two digits of the name
    public static int parseSlotIndex(String slotName) {
        // Only names carrying the stub process prefix are parsed. A name ending in "P07" gives 7;
        // a name whose last two characters are not digits, or that is shorter than two characters,
        // makes parsing throw and gives -1.
        if (slotName != null && slotName.startsWith(AppInfo.getStubProcessPrefix())) {
            try {
                int length = slotName.length();
                return Integer.parseInt(slotName.substring(length - 2, length));
            } catch (Exception ignored) {
                return -1;
            }
        }
        return -1;
    }

    public static ComponentName getActivityComponent(Context context, String packageName, int vpid) {
        InstalledPackageCache.PackageSetting setting = InstalledPackageCache.getInstance(context).getPackageSetting(packageName);
        String hostPackageName = AppInfo.getHostPackageName();
        String abi64PackageName = AppInfo.getHost64PackageName();
        if (setting != null && setting.bits64Only) {
            // The class name has the form Outer$P05, which is the binary name of a nested class,
            // so the stub class needs one nested class per slot.
            return new ComponentName(abi64PackageName, ActivityStub64.class.getName() + String.format(Locale.ENGLISH, "$P%02d", Integer.valueOf(vpid)));
        }
        return new ComponentName(hostPackageName, ActivityStub.class.getName() + String.format(Locale.ENGLISH, "$P%02d", Integer.valueOf(vpid)));
    }

    /**
     * Chooses the host package and stub class the same way getActivityComponent does, but uses the
     * dialog stub classes.
     */
    public static ComponentName getDialogComponent(Context context, String packageName, int vpid) {
        InstalledPackageCache.PackageSetting setting = InstalledPackageCache.getInstance(context).getPackageSetting(packageName);
        String hostPackageName = AppInfo.getHostPackageName();
        String abi64PackageName = AppInfo.getHost64PackageName();
        if (setting != null && setting.bits64Only) {
            return new ComponentName(abi64PackageName, DialogStub64.class.getName() + String.format(Locale.ENGLISH, "$P%02d", Integer.valueOf(vpid)));
        }
        return new ComponentName(hostPackageName, DialogStub.class.getName() + String.format(Locale.ENGLISH, "$P%02d", Integer.valueOf(vpid)));
    }
}
