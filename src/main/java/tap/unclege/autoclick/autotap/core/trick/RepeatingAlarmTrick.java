/*
 * Skips a service start whose intent carries the repeating-alarm category by returning true.
 * Intents with no categories or other ones, a null args field and reflection failures all let the
 * start proceed.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.content.Intent;

import java.util.Set;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.reflect.Reflect;

/**
 * fix badoo crash
 */
class RepeatingAlarmTrick extends Trick {
    private static final String TAG = RepeatingAlarmTrick.class.getSimpleName();

    @Override
    public boolean interceptServiceArgs(Object data) {
        try {
            Intent intent = (Intent) Reflect.readField(data, "args");
            if (intent != null) {
                Set<String> categories = intent.getCategories();
                // getCategories() returns null when no category was ever added, hence the check
                // before contains.
                if (categories != null && categories.contains("com.badoo.service.repeatingalarm")) {
                    AppLog.debug(TAG, "not to handle repeatingalarm to prevent crash");
                    return true;
                }
            }
        } catch (IllegalAccessException e) {
            AppLog.error(TAG, "handle SERVICE_ARGS exception", e);
        }
        return false;
    }
}
