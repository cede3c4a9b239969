/*
 * Parcelable record of one pending intent. PendingIntentRegistry builds it with the
 * package-private constructor, and the Parcel constructor reads the three fields back in the order
 * writeToParcel writes them.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a plugin's PendingIntent stands for: the package that created it, its intents (merged by
 * addPendingIntent's CANCEL / UPDATE / IMMUTABLE rules) and the vpid it was added with.
 */
public class PendingIntentData implements Parcelable {
    /**
     * Fields are public and mutable; a record handed out by the registry is the one it keeps, so
     * changes to it change the stored record.
     */
    public String packageName;
    public Intent[] intents;
    /**
     * The value PendingIntentRegistry.find searches by.
     */
    public int vpid;

    PendingIntentData(String packageName, Intent[] intents, int vpid) {
        this.packageName = packageName;
        this.intents = intents;
        this.vpid = vpid;
    }

    private PendingIntentData(Parcel in) {
        packageName = in.readString();
        // createTypedArray returns null for a null array written by writeTypedArray, so intents
        // may be null after a round trip.
        intents = in.createTypedArray(Intent.CREATOR);
        vpid = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeTypedArray(intents, flags);
        dest.writeInt(vpid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingIntentData> CREATOR = new Creator<PendingIntentData>() {
        @Override
        public PendingIntentData createFromParcel(Parcel in) {
            return new PendingIntentData(in);
        }

        @Override
        public PendingIntentData[] newArray(int size) {
            return new PendingIntentData[size];
        }
    };
}
