/*
 * Every non-private method is synchronized on the stack, so the task list and its records change
 * under one lock. Records are found by the identity of their token. That token is null from launch
 * until activityCreated, so a fresh record cannot be found by token until its stub reports. The
 * task list is ordered by recency: moveToFront moves a task to the end, and searches run from the
 * end. A task leaves the list when its last activity is removed.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.ComponentNames;
import tap.unclege.autoclick.autotap.core.pkg.StyleCache;
import tap.unclege.autoclick.autotap.core.pkg.VpidUtils;

/**
 * The plugin activities in their virtual tasks. A launch starts the target's process, picks its
 * task and starts the stub activity of the process slot with the target attached; the stub's
 * process reports the activity back with its token (activityCreated).
 * <p>
 * Task rules: an activity joins its caller's task, unless the intent asks for a new task, there
 * is no caller, or either side is singleInstance / the target singleTask. Then a task of the same
 * user and affinity (the package when none is declared) is reused; a singleInstance activity only
 * reuses a task it is the root of. Otherwise a new task starts. The front task is the last one.
 */
class ActivityStack {
    private static final String TAG = ActivityStack.class.getSimpleName();
    // Sorted ascending, as obtainStyledAttributes needs; one instance, as StyleCache keys by it.
    private static final int[] DIALOG_ATTRS = {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent};

    private final Context context;
    private final List<TaskRecord> tasks = new ArrayList<>();
    /**
     * This is the id for the next new task. activityCreated raises it past any reported id, so a
     * later new task never reuses that id.
     */
    private int nextTaskId = 1;

    ActivityStack(Context context) {
        this.context = context;
    }

    synchronized int launchActivity(int userId, Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode) {
        // The process is started first; if that fails, no task or record is created.
        ProcessRecord process = VirtualActivityManager.getInstance().startProcess(info.applicationInfo, info.processName, userId);
        if (process == null) {
            AppLog.error(TAG, "launchActivity but process not started: %s", info.processName);
            return ActivityManager.START_CANCELED;
        }
        // A null or unknown resultTo leaves caller null, which forces chooseTask to look for or
        // create a new task.
        ActivityRecord caller = findRecord(resultTo);
        TaskRecord task = chooseTask(userId, intent, info, caller);
        ActivityRecord r = new ActivityRecord(task, intent, info, null, requestCode, resultTo, userId, process);
        // The record is added without a token before the stub starts, so activityCreated can later
        // match it by component and user.
        task.activities.add(r);
        moveToFront(task);

        Intent stub = new Intent();
        // isDialog picks the component from the plugin's theme; either way, it is the stub of the
        // slot given by process.vpid.
        stub.setComponent(isDialog(info)
                ? VpidUtils.getDialogComponent(context, info.packageName, process.vpid)
                : VpidUtils.getActivityComponent(context, info.packageName, process.vpid));
        // The caller's flags pass on except FORWARD_RESULT. NEW_TASK is added because starting an
        // activity from a Context that is not an Activity requires it.
        stub.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_FORWARD_RESULT) | Intent.FLAG_ACTIVITY_NEW_TASK);
        stub.putExtra(ExtraKeys.targetIntentKey, intent);
        stub.putExtra(ExtraKeys.targetInfoKey, info);
        stub.putExtra(ExtraKeys.userIdKey, userId);
        stub.putExtra(ExtraKeys.idKey, task.taskId);
        stub.putExtra(ExtraKeys.requestCodeKey, requestCode);
        stub.putExtra(ExtraKeys.resultWhoKey, resultWho);
        // Intent has no public putExtra for an IBinder, so the binder goes in through a Bundle
        // that putExtras copies.
        Bundle binders = new Bundle();
        binders.putBinder(ExtraKeys.resultToKey, resultTo);
        stub.putExtras(binders);
        AppLog.debug(TAG, "launchActivity: %s -> %s in %s", intent, stub.getComponent(), task);
        try {
            context.startActivity(stub, options);
        } catch (Exception e) {
            AppLog.error(TAG, "launchActivity exception", e);
            // A failed start removes the record again, and with it the task if that task is left
            // empty.
            removeRecord(r);
            return ActivityManager.START_CANCELED;
        }
        return ActivityManager.START_SUCCESS;
    }

    /**
     * All in one go, each as if started by the same caller; stops at the first failure.
     */
    synchronized int launchActivities(int userId, Intent[] intents, ActivityInfo[] infos, IBinder resultTo, Bundle options) {
        int res = ActivityManager.START_SUCCESS;
        // START_SUCCESS is 0 and failures such as START_CANCELED are negative. The loop ends at
        // the first failure, and the activities already started stay. infos must be at least as
        // long as intents.
        for (int i = 0; i < intents.length && res >= 0; ++i) {
            res = launchActivity(userId, intents[i], infos[i], resultTo, options, null, -1);
        }
        return res;
    }

    /**
     * The front task of the uid, or null.
     */
    synchronized AppTaskInfo getTasks(int uid) {
        // Searching from the newest task means the front task of the uid wins. A task belongs to
        // the uid of its root activity's process.
        for (int i = tasks.size() - 1; i >= 0; --i) {
            TaskRecord task = tasks.get(i);
            ActivityRecord root = task.activities.isEmpty() ? null : task.activities.get(0);
            if (root != null && root.process.uid == uid) {
                return new AppTaskInfo(task.taskId, task.baseIntent, ComponentNames.getComponentName(root.info),
                        ComponentNames.getComponentName(task.getTopActivity().info));
            }
        }
        return null;
    }

    /**
     * Gives the launched record its token; an activity the stack did not launch (restored by the
     * system) gets a new record in the task it reports.
     */
    synchronized void activityCreated(ProcessRecord process, IBinder token, ActivityInfo info, Intent intent, int taskId, int flags, IBinder clientToken) {
        ComponentName component = ComponentNames.getComponentName(info);
        // The first record without a token of the same component and user takes this token,
        // scanning tasks in list order. Two pending launches of one component are therefore
        // claimed in that order.
        for (TaskRecord task : tasks) {
            for (ActivityRecord r : task.activities) {
                if (r.token == null && r.userId == process.userId && component.equals(ComponentNames.getComponentName(r.info))) {
                    r.token = token;
                    AppLog.debug(TAG, "activityCreated: %s", r);
                    return;
                }
            }
        }
        TaskRecord task = findTask(taskId);
        // An unknown task id recreates the task under that id, with the affinity of the reporting
        // activity.
        if (task == null) {
            task = new TaskRecord(taskId, process.userId, affinityOf(info), intent);
            // For example, restoring task 7 while nextTaskId is 3 sets it to 8.
            nextTaskId = Math.max(nextTaskId, taskId + 1);
        }
        ActivityRecord r = new ActivityRecord(task, intent, info, token, -1, clientToken, process.userId, process);
        task.activities.add(r);
        // moveToFront also adds a task that is not yet in the list, since removing an absent task
        // does nothing.
        moveToFront(task);
        AppLog.debug(TAG, "activityCreated (not launched here, flags %x): %s", flags, r);
    }

    synchronized void activityResumed(int userId, IBinder token) {
        ActivityRecord r = findRecord(userId, token);
        if (r != null) {
            // The record moves to the end of its task, and the task then moves to the front.
            r.task.activities.remove(r);
            r.task.activities.add(r);
            moveToFront(r.task);
        }
    }

    synchronized ActivityRecord removeActivity(int userId, IBinder token) {
        ActivityRecord r = findRecord(userId, token);
        if (r != null) {
            removeRecord(r);
        }
        return r;
    }

    /**
     * The activity that gets this one's result (getCallingActivity), or null.
     */
    synchronized ComponentName getComponent(int userId, IBinder token) {
        ActivityRecord r = findRecord(userId, token);
        // The caller is the record whose token is this one's resultTo; a caller already removed
        // gives null.
        ActivityRecord caller = r == null ? null : findRecord(r.resultTo);
        return caller == null ? null : ComponentNames.getComponentName(caller.info);
    }

    synchronized String getAffinity(int userId, IBinder token) {
        ActivityRecord r = findRecord(userId, token);
        return r == null ? null : r.task.affinity;
    }

    synchronized String getProcess(int userId, IBinder token) {
        ActivityRecord r = findRecord(userId, token);
        return r == null ? null : r.process.processName;
    }

    /**
     * The plugin activity behind the token.
     */
    synchronized ComponentName getComponentClass(int userId, IBinder token) {
        ActivityRecord r = findRecord(userId, token);
        return r == null ? null : ComponentNames.getComponentName(r.info);
    }

    /**
     * False for unknown tokens and for activities marked to finish: the stub finishes on false.
     */
    synchronized boolean isValidToken(IBinder token, int userId) {
        ActivityRecord r = findRecord(userId, token);
        // marked is set by finishActivity; the record itself stays until removeActivity.
        return r != null && !r.marked;
    }

    /**
     * Marks the running activities of the component to finish; true if there was one.
     */
    synchronized boolean finishActivity(ComponentName component) {
        boolean found = false;
        for (TaskRecord task : tasks) {
            for (ActivityRecord r : task.activities) {
                if (component.equals(ComponentNames.getComponentName(r.info))) {
                    r.marked = true;
                    found = true;
                }
            }
        }
        return found;
    }

    synchronized void onProcessDied(ProcessRecord process) {
        // Both lists are copied because removeRecord changes them during the loop.
        for (TaskRecord task : new ArrayList<>(tasks)) {
            for (ActivityRecord r : new ArrayList<>(task.activities)) {
                // Records are matched by pid and process name, not by object identity.
                if (r.process.pid == process.pid && r.process.processName.equals(process.processName)) {
                    removeRecord(r);
                }
            }
        }
    }

    /**
     * The processes that host activities.
     */
    synchronized Iterable<ProcessRecord> getRecords() {
        // A set, so a process hosting several activities appears once; processes without
        // activities don't appear.
        Set<ProcessRecord> records = new HashSet<>();
        for (TaskRecord task : tasks) {
            for (ActivityRecord r : task.activities) {
                records.add(r.process);
            }
        }
        return records;
    }

    private TaskRecord chooseTask(int userId, Intent intent, ActivityInfo info, ActivityRecord caller) {
        boolean singleInstance = info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        // For example, a plain start from a known standard caller with no NEW_TASK flag stays in
        // the caller's task. The same start with no caller, or from a singleInstance caller, looks
        // for another task.
        boolean newTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
                || caller == null
                || singleInstance
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || caller.info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        if (!newTask) {
            return caller.task;
        }
        String affinity = affinityOf(info);
        for (int i = tasks.size() - 1; i >= 0; --i) {
            TaskRecord task = tasks.get(i);
            // Only tasks of the same user and affinity can be reused.
            if (task.userId != userId || !affinity.equals(task.affinity)) {
                continue;
            }
            ActivityRecord root = task.activities.isEmpty() ? null : task.activities.get(0);
            boolean rootIsSingleInstance = root != null && root.info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
            // A singleInstance target reuses only a task whose root is a singleInstance activity
            // of the same class. Any other target reuses the newest matching task whose root is
            // not singleInstance.
            if (singleInstance ? rootIsSingleInstance && root.info.name.equals(info.name) : !rootIsSingleInstance) {
                return task;
            }
        }
        // The new task goes to the end of the list, and launchActivity's moveToFront keeps it
        // there.
        TaskRecord task = new TaskRecord(nextTaskId++, userId, affinity, intent);
        tasks.add(task);
        return task;
    }

    private static String affinityOf(ActivityInfo info) {
        // Without a declared taskAffinity the package name is used, so such activities of one
        // package share tasks.
        return info.taskAffinity != null ? info.taskAffinity : info.packageName;
    }

    private boolean isDialog(ActivityInfo info) {
        StyleCache cache = StyleCache.getInstance();
        // StyleCache.getInstance can return null; then, or when no attributes are found, the
        // activity counts as not a dialog.
        StyleCache.TypedAttributes attrs = cache == null ? null : cache.obtainAttributes(info.packageName, info.getThemeResource(), DIALOG_ATTRS);
        // Indexes 0 and 1 follow the order of DIALOG_ATTRS: floating, then translucent.
        return attrs != null && (attrs.attributes.getBoolean(0, false) || attrs.attributes.getBoolean(1, false));
    }

    private void moveToFront(TaskRecord task) {
        tasks.remove(task);
        tasks.add(task);
    }

    private void removeRecord(ActivityRecord r) {
        r.task.activities.remove(r);
        // An empty task is dropped, so every task in the list has at least one activity.
        if (r.task.activities.isEmpty()) {
            tasks.remove(r.task);
        }
    }

    private TaskRecord findTask(int taskId) {
        for (TaskRecord task : tasks) {
            if (task.taskId == taskId) {
                return task;
            }
        }
        return null;
    }

    private ActivityRecord findRecord(IBinder token) {
        if (token != null) {
            for (TaskRecord task : tasks) {
                for (ActivityRecord r : task.activities) {
                    // Tokens are compared by identity, and records still without a token never
                    // match because the token here is non-null.
                    if (token == r.token) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    private ActivityRecord findRecord(int userId, IBinder token) {
        ActivityRecord r = findRecord(token);
        // A token that belongs to another user counts as unknown.
        return r != null && r.userId == userId ? r : null;
    }
}
