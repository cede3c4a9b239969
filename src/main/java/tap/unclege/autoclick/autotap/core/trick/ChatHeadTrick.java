/*
 * Nulls out the intent held in the service-arguments object when action, package and short class
 * name all match one chat-head service. The method returns false in every case, so the service
 * still starts, just with no intent in its arguments.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.content.ComponentName;
import android.content.Intent;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.reflect.Reflect;

// clears the start intent of beetalk's chat head service
class ChatHeadTrick extends Trick {
    private static final String TAG = ChatHeadTrick.class.getSimpleName();

    @Override
    public boolean interceptServiceArgs(Object data) {
        try {
            Intent intent = (Intent) Reflect.readField(data, "args");
            if (intent != null) {
                String action = intent.getAction();
                ComponentName component = intent.getComponent();
                if ("com.beetalk.chathead.service".equals(action) && component != null &&
                        "com.beetalk".equals(component.getPackageName()) &&
                        ".chathead.ChatHeadService".equals(component.getShortClassName())) {
                    AppLog.debug(TAG, "set intent to null");
                    // The change is made in place on the caller's object, which is why returning
                    // false is enough.
                    Reflect.writeField(data, "args", null);
                }
            }
        } catch (IllegalAccessException e) {
            AppLog.error(TAG, "handle SERVICE_ARGS exception", e);
        }
        return false;
    }
}
