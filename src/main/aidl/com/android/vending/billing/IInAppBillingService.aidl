package com.android.vending.billing;

/**
 * Google Play's in-app billing service (API 3), bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending. The
 * methods keep the store's order, so their transaction codes match; the ones after getPurchases
 * are not used here.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
