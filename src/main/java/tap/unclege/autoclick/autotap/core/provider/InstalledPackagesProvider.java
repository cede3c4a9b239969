/*
 * Exposes one SQLite table through a ContentProvider. query, insert, update and delete pass the
 * caller's projection, selection and values straight to SQLiteDatabase. Every write that touched a
 * row announces a change on CONTENT_URI. The Uri argument never picks a row or table, so all
 * callers address the same table. The helper is built in onCreate and opens the database only on
 * the first query or write.
 */
package tap.unclege.autoclick.autotap.core.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * The settings of the installed plugins, one row per package, kept in SVR and read by
 * InstalledPackageCache in every process. Every write notifies CONTENT_URI, so the caches of all
 * processes reload.
 */
public class InstalledPackagesProvider extends ContentProvider {
    private static final String TAG = InstalledPackagesProvider.class.getSimpleName();

    public static final String AUTHORITY = AppInfo.getAuthorityPrefix() + ".provider.InstalledPackagesProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String TABLE = "installed_packages";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 of the file; onCreate builds the table the first time the database is opened,
        // and onUpgrade does nothing, so a higher version number alone changes no column.
        helper = new SQLiteOpenHelper(getContext(), "installed_packages.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // package_name is UNIQUE and NOT NULL, so a second row for the same package, or a
                // row without one, cannot be inserted.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT UNIQUE NOT NULL,"
                        + " device_apk TEXT, depend_system INTEGER DEFAULT 0, dex2oat INTEGER DEFAULT 0, bits64_only INTEGER DEFAULT 0,"
                        + " request_play_games INTEGER DEFAULT 0, last_launch_time INTEGER DEFAULT 0, component_state TEXT,"
                        + " custom_label TEXT, custom_icon BLOB, custom_small_icon_resid INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having clause; the selection and its arguments apply as given.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        AppLog.debug(TAG, "insert: %d, %s", id, values);
        // SQLiteDatabase.insert answers -1 when the row was refused, for example a duplicate
        // package_name; no change is announced then.
        if (id < 0) {
            return null;
        }
        notifyChange();
        // The answer is CONTENT_URI with the new row's _id appended.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // Observers hear only about a delete that removed rows; one matching nothing stays silent,
        // and update below follows the same rule.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        // Passing no observer notifies every one registered for CONTENT_URI.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
