/*
 * Lazily created singleton that caches the device's Google-type accounts from AccountManager and
 * exposes the first one. A static helper opens AccountActivity.
 */
package tap.unclege.autoclick.autotap.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import tap.unclege.autoclick.autotap.AccountActivity;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

public class AccountHelper {
  public static final String TAG = AccountHelper.class.getSimpleName();

  private static AccountHelper instance = null;
  private Context context;
  private AccountManager accountManager;
  private Account[] accounts;

  /**
   * Synchronized, so concurrent first calls create a single instance; only the context from the
   * first call is kept, and later arguments are ignored.
   */
  public synchronized static AccountHelper getInstance(Context context) {
    if (instance == null) {
      instance = new AccountHelper(context);
    }
    return instance;
  }

  private AccountHelper(Context context) {
    this.context = context;
    accountManager = AccountManager.get(context);
    refreshAccounts();
  }

  public void refreshAccounts() {
    // The cache is only updated here, so callers must call refreshAccounts to see accounts added
    // or removed since the last read.
    accounts = accountManager.getAccountsByType("com.google");
  }

  public Account getAccount() {
    // Returns the first cached account, or null when the array is null or empty.
    return accounts != null && accounts.length > 0 ? accounts[0] : null;
  }

  public static void navigateToAccount(Context context) {
    try {
      Intent intent = new Intent(context, AccountActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // NEW_TASK allows the start to succeed from a context that is not an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
    catch (Exception e) {
      AppLog.error(TAG, "navigateToAccount fail: ctx=%s, ex=%s", context, e);
      // The retry sets the same two flags in one setFlags call, which also clears any other flags;
      // a second failure is only logged.
      try {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
      catch (Exception e2) {
        AppLog.error(TAG, "navigateToAccount retry fail: ctx=%s, ex=%s", context, e2);
      }
    }
  }
}
