/*
 * Copies a BroadcastReceiver.PendingResult field by field into a Parcelable and back. The
 * constructor uses public getters where they exist and reads the other private fields by
 * reflection. writeToParcel and the Parcel constructor carry the eleven fields in one fixed order.
 * build makes a fresh PendingResult from them with the framework constructor. The token is
 * parcelled as a strong binder, so the receiving side refers to the same broadcast.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

/**
 * A broadcast's BroadcastReceiver.PendingResult in a form that crosses the binder: the SVR takes
 * it from the receiver that got the broadcast, the plugin process runs the plugin's receiver with
 * the result built from it and hands it back through finishReceiver.
 */
public class PendingResultData implements Parcelable {
    public int type;
    public boolean ordered;
    public boolean sticky;
    public IBinder token;
    public int sendingUser;
    public int flags;
    public int resultCode;
    public String resultData;
    public Bundle resultExtras;
    public boolean abortBroadcast;
    public boolean finished;

    public PendingResultData(BroadcastReceiver.PendingResult result) {
        // These fields have no public getter and are read by reflection; if one is missing on the
        // running Android version, read throws IllegalStateException and construction fails.
        type = (int) read(result, "mType");
        ordered = (boolean) read(result, "mOrderedHint");
        sticky = (boolean) read(result, "mInitialStickyHint");
        token = (IBinder) read(result, "mToken");
        sendingUser = result.getSendingUserId();
        flags = (int) read(result, "mFlags");
        resultCode = result.getResultCode();
        resultData = result.getResultData();
        // With false, no empty bundle is created when none was set, so resultExtras may be null.
        resultExtras = result.getResultExtras(false);
        abortBroadcast = result.getAbortBroadcast();
        finished = (boolean) read(result, "mFinished");
    }

    private PendingResultData(Parcel in) {
        type = in.readInt();
        // Booleans travel as ints: writeToParcel writes 1 or 0, and any nonzero value reads back
        // as true.
        ordered = in.readInt() != 0;
        sticky = in.readInt() != 0;
        token = in.readStrongBinder();
        sendingUser = in.readInt();
        flags = in.readInt();
        resultCode = in.readInt();
        resultData = in.readString();
        resultExtras = in.readBundle(PendingResultData.class.getClassLoader());
        abortBroadcast = in.readInt() != 0;
        finished = in.readInt() != 0;
    }

    /**
     * A PendingResult with these values, for the receiver that runs the broadcast.
     */
    public BroadcastReceiver.PendingResult build() {
        // Arguments follow the framework constructor's order. finished is not passed, so the built
        // result always starts unfinished whatever the copied flag says.
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(resultCode, resultData,
                resultExtras, type, ordered, sticky, token, sendingUser, flags);
        // The abort flag is restored by a call, since the constructor takes no parameter for it.
        if (abortBroadcast) {
            result.abortBroadcast();
        }
        return result;
    }

    /**
     * Looks the field up on PendingResult itself, not on superclasses. Any failure is rethrown
     * with the field in the message, e.g. "PendingResult.mFlags".
     */
    private static Object read(BroadcastReceiver.PendingResult result, String name) {
        try {
            Field field = BroadcastReceiver.PendingResult.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(result);
        } catch (Exception e) {
            throw new IllegalStateException("PendingResult." + name, e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(ordered ? 1 : 0);
        dest.writeInt(sticky ? 1 : 0);
        dest.writeStrongBinder(token);
        dest.writeInt(sendingUser);
        // this.flags, because the parameter named flags shadows the field.
        dest.writeInt(this.flags);
        dest.writeInt(resultCode);
        dest.writeString(resultData);
        dest.writeBundle(resultExtras);
        dest.writeInt(abortBroadcast ? 1 : 0);
        dest.writeInt(finished ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingResultData> CREATOR = new Creator<PendingResultData>() {
        @Override
        public PendingResultData createFromParcel(Parcel in) {
            return new PendingResultData(in);
        }

        @Override
        public PendingResultData[] newArray(int size) {
            return new PendingResultData[size];
        }
    };
}
