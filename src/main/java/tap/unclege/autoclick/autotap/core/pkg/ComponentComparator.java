/*
 * Orders ComponentName values. Null sorts first, two nulls compare equal, and equal package and
 * short class name compare as 0. Everything else falls back to ComponentName.compareTo; compare
 * casts its arguments, so other types throw ClassCastException.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.content.ComponentName;
import android.text.TextUtils;

import java.util.Comparator;

public class ComponentComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareComponents((ComponentName) lhs, (ComponentName) rhs);
    }

    public int compareComponents(ComponentName a, ComponentName b) {
        if (a == null && b == null) {
            return 0;
        } else if (a != null && b == null) {
            return 1;
        } else if (a == null /* && b != null */) {
            return -1;
        }

        String pa = a.getPackageName(), pb = b.getPackageName();
        String ca = a.getShortClassName(), cb = b.getShortClassName();

        if (TextUtils.equals(pa, pb) && TextUtils.equals(ca, cb)) {
            return 0;
        }

        return a.compareTo(b);
    }
}
