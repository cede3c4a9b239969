/*
 * Wraps a list of RunningServiceInfo so it can cross the binder as one Parcelable. writeToParcel
 * writes it as a typed list, and CREATOR reads it back into a new list with
 * RunningServiceInfo.CREATOR.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The running plugin services that getServices answers, as one Parcelable.
 */
public class ParceledListSlice implements Parcelable {
    private final List<ActivityManager.RunningServiceInfo> list;

    public ParceledListSlice(List<ActivityManager.RunningServiceInfo> list) {
        // The list is stored as given, so changes made by the caller show through getList.
        this.list = list;
    }

    public List<ActivityManager.RunningServiceInfo> getList() {
        return list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as length -1 and read back by createTypedArrayList as null.
        dest.writeTypedList(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParceledListSlice> CREATOR = new Creator<ParceledListSlice>() {
        @Override
        public ParceledListSlice createFromParcel(Parcel in) {
            return new ParceledListSlice(in.createTypedArrayList(ActivityManager.RunningServiceInfo.CREATOR));
        }

        @Override
        public ParceledListSlice[] newArray(int size) {
            return new ParceledListSlice[size];
        }
    };
}
