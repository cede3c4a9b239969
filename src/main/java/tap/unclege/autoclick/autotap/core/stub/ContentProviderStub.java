/*
 * A per-slot provider whose only real work is done in call. The "init_process" request carries the
 * process record, the plugin's ApplicationInfo and its provider list. The reply carries this
 * process's pid and the binder of the client built from them. The query, insert, update, delete
 * and getType methods do nothing.
 */
package tap.unclege.autoclick.autotap.core.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.activity.ProcessRecord;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.client.PluginClient;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * The provider of a process slot (the nested class Pnn, authority AUTHORITY + "_Pnn", in process
 * "<package>.Pnn"). The activity manager calls "init_process" on it to start the slot's process:
 * it makes the process's client for the plugin and answers its pid and the client's binder.
 */
public class ContentProviderStub extends ContentProvider {
    private static final String TAG = ContentProviderStub.class.getSimpleName();

    /**
     * Built from the main package's authority prefix. AUTHORITY_64 uses the 64-bit prefix and ends
     * in _64, so the two provider sets have different authorities.
     */
    public static final String AUTHORITY = AppInfo.getAuthorityPrefix() + ".stub.ContentProviderStub";
    public static final String AUTHORITY_64 = AppInfo.getAuthorityPrefix64() + ".stub.ContentProviderStub_64";

    @Override
    public boolean onCreate() {
        // Returns true without any setup, so creating the provider does no work; all setup waits
        // for call.
        return true;
    }

    /**
     * Any other method answers null.
     */
    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extras) {
        // Null extras are answered with null too, since the record and application could not be
        // read without them.
        if (!"init_process".equals(method) || extras == null) {
            return null;
        }
        // The loader must be set before the first read, so the Bundle can unparcel ProcessRecord
        // and the other app classes; without it, the read may fail to find the class.
        extras.setClassLoader(ProcessRecord.class.getClassLoader());
        ProcessRecord record = extras.getParcelable(ExtraKeys.processRecordKey);
        ApplicationInfo info = extras.getParcelable(ExtraKeys.targetInfoKey);
        // The provider list may be null; it is handed to PluginClient.init as it is.
        ArrayList<ProviderInfo> providers = extras.getParcelableArrayList(ExtraKeys.providersKey);
        // A null reply tells the caller that this process was not initialized.
        if (record == null || info == null) {
            AppLog.error(TAG, "init_process but no process or application: %s, %s", record, info);
            return null;
        }
        AppLog.debug(TAG, "init_process: %s, %s", record, info.packageName);
        PluginClient client = PluginClient.init(getContext(), record, info, providers);

        Bundle result = new Bundle();
        // The provider runs in the slot's process, so this is the pid of the process that was just
        // set up.
        result.putInt(ExtraKeys.pidKey, Process.myPid());
        // The client itself is put in the reply as an IBinder, so the caller can talk to this
        // process through it.
        result.putBinder(ExtraKeys.clientKey, client);
        return result;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The slot subclasses from P00 to P29 are empty; they differ only by class.
     */
    public static class P00 extends ContentProviderStub {
    }

    public static class P01 extends ContentProviderStub {
    }

    public static class P02 extends ContentProviderStub {
    }

    public static class P03 extends ContentProviderStub {
    }

    public static class P04 extends ContentProviderStub {
    }

    public static class P05 extends ContentProviderStub {
    }

    public static class P06 extends ContentProviderStub {
    }

    public static class P07 extends ContentProviderStub {
    }

    public static class P08 extends ContentProviderStub {
    }

    public static class P09 extends ContentProviderStub {
    }

    public static class P10 extends ContentProviderStub {
    }

    public static class P11 extends ContentProviderStub {
    }

    public static class P12 extends ContentProviderStub {
    }

    public static class P13 extends ContentProviderStub {
    }

    public static class P14 extends ContentProviderStub {
    }

    public static class P15 extends ContentProviderStub {
    }

    public static class P16 extends ContentProviderStub {
    }

    public static class P17 extends ContentProviderStub {
    }

    public static class P18 extends ContentProviderStub {
    }

    public static class P19 extends ContentProviderStub {
    }

    public static class P20 extends ContentProviderStub {
    }

    public static class P21 extends ContentProviderStub {
    }

    public static class P22 extends ContentProviderStub {
    }

    public static class P23 extends ContentProviderStub {
    }

    public static class P24 extends ContentProviderStub {
    }

    public static class P25 extends ContentProviderStub {
    }

    public static class P26 extends ContentProviderStub {
    }

    public static class P27 extends ContentProviderStub {
    }

    public static class P28 extends ContentProviderStub {
    }

    public static class P29 extends ContentProviderStub {
    }
}
