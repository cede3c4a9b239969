/*
 * Decides whether to drop a configuration change by checking the activity ActivityTracker reports
 * as current. It returns true only when that activity belongs to the one checked package and its
 * class is listed in ignoredActivities. With no current activity the change always goes through.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.app.Activity;
import android.content.ComponentName;
import android.content.res.Configuration;

import tap.unclege.autoclick.autotap.core.ActivityTracker;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * ignores configuration changes while one of the listed activities is in front
 */
class ConfigChangeTrick extends Trick {
    private static final String TAG = ConfigChangeTrick.class.getSimpleName();

    /**
     * Fully qualified class names matched exactly; an entry here has effect only inside the
     * package tested below.
     */
    private static String[] ignoredActivities = {
            "com.tuyoo.main.GameActivity"
    };

    @Override
    public boolean interceptConfiguration(Configuration config) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return false;
        }
        ComponentName cn = activity.getComponentName();
        if (cn.getPackageName().equals("com.mahjong.danji")) {
            for (String className : ignoredActivities) {
                if (cn.getClassName().equals(className)) {
                    AppLog.debug(TAG, "ignore configuration changed: %s", className);
                    return true;
                }
            }
        }
        return false;
    }
}
