package tap.unclege.autoclick.autotap.core.gms;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.gms.auth.AuthBinder;
import tap.unclege.autoclick.autotap.core.gms.auth.account.AccountAuthenticator;
import tap.unclege.autoclick.autotap.core.gms.common.model.ComponentEntry;
import tap.unclege.autoclick.autotap.core.gms.location.MultiServiceBinder;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Hands out replacement binders through call() only. The query, insert, update, delete and type
 * methods are inert.
 */
public class GmsServiceProvider extends ContentProvider {

    private static final String TAG = GmsServiceProvider.class.getSimpleName();

    public static final String AUTHORITY = AppInfo.getAuthorityPrefix() + ".gms.GmsServiceProvider";
    public static final String AUTHORITY_64 = AppInfo.getAuthorityPrefix64() + ".gms.GmsServiceProvider_64";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI_64 = Uri.parse("content://" + AUTHORITY_64);

    /**
     * Decides which entries getOrCreateBinder accepts: an entry must appear as a value here, or no
     * binder is returned.
     */
    public static final Map<ComponentName, ComponentEntry> SERVICES = new HashMap<>();

    static {
        SERVICES.put(new ComponentName("com.google.android.gms", "com.google.android.location.internal.GoogleLocationManagerService"),
            ComponentEntry.LOCATION_MANAGER);
        SERVICES.put(new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken"),
            ComponentEntry.AUTH);
    }

    /**
     * Holds one binder per entry for the provider's lifetime. It is guarded by its own lock, since
     * call() can arrive on several binder threads.
     */
    private final Map<ComponentEntry, IBinder> binderCache = new HashMap<>();
    private AccountAuthenticator accountAuthenticator;

    /**
     * Only the originBinder from the first request for an entry is used. Later requests get the
     * cached binder, and their originBinder is ignored.
     */
    private IBinder getOrCreateBinder(ComponentEntry service, IBinder originBinder) {
        if (!SERVICES.containsValue(service)) {
            AppLog.debug(TAG, "get un-supported service: " + service);
            return null;
        }

        synchronized (binderCache) {
            IBinder binder = binderCache.get(service);
            if (binder == null) {
                if (ComponentEntry.LOCATION_MANAGER.equals(service) || ComponentEntry.GEODATA.equals(service) ||
                    ComponentEntry.PLACE_DETECTION.equals(service)) {
                    binder = new MultiServiceBinder(getContext(), originBinder,
                        ComponentEntry.LOCATION_MANAGER, ComponentEntry.GEODATA, ComponentEntry.PLACE_DETECTION);
                } else if (ComponentEntry.AUTH.equals(service)) {
                    binder = new AuthBinder(getContext());
                }
                binderCache.put(service, binder);
            }
            return binder;
        }
    }

    private Bundle handleGetBinder(ComponentEntry service, IBinder originBinder) {
        Bundle bundle = null;
        IBinder binder = getOrCreateBinder(service, originBinder);
        if (binder != null) {
            AppLog.debug(TAG, "handleGetBinder, service=%s, binder=%s, originBinder=%s", service, binder, originBinder);
            bundle = new Bundle();
            bundle.putBinder("binder", binder);
        } else {
            AppLog.debug(TAG, "handleGetBinder but no binder, service=%s, originBinder=%s", service, originBinder);
        }
        return bundle;
    }

    /**
     * Created on the first request and reused afterwards, so every caller gets the same
     * authenticator binder.
     */
    private synchronized Bundle handleGetAccountAuthenticator() {
        if (accountAuthenticator == null) {
            accountAuthenticator = new AccountAuthenticator(getContext());
        }
        AppLog.debug(TAG, "handleGetAccountAuthenticator, %s", accountAuthenticator);
        Bundle bundle = new Bundle();
        bundle.putBinder("binder", accountAuthenticator.getIBinder());
        return bundle;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        AppLog.debug(TAG, "onCreate, context=" + context);
        return true;
    }

    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extra) {
        Bundle result = null;
        if ("get_binder".equals(method)) {
            // A missing extra or missing "binder" key is passed on as a null originBinder.
            IBinder originBinder = extra != null ? extra.getBinder("binder") : null;
            result = handleGetBinder(ComponentEntry.fromCode(Integer.parseInt(arg)), originBinder);
        } else if ("get_account_authenticator".equals(method)) {
            result = handleGetAccountAuthenticator();
        }
        return result;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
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
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
