/*
 * Connects to the Play billing service and derives a single premium flag from the owned in-app
 * items. startSetup resolves and binds the service. The connection callback stores the service
 * interface, runs queryPurchases on it and passes the result to the listener. If binding cannot
 * start, the listener instead gets a billing-unavailable result at once. The service and premium
 * fields belong to the one process-wide instance: the connection callbacks write them and
 * isPremium reads premium.
 */
package tap.unclege.autoclick.autotap.util.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Process-wide helper over Google Play's in-app billing service (API 3). startSetup binds the
 * service, checks that in-app billing is supported and reads the owned items, then tells the
 * listener. isPremium is true only after a successful setup found the premium item bought.
 */
public class IabHelper {
  private static final String TAG = IabHelper.class.getSimpleName();
  /**
   * Non-negative codes are the billing service's own answers; the negative IABHELPER codes are
   * produced here for failures the service did not report.
   */
  static final int BILLING_RESPONSE_RESULT_OK = 0;
  static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  static final int IABHELPER_BAD_RESPONSE = -1002;
  private static final int API_VERSION = 3;
  /**
   * Only the inapp item type is checked and queried; no other item type affects premium.
   */
  private static final String ITEM_TYPE_INAPP = "inapp";
  private static final String SKU_PREMIUM = "premium";

  private static IabHelper instance = null;
  private Context context;
  private boolean debugLog;
  private IInAppBillingService service;
  /**
   * Stays false until a query reads every page without error; a failed query leaves the earlier
   * value in place.
   */
  private boolean premium;

  public interface OnSetupFinishedListener {
    void onSetupFinished(IabResult result);
  }

  /**
   * Keeps the application context of the first caller.
   */
  public synchronized static IabHelper getInstance(Context context) {
    if (instance == null) {
      instance = new IabHelper(context.getApplicationContext());
    }
    return instance;
  }

  private IabHelper(Context context) {
    this.context = context;
  }

  public void setDebugLogging(boolean enable) {
    debugLog = enable;
  }

  public boolean isPremium() {
    return premium;
  }

  /**
   * The listener runs once: at once when no billing service can be bound, otherwise when the
   * service connects.
   */
  public void startSetup(final OnSetupFinishedListener listener) {
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Restricting the intent to the store's package means only that package's service can answer
    // the query and the bind.
    intent.setPackage("com.android.vending");
    List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
    boolean bound = false;
    // Binding is tried only when some service matches the intent; otherwise bound stays false and
    // the fallback below runs.
    if (services != null && !services.isEmpty()) {
      // bindService returns false when the bind cannot start, and then the connection is never
      // called, so the unavailable result below is the listener's only call.
      bound = context.bindService(intent, new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
          // Stored before the query because queryPurchases reads this field; asInterface on a null
          // binder gives null, which the query guards.
          service = IInAppBillingService.Stub.asInterface(binder);
          // Makes blocking binder calls on whatever thread delivers the connection callback.
          IabResult result = queryPurchases();
          logDebug("setup finished: %s, premium %b", result, premium);
          listener.onSetupFinished(result);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Only the service is cleared; premium keeps its last value and the listener is not
          // told.
          service = null;
        }
      }, Context.BIND_AUTO_CREATE);
    }
    if (!bound) {
      logDebug("billing service unavailable");
      listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
  }

  /**
   * Reads every page of owned in-app items; premium is set only when all of them were read.
   */
  private IabResult queryPurchases() {
    if (service == null) {
      return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }
    String packageName = context.getPackageName();
    try {
      // Any non-zero answer ends setup with that code, and premium is left untouched.
      int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        return new IabResult(response, "Error checking for billing v3 support.");
      }
      boolean owned = false;
      String continuationToken = null;
      // The first call passes a null token and each later call passes the token the previous page
      // returned, until it is null or empty. For example, a first page that returns token "x" and
      // a second page with no token mean two getPurchases calls.
      do {
        Bundle items = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
        // A missing RESPONSE_CODE reads as OK; an OK answer with no data list becomes
        // IABHELPER_BAD_RESPONSE.
        response = items.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        ArrayList<String> dataList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (response != BILLING_RESPONSE_RESULT_OK || dataList == null) {
          return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
              "Error refreshing inventory (querying owned items).");
        }
        for (String data : dataList) {
          // Malformed JSON in any item throws JSONException, which is caught below as a bad
          // response; the items scanned so far are dropped.
          JSONObject purchase = new JSONObject(data);
          // optInt returns 0 for a missing purchaseState, so a premium item without that field
          // also counts as owned.
          if (SKU_PREMIUM.equals(purchase.optString("productId")) && purchase.optInt("purchaseState") == 0) {
            owned = true;
          }
        }
        continuationToken = items.getString("INAPP_CONTINUATION_TOKEN");
      } while (continuationToken != null && !continuationToken.isEmpty());
      // Written only after every page succeeded, so an error part-way through leaves premium as it
      // was.
      premium = owned;
      return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }
    catch (RemoteException e) {
      AppLog.error(TAG, "query purchases failed", e);
      return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases.");
    }
    catch (JSONException e) {
      AppLog.error(TAG, "bad purchase data", e);
      return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
    }
  }

  /**
   * Skips even formatting the message unless debug logging was switched on.
   */
  private void logDebug(String format, Object... args) {
    if (debugLog) {
      AppLog.debug(TAG, format, args);
    }
  }
}
