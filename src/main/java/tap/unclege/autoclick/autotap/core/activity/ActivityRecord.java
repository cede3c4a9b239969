/*
 * Plain record of one activity. It holds the activity's info, intent and token, its owning task
 * and process, its user, and the requestCode and resultTo binder for returning a result. Fields
 * are package-private and mutable; marked starts false.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

class ActivityRecord {
  ActivityInfo info;
  Intent intent;
  int requestCode;
  IBinder resultTo;
  TaskRecord task;
  IBinder token;
  int userId;
  ProcessRecord process;
  boolean marked;

  ActivityRecord(TaskRecord task, Intent intent, ActivityInfo info, IBinder token, int requestCode,
                 IBinder resultTo, int userId, ProcessRecord processRecord) {
    this.info = info;
    this.intent = intent;
    this.requestCode = requestCode;
    this.resultTo = resultTo;
    this.task = task;
    this.token = token;
    this.userId = userId;
    this.process = processRecord;
  }

  @Override
  public String toString() {
    return "ActivityRecord{" +
        "info=" + info +
        ", intent=" + intent +
        ", requestCode=" + requestCode +
        ", resultTo=" + resultTo +
        ", task=" + task.taskId +
        ", token=" + token +
        ", userId=" + userId +
        ", process=" + process +
        ", marked=" + marked +
        '}';
  }
}
