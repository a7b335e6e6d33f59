/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): a sandbox store where
 * nothing is bought. Only the members the app calls.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData SANDBOX_USER = new UserData("sandboxUser");
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    /** Answers the registered listener on the main thread, as the store does. */
    private static void answer(Consumer<PurchasingListener> answer) {
        final PurchasingListener to = listener;
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(to));
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        answer(to -> to.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, SANDBOX_USER)));
    }

    public static void getProductData(Set<String> skus) {
        // Ignores the SKUs and always answers with no products, whereas the real store returns
        // data for SKUs it knows.
        answer(to -> to.onProductDataResponse(new ProductDataResponse(new HashMap<>())));
    }

    public static void getPurchaseUpdates(boolean reset) {
        answer(to -> to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>())));
    }

    public static void purchase(String sku) {
        // Always fails with no receipt, whereas the real store opens a purchase flow.
        answer(to -> to.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, SANDBOX_USER)));
    }

    /**
     * Empty here, whereas the real call reports the fulfillment to the store.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }
}
