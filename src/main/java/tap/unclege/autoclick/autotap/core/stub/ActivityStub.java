/*
 * A slot activity that always finishes at once. When no plugin client exists in its process, it
 * registers the process again with the activity manager and restarts the attached target intent.
 * The thirty Pnn subclasses add no code; each is only a separate class for one slot, and all of
 * them run this onCreate.
 */
package tap.unclege.autoclick.autotap.core.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.activity.ActivityManagerService;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.client.PluginClient;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.service.BinderCache;

/**
 * The activity the activity manager starts in a process slot (the nested class Pnn) for a plugin
 * activity, with the target attached. The slot's client puts the plugin's activity in its place,
 * so a stub that comes up itself ends at once. When the system brought the slot up with no client
 * (a task restored after the process died), the process is registered with the activity manager
 * again and the target started anew.
 */
public class ActivityStub extends Activity {
    private static final String TAG = ActivityStub.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish is called before anything else, so the stub ends on every branch, including when
        // the restart below throws.
        finish();
        Intent intent = getIntent();
        Intent target = intent.getParcelableExtra(ExtraKeys.targetIntentKey);
        ActivityInfo info = intent.getParcelableExtra(ExtraKeys.targetInfoKey);
        // Both the target intent and its ActivityInfo must be present; if either is missing, only
        // a warning is logged.
        if (target == null || info == null) {
            AppLog.warn(TAG, "onCreate but no target: %s", intent);
        } else if (PluginClient.get() != null) {
            AppLog.warn(TAG, "onCreate but the target did not start: %s", info.name);
        } else {
            AppLog.debug(TAG, "onCreate with no client, start the process again: %s", info.processName);
            try {
                ActivityManagerService service = BinderCache.getInstance().getActivityManager(this);
                // The target starts only when the service is reachable and initExistedProcess
                // returns non-null. The user id comes from the intent's extra, or the current
                // user's id when the extra is absent.
                if (service != null && service.initExistedProcess(info.packageName, info.processName,
                        intent.getIntExtra(ExtraKeys.userIdKey, UserIdUtil.getUserId())) != null) {
                    ActivityLauncher.INSTANCE.startActivity(target);
                }
            } catch (Exception e) {
                // Any failure in the restart is only logged; the stub is already finishing.
                AppLog.error(TAG, "restart exception: %s", e, info.name);
            }
        }
    }

    /**
     * From here to P29, the subclasses are empty and inherit onCreate unchanged.
     */
    public static class P00 extends ActivityStub {
    }

    public static class P01 extends ActivityStub {
    }

    public static class P02 extends ActivityStub {
    }

    public static class P03 extends ActivityStub {
    }

    public static class P04 extends ActivityStub {
    }

    public static class P05 extends ActivityStub {
    }

    public static class P06 extends ActivityStub {
    }

    public static class P07 extends ActivityStub {
    }

    public static class P08 extends ActivityStub {
    }

    public static class P09 extends ActivityStub {
    }

    public static class P10 extends ActivityStub {
    }

    public static class P11 extends ActivityStub {
    }

    public static class P12 extends ActivityStub {
    }

    public static class P13 extends ActivityStub {
    }

    public static class P14 extends ActivityStub {
    }

    public static class P15 extends ActivityStub {
    }

    public static class P16 extends ActivityStub {
    }

    public static class P17 extends ActivityStub {
    }

    public static class P18 extends ActivityStub {
    }

    public static class P19 extends ActivityStub {
    }

    public static class P20 extends ActivityStub {
    }

    public static class P21 extends ActivityStub {
    }

    public static class P22 extends ActivityStub {
    }

    public static class P23 extends ActivityStub {
    }

    public static class P24 extends ActivityStub {
    }

    public static class P25 extends ActivityStub {
    }

    public static class P26 extends ActivityStub {
    }

    public static class P27 extends ActivityStub {
    }

    public static class P28 extends ActivityStub {
    }

    public static class P29 extends ActivityStub {
    }
}
