/*
 * Checks that the billing helper is not premium when setup fails with no store to resolve, nor
 * when a later setup succeeds against InAppBillingServiceStandIn, which lists no purchases. The
 * static instance is cleared first.
 */
package tap.unclege.autoclick.autotap.util.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A failed billing setup and an unpaid store are not premium.
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
  private Application app;
  private IabResult result;
  /**
   * Holds the latest setup result; each startSetup overwrites it.
   */
  private final IabHelper.OnSetupFinishedListener listener = new IabHelper.OnSetupFinishedListener() {
    @Override
    public void onSetupFinished(IabResult setupResult) {
      result = setupResult;
    }
  };

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Clears the singleton by reflection so a helper left by an earlier test cannot carry its
    // state into this one.
    ReflectionHelpers.setStaticField(IabHelper.class, "instance", null);
  }

  @Test
  public void failedSetupOrUnpaidStoreIsNotPremium() {
    IabHelper.getInstance(app).startSetup(listener);
    // Runs callbacks posted to the main looper before result is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(result.isSuccess());
    assertFalse(IabHelper.getInstance(app).isPremium());

    offerStore(app);
    // The registered service answers isBillingSupported with 0 for API 3 and up and has nothing
    // bought.
    IabHelper.getInstance(app).startSetup(listener);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(result.isSuccess());
    assertFalse(IabHelper.getInstance(app).isPremium());
  }

  /**
   * Makes the billing stand-in the store's service that the helper finds and binds.
   */
  public static InAppBillingServiceStandIn offerStore(Application app) {
    // The helper's query must use this action and package for the resolve entry to be found.
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = "com.android.vending";
    info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    InAppBillingServiceStandIn store = new InAppBillingServiceStandIn();
    // Robolectric hands store to the connection as its binder when bindService targets this
    // component.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
    return store;
  }
}
