/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, the 4.x API the app calls): a
 * store where nothing is bought and no product is listed. Only the members the app calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No check that enablePendingPurchases or a listener was set, whereas the real 4.x builder
         * throws without them.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    /** Answers come on the main thread, as the store sends them. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Ready at once, before setup is reported, whereas the real client becomes ready only
        // after connecting.
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        // Ignores the requested SKUs and always lists none, unlike the real store.
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    /** Nothing is for sale, so the flow ends at once with the item unavailable. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult unavailable = result(BillingResponseCode.ITEM_UNAVAILABLE);
        handler.post(() -> listener.onPurchasesUpdated(unavailable, null));
        return unavailable;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        // Reports OK for any token without checking that it is owned, whereas the real store can
        // refuse.
        handler.post(() -> responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }
}
