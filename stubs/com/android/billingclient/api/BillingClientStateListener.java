/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, the 4.x API the app calls): a
 * store where nothing is bought and no product is listed. Only the members the app calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
