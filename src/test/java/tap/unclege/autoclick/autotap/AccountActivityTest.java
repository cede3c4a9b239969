/*
 * Checks that the account screen ignores accounts of other types and picks up a Google account
 * added while it is open, once it is paused and resumed.
 */
package tap.unclege.autoclick.autotap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import tap.unclege.autoclick.autotap.account.AccountHelper;
import tap.unclege.autoclick.autotap.pickcrafter.R;

/**
 * The account screen shows the Google account AccountHelper finds, or that there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
  @Test
  public void showsTheGoogleAccountOrThatThereIsNone() {
    // AccountHelper keeps a static instance; clearing it keeps a helper built in an earlier test
    // from carrying its state over.
    ReflectionHelpers.setStaticField(AccountHelper.class, "instance", null);
    AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
    // Type com.other is not a Google account type, so the screen must still show the no-account
    // text.
    shadowOf(accounts).addAccount(new Account("player@example.com", "com.other"));
    ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
    TextView name = screen.get().findViewById(R.id.account_name);
    assertEquals(screen.get().getString(R.string.no_account), name.getText().toString());

    shadowOf(accounts).addAccount(new Account("player@gmail.com", "com.google"));
    // The test expects the screen to read the accounts again on resume; it checks the same
    // TextView it found before the pause.
    screen.pause().resume();
    assertEquals("player@gmail.com", name.getText().toString());
  }
}
