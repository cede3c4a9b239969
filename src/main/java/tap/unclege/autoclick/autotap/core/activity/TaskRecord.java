/*
 * Keeps one virtual task's identity and its activity stack as a mutable list whose last element is
 * the top.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A virtual task of plugin activities: its affinity, the intent that started it and its
 * activities, the top one last.
 */
class TaskRecord {
    final int taskId;
    final int userId;
    final String affinity;
    final Intent baseIntent;
    /**
     * Order is bottom to top; whoever adds or removes records must keep it.
     */
    final List<ActivityRecord> activities = new ArrayList<>();

    TaskRecord(int taskId, int userId, String affinity, Intent baseIntent) {
        this.taskId = taskId;
        this.userId = userId;
        this.affinity = affinity;
        this.baseIntent = baseIntent;
    }

    ActivityRecord getTopActivity() {
        // An empty task gives null instead of throwing, so callers check before using the top.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    @Override
    public String toString() {
        return "TaskRecord{" + taskId + ", " + affinity + ", userId=" + userId + ", activities=" + activities.size() + '}';
    }
}
