/*
 * The layout is set once in onCreate. account_name is filled on every onResume from AccountHelper,
 * which is asked to refresh before its account is read.
 */
package tap.unclege.autoclick.autotap;

import android.accounts.Account;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import tap.unclege.autoclick.autotap.account.AccountHelper;
import tap.unclege.autoclick.autotap.pickcrafter.R;

/**
 * Shows the Google account the game signs in with, or that there is none.
 */
public class AccountActivity extends BaseActivity {
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account);
  }

  /**
   * The accounts are read again on each resume, so one added meanwhile shows.
   */
  @Override
  protected void onResume() {
    super.onResume();
    AccountHelper helper = AccountHelper.getInstance(this);
    helper.refreshAccounts();
    // A null account shows the no_account string instead of a name.
    Account account = helper.getAccount();
    ((TextView) findViewById(R.id.account_name)).setText(account != null ? account.name : getString(R.string.no_account));
  }
}
