/*
 * Reads the intent out of the service-arguments object by reflection and returns true, telling the
 * caller to skip the service start, in the two cases above. A reflection failure is logged and
 * falls through to false, so the start goes ahead as usual.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.reflect.Reflect;

/**
 * skips ActivityRecognitionService intents without a result and c2dm intents without the "t" extra
 */
class ActivityRecognitionTrick extends Trick {
    private static final String TAG = ActivityRecognitionTrick.class.getSimpleName();

    @Override
    public boolean interceptServiceArgs(Object data) {
        try {
            Intent intent = (Intent) Reflect.readField(data, "args");
            if (intent != null) {
                ComponentName cn = intent.getComponent();
                if (cn != null && "com.nianticlabs.pokemongo".equals(cn.getPackageName()) &&
                        "com.nianticlabs.nia.useractivity.ActivityRecognitionService"
                                .equals(cn.getClassName())) {
                    // hasResult looks for recognition data in the intent; a start of this service
                    // without it is dropped.
                    if (!ActivityRecognitionResult.hasResult(intent)) {
                        AppLog.debug(TAG, "not to handle ActivityRecognitionService");
                        return true;
                    }
                } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
                        && !intent.hasExtra("t")) {
                    AppLog.debug(TAG, "not to handle c2dm without 't'");
                    return true;
                }
            }
        } catch (IllegalAccessException e) {
            AppLog.error(TAG, "handle SERVICE_ARGS exception", e);
        }
        return false;
    }
}
