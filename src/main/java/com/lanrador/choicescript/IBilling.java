/*
 * Operations a purchase back end gives the activity and, under the name billing, the page's
 * scripts: store checks, restores, ownership, prices and purchases, plus lifecycle hooks the
 * activity forwards.
 */
package com.lanrador.choicescript;

import android.content.Intent;

/**
 * The purchase store the game's scripts reach as "billing".
 */
public interface IBilling {
    void maybeCheckBillingSupported();

    void maybeRestoreTransactions();

    void forceRestoreTransactions();

    boolean alreadyRestoredTransactions();

    /**
     * onResume compares this with the value stored at creation; a larger value means purchases
     * changed.
     */
    long getLastPurchaseChange();

    boolean alreadyPurchased(String product);

    void checkPurchase(String products);

    void getPrice(String product);

    String purchase(String product);

    void updateAdfree(boolean override);

    void consumePurchaseForTesting(String product);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    void onStart();

    void onStop();
}
