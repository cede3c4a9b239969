/*
 * Describes one plugin process. The server fills pid, packages and the binder fields as the
 * process starts and attaches. writeToParcel sends only the plain fields, so client, appThread and
 * attachTimeout are null, and killFinished is false, in any copy read from a Parcel. userId is
 * derived from uid in the constructor but parcelled as its own field.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.client.ClientInterface;

/**
 * One plugin process: the stub slot (vpid) it runs in, its pid, the plugin packages loaded in it
 * and, in the server only, the binders of its client. Only the plain fields cross the binder.
 */
public class ProcessRecord implements Parcelable {
    public String processName;
    /**
     * The Android user of the uid, as the framework's UserHandle.getUserId(uid).
     */
    public int userId;
    public int uid;
    /**
     * The stub slot Pnn: 0, 1 and 2 are the GMS processes.
     */
    public int vpid;
    public int pid;
    /**
     * Final and unordered, so describe lists the packages in no fixed order.
     */
    public final Set<String> packages = new HashSet<>();
    /**
     * True while the process has an activity in front (setActiveProcess).
     */
    public boolean active;

    /**
     * Server-only fields, never written to a Parcel.
     */
    public ClientInterface client;
    public IInterface appThread;
    /**
     * Kills a client that never attaches; also the monitor that waitClientAttached waits on.
     */
    public Runnable attachTimeout;
    /**
     * volatile, so a write from one thread is seen by others without a lock.
     */
    public volatile boolean killFinished;

    public ProcessRecord(String packageName, String processName, int uid, int vpid) {
        this.processName = processName;
        this.uid = uid;
        // Android uids are 100000 apart per user, so for example uid 1010123 gives userId 10.
        this.userId = UserHandle.getUserId(uid);
        this.vpid = vpid;
        packages.add(packageName);
    }

    private ProcessRecord(Parcel in) {
        processName = in.readString();
        userId = in.readInt();
        uid = in.readInt();
        vpid = in.readInt();
        pid = in.readInt();
        ArrayList<String> list = new ArrayList<>();
        // readStringList fills a list that is given to it, and the values are then copied into the
        // final set, which cannot be reassigned.
        in.readStringList(list);
        packages.addAll(list);
        active = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(processName);
        dest.writeInt(userId);
        dest.writeInt(uid);
        dest.writeInt(vpid);
        dest.writeInt(pid);
        // Copied into an ArrayList because writeStringList takes a List, not a Set.
        dest.writeStringList(new ArrayList<>(packages));
        dest.writeInt(active ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessRecord> CREATOR = new Creator<ProcessRecord>() {
        @Override
        public ProcessRecord createFromParcel(Parcel in) {
            return new ProcessRecord(in);
        }

        @Override
        public ProcessRecord[] newArray(int size) {
            return new ProcessRecord[size];
        }
    };

    /**
     * One line for crash reports, e.g. "P03 com.example:remote pid=1234 uid=10123 [com.example] active".
     */
    public String describe() {
        // %02d pads the vpid to two digits, so vpid 3 prints as P03, and the packages print as the
        // Set's bracketed toString.
        return String.format(Locale.ENGLISH, "P%02d %s pid=%d uid=%d %s%s",
                vpid, processName, pid, uid, packages, active ? " active" : "");
    }

    @Override
    public String toString() {
        return "ProcessRecord{" + describe() + ", userId=" + userId + '}';
    }
}
