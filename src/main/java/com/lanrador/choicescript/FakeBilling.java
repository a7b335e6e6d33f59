/*
 * Answers the IBilling calls without any store: every product counts as owned, billing is reported
 * as unsupported, transactions count as already restored, and the remaining operations do nothing.
 * Only checkPurchase reaches JavaScript, through the same checkPurchaseCallback that Billing uses.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.webkit.JavascriptInterface;

public class FakeBilling implements IBilling {
    private final ChoiceScriptActivity activity;

    public FakeBilling(ChoiceScriptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void maybeCheckBillingSupported() {
    }

    @Override
    public void maybeRestoreTransactions() {
    }

    @Override
    @JavascriptInterface
    public void forceRestoreTransactions() {
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        return true;
    }

    @Override
    public long getLastPurchaseChange() {
        // Zero, the same value Billing reports before any purchase is recorded.
        return 0;
    }

    @Override
    public boolean alreadyPurchased(String product) {
        return true;
    }

    @Override
    @JavascriptInterface
    public void checkPurchase(final String products) {
        // Same JSON shape as Billing.checkPurchase with fixed values, e.g. "a b" gives
        // {"billingSupported":false,"a":true,"b":true}.
        StringBuilder result = new StringBuilder();
        result.append("{\"billingSupported\":false");
        for (String product : products.split(" ")) {
            result.append(",\"").append(product).append("\":true");
        }

        result.append("}");
        activity.callback("checkPurchaseCallback", result.toString());
    }

    @Override
    @JavascriptInterface
    public void getPrice(String product) {
    }

    @Override
    @JavascriptInterface
    public String purchase(String product) {
        // Always null, which Billing.purchase also returns when no error occurred.
        return null;
    }

    @Override
    @JavascriptInterface
    public void updateAdfree(boolean override) {
    }

    @Override
    public void consumePurchaseForTesting(String product) {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
