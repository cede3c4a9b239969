package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing service (the binder com.android.vending hands out for
 * "com.android.vending.billing.InAppBillingService.BIND"), which cannot be had here. Billing is
 * supported and nothing is bought: only a test's own call to setPurchased makes it report a
 * purchase.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
  private static final int RESULT_OK = 0;
  private static final int RESULT_BILLING_UNAVAILABLE = 3;
  private final Set<String> purchased = new LinkedHashSet<>();

  /**
   * Stand-in only: reports the sku as bought from now on.
   */
  public void setPurchased(String sku) {
    purchased.add(sku);
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    Bundle result = new Bundle();
    result.putInt("RESPONSE_CODE", RESULT_OK);
    result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
    return result;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Bundle result = new Bundle();
    // Always 3 with no BUY_INTENT, so no purchase flow starts; the Play service returns a
    // BUY_INTENT PendingIntent when billing works.
    result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
    return result;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    ArrayList<String> skus = new ArrayList<>();
    ArrayList<String> data = new ArrayList<>();
    ArrayList<String> signatures = new ArrayList<>();
    for (String sku : purchased) {
      skus.add(sku);
      data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}");
      // Empty signatures, unlike Play's signed data; continuationToken is ignored.
      signatures.add("");
    }
    Bundle result = new Bundle();
    result.putInt("RESPONSE_CODE", RESULT_OK);
    result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return result;
  }
}
