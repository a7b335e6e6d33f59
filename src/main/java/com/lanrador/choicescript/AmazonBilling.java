/*
 * Connects Amazon in-app purchasing to the game's JavaScript, which calls the @JavascriptInterface
 * methods and gets answers through activity.callback or a page reload. Ownership is cached in the
 * "purchases" preferences as purchase_<product> booleans plus a lastPurchaseChange timestamp,
 * while "settings" holds flags such as alreadyRestored and adfreeOverride. PurchasingService
 * answers asynchronously through the listener methods, which rewrite the cache and then call
 * manageAdPurchase so ad state follows ownership. Store SKUs are the activity's package name, a
 * dot and the product name.
 */
package com.lanrador.choicescript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class AmazonBilling implements IBilling, PurchasingListener
{
    private final ChoiceScriptActivity activity;
    private Map<String,Product> itemData;
    private final SharedPreferences purchases;
    private final SharedPreferences settings;
    private final String skuPrefix;
    private final String LOG_TAG;
    
    public AmazonBilling(ChoiceScriptActivity activity, String parentActivityName) {
        this.activity = activity;
        // For example, an activity class in package a.b with product "adfree" gives SKU
        // "a.b.adfree".
        this.skuPrefix = activity.getClass().getPackage().getName() + ".";
        this.LOG_TAG = activity.LOG_TAG;
        purchases = activity.getSharedPreferences("purchases", Context.MODE_PRIVATE);
        settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        
        // Registering here, before onStart sends any request, means the listener is in place for
        // every response.
        PurchasingService.registerListener(activity, this);
    }

    @Override public void  onStart() {
        // The purchasing listener is registered in the constructor; here we only
        // request product data and answer any pending purchase check.

        Log.v(LOG_TAG, "AmazonBilling onStart, sandbox: " + PurchasingService.IS_SANDBOX_MODE);

        // Marking billing as checked and supported is what lets checkPurchase answer at once
        // instead of deferring its list.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("alreadyCheckedBillingSupported", true);
        editor.putBoolean("billingSupported", true); // In Amazon billing, we just assume it is
        editor.commit();

        Set<String> skus = new HashSet<String>();
        for (String sku : activity.knownProducts()) {
            skus.add(skuPrefix + sku);
        }
        PurchasingService.getProductData(skus);

        // On Amazon, we can always getPurchaseUpdates, we don't have to set up a connection
        // in order to do this.
        if (activity.actualProductList != null) {
            // A checkPurchase call deferred before onStart left its product list here. It is
            // answered now and cleared below so the next start does not replay it.
            checkPurchase(activity.actualProductList);
        }
        activity.actualProductList = null;
    }
	
	@Override public void onStop() {
		Log.v(LOG_TAG, "Billing onStop");
	}
	
	private String key(String product) {
		return "purchase_" + product;
	}

    private String skuToProduct(String sku) {
        // A SKU outside this package throws, which aborts the listener callback that is processing
        // it.
        if (!sku.startsWith(skuPrefix)) {
            throw new RuntimeException("SKU " + sku + " doesn't start with " + skuPrefix);
        }
        return sku.substring(skuPrefix.length());
    }
	
    @Override
    @JavascriptInterface
	public void forceRestoreTransactions() {
		// On Amazon, transactions are automatically restored just by calling this function.
		PurchasingService.getPurchaseUpdates(true);
	}
	
	@Override
	public boolean alreadyRestoredTransactions() {
		// Becomes true only after a purchase-updates response that did not fail.
		return settings.getBoolean("alreadyRestored", false);
	}
	
	@Override
	public void maybeRestoreTransactions() {
		// On Amazon, we don't have to check to see if the billing service is supported.
		forceRestoreTransactions();
	}
	
	public boolean alreadyCheckedBillingSupported() {
		return settings.getBoolean("alreadyCheckedBillingSupported", false);
	}
	
	@Override
	public boolean alreadyPurchased(String product) {
		// Entries in prePurchasedProductList count as owned before the cache is consulted; null
		// entries are skipped.
		for (String apiPP : activity.prePurchasedProductList) {
			if ((apiPP != null) && (apiPP.equals(product))) {
				return true;
			}
		}
		
		// The override set by updateAdfree affects only the "adfree" product.
		if ("adfree".equals(product) && settings.getBoolean("adfreeOverride", false)) {
			return true;
		}
		// A stored false, written on failure or revocation, counts the same as a missing key.
		return purchases.contains(key(product)) && purchases.getBoolean(key(product), false);
	}
	
	@Override
	public long getLastPurchaseChange() {
		return purchases.getLong("lastPurchaseChange", 0);
	}	
	
	@Override
	@JavascriptInterface
	public void checkPurchase(String products) {
		
		// Every check also asks for purchase updates, which refresh the cache later; this answer
		// uses the cache as it is now.
		maybeRestoreTransactions();
		
		if (!alreadyCheckedBillingSupported()) {
			// Until onStart has run, the list is only saved and is answered from onStart.
			activity.actualProductList = products;
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"billingSupported\":").append(settings.getBoolean("billingSupported", true));
		// Products are split on single spaces. For example, "adfree skiponce" with only skiponce
		// owned yields {"billingSupported":true,"adfree":false,"skiponce":true}.
		for (String product : products.split(" ")) {
			sb.append(',');
			boolean result = alreadyPurchased(product);
			sb.append('\"').append(product).append("\":").append(result);
		}
		sb.append("}");
		activity.callback("checkPurchaseCallback", sb.toString());
	}
	
    @Override
    @JavascriptInterface
	public String purchase(String product) {
        try {
            // An owned product reloads the page instead of opening the purchase flow.
            if (purchases.contains(key(product)) && purchases.getBoolean(key(product), false)) {
                // Skip purchasing if the user already owns this
                activity.appView.reload();
                return null;
            } else {
                maybeRestoreTransactions();
            }
            // Returns null straight away; the outcome arrives later in onPurchaseResponse.
            PurchasingService.purchase(skuPrefix + product);
            return null;
        } catch (Exception e) {
			Log.e(LOG_TAG, "Error purchasing product " + product, e);
			// On any exception, the stack trace text is returned to the JavaScript caller instead
			// of null.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.toString();
        }
	}
	
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(LOG_TAG, "onPurchaseResponse");

		Log.v(LOG_TAG, "onPurchaseResponse " + purchaseResponse);

        Receipt receipt = purchaseResponse.getReceipt();
        // With no receipt the SKU is unknown, so the cache is left untouched.
        if (receipt == null) {
            // No receipt: nothing to record, and no reload
            return;
        }

        // Get and report the purchase
        String product = skuToProduct(receipt.getSku());
        PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
        // ALREADY_PURCHASED counts as owned. Any other status writes false for the product, which
        // clears a cached purchase.
        boolean purchased =
                requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL ||
                requestStatus == PurchaseResponse.RequestStatus.ALREADY_PURCHASED;

        SharedPreferences.Editor editor = purchases.edit();
        Log.v(LOG_TAG, key(product) + ": " + purchased);
        editor.putBoolean(key(product), purchased);
        activity.lastPurchaseChange = System.currentTimeMillis();
        editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
        editor.commit();
        activity.manageAdPurchase();
        // "skiponce" is reported through purchaseCallback and marked FULFILLED with Amazon; every
        // other owned product reloads the page to unlock content.
        if (purchased) {
            // Fulfill skip-once, reload for everything else
            if ("skiponce".equals(product)) {
                activity.callback("purchaseCallback");
                PurchasingService.notifyFulfillment(
                        receipt.getReceiptId(),
                        FulfillmentResult.FULFILLED);
            } else {
                activity.appView.reload();
            }
        } else {
            // On failure, adfree needs no further step beyond manageAdPurchase above. A secondary
            // activity reloads, and the main one restarts the game.
            if ("adfree".equals(product)) {
                // nothing to do for adfree
            } else if (activity.isSecondaryActivity()) {
                activity.appView.reload();
            } else {
                activity.callback("restartGame");
            }
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        // The map is keyed by full SKU and read by getPrice; until it arrives, prices are answered
        // as 'guess'.
        itemData = productDataResponse.getProductData();
        Log.v(LOG_TAG, "onItemDataResponse " + itemData);
    }

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.v(LOG_TAG, "onPurchaseUpdatesResponse");

		Log.v(LOG_TAG, "onPurchaseUpdatesResponse " + purchaseUpdatesResponse);

		// A failed request reports 'error' on the UI thread and leaves both the cache and
		// alreadyRestored unchanged.
		if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.FAILED) {
			activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.callback("restoreCallback", "'error'");
                }
			});
            return;
		}

        // Process all purchases by saving them or revoking them
		boolean purchaseAdded = false;
        boolean purchaseRevoked = false;
		Set<String> ownedProducts = new HashSet<String>();
		SharedPreferences.Editor editor = purchases.edit();
        // Each receipt that is not canceled marks its product owned. purchaseAdded becomes true
        // only when the cache did not already hold true for it.
        for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
            String product = skuToProduct(receipt.getSku());
            String key = key(product);
            Log.v(LOG_TAG, key + ", cancelled: " + receipt.isCanceled());
            if (!receipt.isCanceled()) {
                ownedProducts.add(key);
                if (!(purchases.contains(key) && purchases.getBoolean(key, false))) {
                    editor.putBoolean(key, true);
                    purchaseAdded = true;
                }
            }
        }
		if (purchaseAdded) {
			activity.lastPurchaseChange = System.currentTimeMillis();
			editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
		}

        // Any purchase_ key cached as true but absent from this response is set to false;
        // purchase_skiponce is never revoked here. Revoking adfree does not set purchaseRevoked,
        // so it never forces a restart.
        for (String key : purchases.getAll().keySet()) {
            if (key.startsWith("purchase_") && !"purchase_skiponce".equals(key)) {
                if (purchases.getBoolean(key, false) && !ownedProducts.contains(key)) {
                    Log.v(LOG_TAG, "Revoking: " + key);
                    editor.putBoolean(key, false);
                    if (!"purchase_adfree".equals(key)) {
                        purchaseRevoked = true;
                    }
                }
            }
        }
        editor.commit();
        activity.manageAdPurchase();

        // A revocation takes precedence over additions, restarting the game instead of reloading.
        if (purchaseRevoked) {
            // Just restart
            activity.callback("restartGame");
        } else if (purchaseAdded) {
            activity.appView.reload();
        }
		// maybeNag runs two seconds later whatever the outcome.
		activity.appView.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.maybeNag();
            }
        }, 2000);
		
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putBoolean("alreadyRestored", true);
		settingsEditor.commit();
	    
	    // restoreCallback fires only when nothing changed, since a reload or restart has already
	    // replaced the page otherwise.
	    if (!purchaseAdded && !purchaseRevoked) {
	    	activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.callback("restoreCallback");
                }
	    	});
	    }
	}
	
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // User data is not used
    }

    @Override
    @JavascriptInterface
	public void getPrice(String product) {
        // The lookup uses the full SKU. 'guess' is returned when product data has not arrived or
        // lacks the SKU, and the price is wrapped in single quotes as a JavaScript string.
        Product item = itemData != null ? itemData.get(skuPrefix + product) : null;

		if (item == null) {
			activity.callback("priceCallback", "'guess'");
		} else {
            activity.callback("priceCallback", "'" + item.getPrice() + "'");
		}
	}
	
	@Override
	public void consumePurchaseForTesting(String product) {
		Log.e(LOG_TAG, "AmazonBilling doesn't consumePurchaseForTesting; use the AAA test app");
	}    
	
    /**
     * Returning false means this billing handles no activity results.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

    @Override
    @JavascriptInterface
	public void updateAdfree(boolean adfree) {
		// alreadyPurchased("adfree") reads this flag.
		settings.edit().putBoolean("adfreeOverride", adfree).commit();
		activity.runOnUiThread(new Runnable() { // Called from JSInterface, off UI thread
            @Override
            public void run() {
                activity.manageAdPurchase();
            }
        });
	}

	@Override
	public void onDestroy() {
		
	}

    @Override
    public void maybeCheckBillingSupported() { }
}
