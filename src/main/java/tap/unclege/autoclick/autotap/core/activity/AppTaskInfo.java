/*
 * Carries one task's id, starting intent and bottom and top activities across the binder as a
 * Parcelable. The package-private constructor fills it on the sending side, and CREATOR rebuilds
 * it from a Parcel on the receiving side.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The front task of a plugin uid: its id, the intent that started it, and its bottom and top
 * activities.
 */
public class AppTaskInfo implements Parcelable {
    public int taskId;
    public Intent baseIntent;
    public ComponentName baseActivity;
    public ComponentName topActivity;

    /**
     * Package-private, so only this package builds one directly; code elsewhere gets instances
     * from a Parcel.
     */
    AppTaskInfo(int taskId, Intent baseIntent, ComponentName baseActivity, ComponentName topActivity) {
        this.taskId = taskId;
        this.baseIntent = baseIntent;
        this.baseActivity = baseActivity;
        this.topActivity = topActivity;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one without the
     * other shifts every later value. Each framework type is read with its own class's loader.
     */
    private AppTaskInfo(Parcel in) {
        taskId = in.readInt();
        baseIntent = in.readParcelable(Intent.class.getClassLoader());
        baseActivity = in.readParcelable(ComponentName.class.getClassLoader());
        topActivity = in.readParcelable(ComponentName.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskId);
        dest.writeParcelable(baseIntent, flags);
        dest.writeParcelable(baseActivity, flags);
        dest.writeParcelable(topActivity, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppTaskInfo> CREATOR = new Creator<AppTaskInfo>() {
        @Override
        public AppTaskInfo createFromParcel(Parcel in) {
            return new AppTaskInfo(in);
        }

        @Override
        public AppTaskInfo[] newArray(int size) {
            return new AppTaskInfo[size];
        }
    };
}
