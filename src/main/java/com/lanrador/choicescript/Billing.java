/*
 * Connects the ChoiceScript activity's web view to the Play Billing Library and keeps a local
 * record of owned products in the "purchases" preferences. The constructor narrows the activity's
 * known products to those not pre-purchased. It creates a client only when some remain and the
 * store's billing service resolves. onStart connects, and a successful setup calls
 * forceRestoreTransactions, which caches product details in skuDetailsMap and queries owned
 * purchases. That query's callback rewrites the stored flags, sets isInitialized and replays any
 * checkPurchase that arrived too early. The JavaScript-facing methods answer through
 * activity.callback, except purchase, which returns its result.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanrador.wraiths.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the billing listener interfaces itself, so one instance receives setup, purchase-flow
 * and purchase-query callbacks; the testing consumes pass Billing.this so their re-queries come
 * back here.
 */
class Billing implements IBilling, BillingClientStateListener, PurchasesUpdatedListener, PurchasesResponseListener {
    private final ChoiceScriptActivity activity;
    private final String LOG_TAG;
    private final BillingClient billingClient;
    /**
     * Known products minus pre-purchased ones; this is the list sent in each details query, and
     * billingClient is null when it is empty.
     */
    private final ArrayList<String> realProducts = new ArrayList<>();
    private final SharedPreferences purchases;
    private final SharedPreferences settings;
    /**
     * Null until the first successful details query; checkPurchase keeps deferring while it is
     * null, and each later refresh replaces the whole map.
     */
    private Map<String, SkuDetails> skuDetailsMap = null;
    /**
     * Becomes true only in a successful onQueryPurchasesResponse and is never reset to false here.
     */
    private boolean isInitialized = false;
    /**
     * Stays false when realProducts is empty, because the constructor returns before setting it.
     */
    private boolean billingSupported;

    public Billing(final ChoiceScriptActivity activity, String parentActivityName) {
        this.activity = activity;
        LOG_TAG = activity.LOG_TAG + ".Billing";
        purchases = activity.getSharedPreferences("purchases", Activity.MODE_PRIVATE);
        settings = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // Pre-purchased products are removed by set lookup, e.g. known [a, b, c] with
        // pre-purchased [b] leaves realProducts [a, c].
        HashSet<String> prePurchased = new HashSet<>(Arrays.asList(activity.prePurchasedProducts()));
        for (String product : activity.knownProducts()) {
            if (!prePurchased.contains(product)) {
                realProducts.add(product);
            }
        }
        if (realProducts.isEmpty()) {
            billingClient = null;
            return;
        }
        // Probes whether the store app exposes its billing service by resolving a bind intent
        // against the vending package; a null or empty result means no client is built.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> list = activity.getPackageManager().queryIntentServices(serviceIntent,
                0);
        if (list != null && !list.isEmpty()) {
            billingSupported = true;
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this).enablePendingPurchases().build();
        } else {
            // Records that the support check has run, which alreadyCheckedBillingSupported
            // reports; commit writes synchronously.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("alreadyCheckedBillingSupported", true);
            editor.commit();
            // Without the service, a freebie flavor still reports billing as supported while
            // billingClient stays null, so checkPurchase answers at once instead of deferring.
            billingSupported = Flavor.currentFlavor().isFreebie();
            billingClient = null;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.v(LOG_TAG, "onBillingServiceDisconnected");
    }

    private boolean isOk(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Builds a log label from the response code name followed by the debug message, e.g.
     * "USER_CANCELED " plus the message; codes outside the switch are printed as their number.
     */
    private String str(BillingResult billingResult) {
        String code;
        switch (billingResult.getResponseCode()) {
            case BillingResponseCode.BILLING_UNAVAILABLE:
                code = "BILLING_UNAVAILABLE";
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                code = "DEVELOPER_ERROR";
                break;
            case BillingResponseCode.ERROR:
                code = "ERROR";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                code = "ITEM_ALREADY_OWNED";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                code = "ITEM_NOT_OWNED";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                code = "ITEM_UNAVAILABLE";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                code = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingResponseCode.OK:
                code = "OK";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                code = "SERVICE_DISCONNECTED";
                break;
            case BillingResponseCode.SERVICE_TIMEOUT:
                code = "SERVICE_TIMEOUT";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                code = "SERVICE_UNAVAILABLE";
                break;
            case BillingResponseCode.USER_CANCELED:
                code = "USER_CANCELED";
                break;
            default:
                code = billingResult.getResponseCode() + "";
                break;
        }
        return code + " " + billingResult.getDebugMessage();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.v(LOG_TAG, "onBillingSetupFinished " + str(billingResult));
        // A successful setup refreshes details and purchases; any other result starts a new
        // connection attempt right away with this same listener.
        if (isOk(billingResult)) {
            forceRestoreTransactions();
        } else {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onStart() {
        Log.v(LOG_TAG, "onStart");
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                billingClient.startConnection(this);
            } else {
                forceRestoreTransactions();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onStop() {
        Log.v(LOG_TAG, "onStop");
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Preference key for a product's owned flag, e.g. "adfree" becomes "purchase_adfree";
     * onQueryPurchasesResponse relies on this prefix to find flags to revoke.
     */
    private String key(String product) {
        return "purchase_" + product;
    }

    @Override
    @JavascriptInterface
    public void forceRestoreTransactions() {
        // Does nothing without a client or before the connection is ready; onBillingSetupFinished
        // calls back here once setup succeeds.
        if (billingClient == null) {
            return;
        }
        if (!billingClient.isReady()) {
            return;
        }
        // The details query and the purchases query below run concurrently, and their callbacks
        // may finish in either order.
        final SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(realProducts).build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.v(LOG_TAG, "onSkuDetailsResponse " + str(billingResult));
                if (isOk(billingResult) && skuDetailsList != null) {
                    skuDetailsMap = new HashMap<>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                    // Replays a deferred checkPurchase only when the purchases query has already
                    // finished; otherwise onQueryPurchasesResponse does the replay. Clearing the
                    // list afterwards stops it being answered a second time.
                    if (isInitialized && activity.actualProductList != null) {
                        Log.v(LOG_TAG, "checkPurchase: running now that we're initialized");
                        checkPurchase(activity.actualProductList);
                        activity.actualProductList = null;
                    }
                }
            }
        });
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        // True once any purchases query has succeeded, also on later launches, since the flag is
        // persisted and not cleared here.
        return settings.getBoolean("alreadyRestored", false);
    }

    @Override
    public void maybeRestoreTransactions() {
        // Always refreshes; forceRestoreTransactions itself skips the work when not connected.
        forceRestoreTransactions();
    }

    public boolean alreadyCheckedBillingSupported() {
        return settings.getBoolean("alreadyCheckedBillingSupported", false);
    }

    @Override
    public void maybeCheckBillingSupported() {
        // Nothing to do here.  Use alreadyCheckedBillingSupported() instead.
    }

    @Override
    public boolean alreadyPurchased(String product) {
        // Check order: entries of the pre-purchased list (nulls skipped), then a freebie flavor,
        // then the settings override for "adfree" only, then the stored flag.
        for (String prePurchased : activity.prePurchasedProductList) {
            if (prePurchased != null && prePurchased.equals(product)) {
                return true;
            }
        }
        if (Flavor.currentFlavor().isFreebie()) {
            return true;
        }
        if ("adfree".equals(product) && settings.getBoolean("adfreeOverride", false)) {
            return true;
        }
        // A revoked product keeps its key with the value false, so the key must exist and its
        // value must be true.
        return purchases.contains(key(product)) && purchases.getBoolean(key(product), false);
    }

    @Override
    public long getLastPurchaseChange() {
        // Zero until handlePurchase records a first purchase.
        return purchases.getLong("lastPurchaseChange", 0);
    }

    @Override
    @JavascriptInterface
    public void checkPurchase(String products) {
        Log.v(LOG_TAG, "checkPurchase: " + products);
        // Defers only when a client exists but purchases or details have not loaded. The list goes
        // into activity.actualProductList, replacing any earlier deferred list, and no callback is
        // sent until a later replay.
        if (billingSupported && billingClient != null && (!isInitialized || skuDetailsMap == null)) {
            Log.v(LOG_TAG, "checkPurchase: billing supported but not initialized, try again later");
            activity.actualProductList = products;
            return;
        }
        // Builds JSON by hand, e.g. products "a b" with only b owned gives
        // {"billingSupported":true,"a":false,"b":true}; names are inserted unescaped, so they must
        // not contain quotes.
        StringBuilder stringBuilder = new StringBuilder()
                .append("{\"billingSupported\":")
                .append(billingSupported);
        for (String product : products.split(" ")) {
            boolean alreadyPurchased = alreadyPurchased(product);
            stringBuilder
                    .append(",\"")
                    .append(product)
                    .append("\":")
                    .append(alreadyPurchased);
        }
        stringBuilder.append("}");
        activity.callback("checkPurchaseCallback", stringBuilder.toString());
    }

    @Override
    @JavascriptInterface
    public String purchase(final String product) {
        // Null is returned here and after a flow is started; only a caught exception yields a
        // non-null result, the stack trace text.
        if (billingClient == null) {
            return null;
        }
        try {
            // Checks only the stored flag, unlike alreadyPurchased; a product stored as owned just
            // reloads the web view on the UI thread instead of opening a flow.
            boolean alreadyPurchased = purchases.contains(key(product)) && purchases.getBoolean(key(product), false);
            if (alreadyPurchased) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.appView.reload();
                    }
                });
            } else {
                // A product missing from the cached details is fetched on its own and added to the
                // shared map, and the flow then launches from the query callback; if it is still
                // missing, it is only logged.
                SkuDetails skuDetails = skuDetailsMap.get(product);
                if (skuDetails == null) {
                    final ArrayList<String> products = new ArrayList<>();
                    products.add(product);
                    SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(products).build();
                    billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            Log.v(LOG_TAG, "purchase onSkuDetailsResponse " + str(billingResult));
                            if (isOk(billingResult) && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                }
                                SkuDetails skuDetails = skuDetailsMap.get(product);
                                if (skuDetails == null) {
                                    Log.e(LOG_TAG, "Missing product " + product);
                                } else {
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                    // The outcome of the flow arrives in onPurchasesUpdated, not
                                    // here.
                                    billingClient.launchBillingFlow(activity, billingFlowParams);
                                }
                            }
                        }
                    });
                } else {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    billingClient.launchBillingFlow(activity, billingFlowParams);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error purchasing product " + product, e);
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            return stringWriter.toString();
        }

        return null;
    }

    @Override
    @JavascriptInterface
    public void getPrice(String product) {
        Log.v(LOG_TAG, "getPrice: " + product);
        String result;
        if (skuDetailsMap != null && skuDetailsMap.get(product) != null) {
            result = skuDetailsMap.get(product).getPrice();
        } else {
            result = "guess";
        }
        activity.callback("priceCallback", "'" + result + "'");
    }

    /**
     * Returns true only when a purchased, non-"skiponce" purchase has been written to the stored
     * flags. Pending purchases and "skiponce" return false, and onQueryPurchasesResponse uses this
     * result to decide what counts as owned.
     */
    private boolean handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == PurchaseState.PURCHASED) {
            ArrayList<String> skus = purchase.getSkus();
            // A purchase whose only product is "skiponce" is consumed so it can be bought again.
            // It is never written to preferences, and purchaseCallback fires at once without
            // waiting for the consume result.
            if (skus.size() == 1 && "skiponce".equals(skus.get(0))) {
                final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        Log.v(LOG_TAG, "onConsumeResponse " + str(billingResult));
                    }
                });
                activity.callback("purchaseCallback");
            } else {
                // Acknowledgement runs asynchronously and only its result is logged; the flags
                // below are stored without waiting for it.
                if (!purchase.isAcknowledged()) {
                    Log.v(LOG_TAG, "acknowledging purchase " + purchase.getSkus());
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.v(LOG_TAG, "onAcknowledgePurchaseResponse " + str(billingResult));
                        }
                    });
                }
                SharedPreferences.Editor editor = purchases.edit();
                // Each product in a multi-product purchase gets its own flag. The change time is
                // refreshed per product and mirrored on the activity, and one commit writes
                // everything.
                for (String product : purchase.getSkus()) {
                    editor.putBoolean(key(product), true);
                    activity.lastPurchaseChange = System.currentTimeMillis();
                    editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
                }
                editor.commit();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.v(LOG_TAG, "onPurchasesUpdated " + str(billingResult));
        if (isOk(billingResult) && list != null) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == PurchaseState.PURCHASED) {
                    handlePurchase(purchase);
                    activity.manageAdPurchase();
                    activity.appView.reload();
                }
            }
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        Log.v(LOG_TAG, "onQueryPurchasesResponse " + str(billingResult));
        // A failed query reports 'error' to restoreCallback on the UI thread and leaves
        // isInitialized and the stored flags unchanged.
        if (!isOk(billingResult)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.callback("restoreCallback", "'error'");
                }
            });
            return;
        }

        isInitialized = true;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("alreadyRestored", true);
        editor.commit();
        // Holds preference keys, not product names, so it compares directly with the keys read
        // below.
        Set<String> existingProducts = new HashSet<>();

        SharedPreferences.Editor newEditor = this.purchases.edit();
        // set a flag if we had to revoke any purchases:
        boolean revoked = false;

        // also flag if we added any purchases:
        boolean added = false;
        for (Purchase p : purchases) {
            if (handlePurchase(p)) {
                for (String product : p.getSkus()) {
                    existingProducts.add(key(product));
                }
                added = true;
            }
        }

        // Runs after handlePurchase has committed, so newly stored flags appear here, but they are
        // in existingProducts and stay true.
        for (String key : this.purchases.getAll().keySet()) {
            if (key.startsWith("purchase_") && this.purchases.getBoolean(key, false) == true && !existingProducts.contains(key)) {
                Log.v(LOG_TAG, "Revoking: " + key);
                newEditor.putBoolean(key, false);
                revoked = true;
            }
        }

        // Revocations commit before the UI work below reads ownership through manageAdPurchase.
        newEditor.commit();
        SharedPreferences.Editor editor2 = settings.edit();
        editor2.putBoolean("alreadyRestored", true);
        editor2.commit();
        final boolean actuallyRevokedPurchase = revoked;
        final boolean actuallyAddedPurchase = added;
        // On the UI thread, a revocation reloads a secondary activity, or calls restartGame after
        // two seconds in the main one; otherwise an addition reloads the page. restoreCallback
        // fires only when nothing changed, and maybeNag runs two seconds later on every successful
        // query.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.manageAdPurchase();
                if (actuallyRevokedPurchase) {
                    if (activity.isSecondaryActivity()) {
                        activity.appView.reload();
                    } else {
                        activity.appView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.callback("restartGame");
                            }
                        }, 2000);
                    }
                } else if (actuallyAddedPurchase) {
                    activity.appView.reload();
                }
                activity.appView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.maybeNag();
                    }
                }, 2000);
                if (!actuallyRevokedPurchase && !actuallyAddedPurchase) {
                    activity.callback("restoreCallback");
                }
            }
        });
        // Replays a checkPurchase deferred before initialization, covering the case where the
        // details query finished first.
        if (activity.actualProductList != null) {
            Log.v(LOG_TAG, "checkPurchase: running now that we're initialized");
            checkPurchase(activity.actualProductList);
            activity.actualProductList = null;
        }
        // Each product named in the consumeOnStartupForTesting resource is consumed from every
        // purchased entry that lists it; each consume result starts a new purchases query that
        // comes back into this method.
        String[] consumeOnStartupForTesting = activity.getResources().getStringArray(R.array.consumeOnStartupForTesting);
        if (consumeOnStartupForTesting != null) {
            for (String pp : consumeOnStartupForTesting) {
                for (final Purchase p : purchases) {
                    if (p.getPurchaseState() != PurchaseState.PURCHASED) {
                        continue;
                    }
                    ArrayList<String> skus = p.getSkus();
                    if (skus == null || !skus.contains(pp)) {
                        continue;
                    }
                    Log.v(LOG_TAG, "Consuming " + pp + " for testing");
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken()).build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            Log.v(LOG_TAG, "consumeOnStartupForTesting onConsumeResponse " + str(billingResult));
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, Billing.this);
                        }
                    });
                }
            }
        }
    }

    @Override
    @JavascriptInterface
    public void updateAdfree(boolean override) {
        // Persists the override that alreadyPurchased checks for "adfree", then refreshes the ad
        // state on the UI thread.
        settings.edit().putBoolean("adfreeOverride", override).commit();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.manageAdPurchase();
            }
        });
    }

    @Override
    public void consumePurchaseForTesting(final String product) {
        Log.v(LOG_TAG, "consumePurchaseForTesting " + product);
        // Consumes the first queried purchase that lists the product, whatever its state, then
        // re-queries through this class, so onQueryPurchasesResponse revokes its stored flag;
        // nothing is consumed when the query fails or no purchase matches.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                Log.v(LOG_TAG, "consumePurchaseForTesting onQueryPurchasesResponse " + str(billingResult));
                if (isOk(billingResult)) {
                    Purchase purchase = null;
                    for (Purchase p : purchases) {
                        if (p.getSkus().contains(product)) {
                            purchase = p;
                            break;
                        }
                    }
                    if (purchase == null) {
                        Log.v(LOG_TAG, "consumePurchaseForTesting couldn't find product " + product);
                        return;
                    }
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            Log.v(LOG_TAG, "consumePurchaseForTesting onConsumeResponse " + str(billingResult));
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, Billing.this);
                        }
                    });
                }
            }
        });
    }
}
