/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, the 4.x API the app calls): a
 * store where nothing is bought and no product is listed. Only the members the app calls.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
