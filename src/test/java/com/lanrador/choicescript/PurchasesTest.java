/*
 * Tests the store billing path and its effects on the screen, feeding Billing's listener methods
 * directly with built BillingResult and Purchase objects. The static helpers are also imported by
 * the other test classes. installPlayStore makes the billing service resolvable, idle drains the
 * main looper, lastCall reads the last URL the WebView loaded, and bannerUp counts the layout's
 * children.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanrador.wraiths.R;
import com.lanrador.wraiths.StatsActivity;
import com.lanrador.wraiths.WraithsOfSentinel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /** A screen of a game whose every product is pre-purchased. */
    public static class PrePurchasedGame extends ChoiceScriptActivity {
        /**
         * Returning the known list makes containsAll true, so onCreate picks FakeBilling unless
         * the flavor is Amazon.
         */
        @Override
        String[] prePurchasedProducts() {
            return knownProducts();
        }
    }

    static void installPlayStore() {
        // Registers a resolvable service for the billing bind intent in its package; without it,
        // tests see billingSupported false, as the first test shows.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, service);
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Builds a one-item list whose JSON carries the product id, a token and the given state:
     * purchased("adfree", PURCHASED) yields productIds ["adfree"] and purchaseToken token-adfree,
     * signed with a fixed string.
     */
    static List<Purchase> purchased(String product, int state) throws Exception {
        return Collections.singletonList(new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseToken\":\"token-"
                + product + "\",\"purchaseState\":" + state + "}", "signature"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastCall(ChoiceScriptActivity activity) {
        // Every callback goes through appView.loadUrl, so the last loaded URL is either the page
        // itself or the latest javascript: call.
        return shadowOf(activity.appView).getLastLoadedUrl();
    }

    static boolean bannerUp(ChoiceScriptActivity activity) {
        // The layout holds the WebView alone or the WebView plus the banner, so two children means
        // the banner is up.
        return ((ViewGroup) activity.findViewById(R.id.mainLayout)).getChildCount() == 2;
    }

    /**
     * The service is installed before setup so that the Billing created in onCreate can find it.
     */
    private static ChoiceScriptActivity startWithPlayStore(Class<? extends ChoiceScriptActivity> screen) {
        installPlayStore();
        ChoiceScriptActivity activity = Robolectric.setupActivity(screen);
        idle();
        return activity;
    }

    @Test
    public void withoutPlayStoreNothingIsOwnedPricedOrBought() {
        ChoiceScriptActivity activity = Robolectric.setupActivity(WraithsOfSentinel.class);
        IBilling billing = (IBilling) shadowOf(activity.appView).getJavascriptInterface("billing");

        // Without the service, billing is unsupported, no product is owned, the price answer is
        // 'guess' and purchase returns null.
        billing.checkPurchase("adfree skiponce");
        assertEquals("javascript:checkPurchaseCallback({\"billingSupported\":false,\"adfree\":false,\"skiponce\":false})", lastCall(activity));
        billing.getPrice("adfree");
        assertEquals("javascript:priceCallback('guess')", lastCall(activity));
        assertNull(billing.purchase("adfree"));
    }

    @Test
    public void startRestoresAndAnswersACheckMadeBeforeThat() {
        installPlayStore();
        // Only onCreate has run, so a check made now gets no answer yet and the last URL is still
        // the page.
        ActivityController<WraithsOfSentinel> controller = Robolectric.buildActivity(WraithsOfSentinel.class).create();
        ChoiceScriptActivity activity = controller.get();
        activity.billing.checkPurchase("adfree");
        assertEquals("file:///android_asset/index.html", lastCall(activity));

        // Starting and resuming lets Billing connect, and the check queued earlier is answered
        // then with billing supported.
        controller.start().resume().visible();
        idle();
        assertEquals("javascript:checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false})", lastCall(activity));

        activity.billing.forceRestoreTransactions();
        idle();
        assertEquals("javascript:restoreCallback()", lastCall(activity));
        assertNull(activity.billing.purchase("adfree"));
        idle();
        assertFalse(activity.billing.alreadyPurchased("adfree"));
    }

    @Test
    public void boughtAdFreeIsStoredReloadsAndTakesBannerDown() throws Exception {
        ChoiceScriptActivity activity = startWithPlayStore(WraithsOfSentinel.class);
        Billing billing = (Billing) activity.billing;
        assertTrue(bannerUp(activity));

        // An OK update with a purchased adfree stores it; the activity's lastPurchaseChange is
        // expected to match Billing's and be positive, the page reloads once and the banner goes.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchased("adfree", Purchase.PurchaseState.PURCHASED));
        idle();
        assertTrue(billing.alreadyPurchased("adfree"));
        assertEquals(activity.lastPurchaseChange, billing.getLastPurchaseChange());
        assertTrue(activity.lastPurchaseChange > 0);
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
        assertFalse(bannerUp(activity));

        // skiponce gets purchaseCallback but is not kept as owned, and a pending chapter2 is not
        // owned either.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchased("skiponce", Purchase.PurchaseState.PURCHASED));
        assertEquals("javascript:purchaseCallback()", lastCall(activity));
        assertFalse(billing.alreadyPurchased("skiponce"));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchased("chapter2", Purchase.PurchaseState.PENDING));
        assertFalse(billing.alreadyPurchased("chapter2"));
    }

    @Test
    public void purchaseMissingFromRestoreIsRevoked() throws Exception {
        ChoiceScriptActivity main = startWithPlayStore(WraithsOfSentinel.class);
        // With ad-free forced on, maybeNag returns early, so no upgrade screen is started during
        // this test.
        main.billing.updateAdfree(true);
        ((Billing) main.billing).onPurchasesUpdated(result(BillingResponseCode.OK), purchased("chapter2", Purchase.PurchaseState.PURCHASED));
        // A restore that no longer lists chapter2 revokes it, and the launcher's page receives
        // restartGame within two seconds.
        main.billing.forceRestoreTransactions();
        idle();
        assertFalse(main.billing.alreadyPurchased("chapter2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:restartGame()", lastCall(main));

        // On the stats screen the same revocation is expected to end in two reloads in all and
        // restoreCallback, not restartGame.
        ChoiceScriptActivity stats = startWithPlayStore(StatsActivity.class);
        ((Billing) stats.billing).onPurchasesUpdated(result(BillingResponseCode.OK), purchased("chapter2", Purchase.PurchaseState.PURCHASED));
        stats.billing.forceRestoreTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, shadowOf(stats.appView).getReloadInvocations());
        assertEquals("javascript:restoreCallback()", lastCall(stats));
    }

    @Test
    public void failedRestoreReportsErrorAndKeepsPurchases() throws Exception {
        ChoiceScriptActivity activity = startWithPlayStore(WraithsOfSentinel.class);
        Billing billing = (Billing) activity.billing;
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchased("adfree", Purchase.PurchaseState.PURCHASED));

        // A restore failing with SERVICE_UNAVAILABLE reports restoreCallback('error') and keeps
        // adfree owned.
        billing.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE), new ArrayList<Purchase>());
        assertEquals("javascript:restoreCallback('error')", lastCall(activity));
        assertTrue(billing.alreadyPurchased("adfree"));
    }

    @Test
    public void adFreeOverrideTakesBannerDownAndPutsItBack() {
        ChoiceScriptActivity activity = Robolectric.setupActivity(WraithsOfSentinel.class);
        idle();
        assertTrue(bannerUp(activity));
        // Each override flips purchasedAdFree and the banner together, in both directions.
        activity.billing.updateAdfree(true);
        assertTrue(activity.purchasedAdFree());
        assertFalse(bannerUp(activity));
        activity.billing.updateAdfree(false);
        assertFalse(activity.purchasedAdFree());
        assertTrue(bannerUp(activity));
    }

    @Test
    public void purchaseOnOneScreenReloadsTheOthersWhenTheyComeBack() throws Exception {
        installPlayStore();
        // The launcher is paused while a purchase lands on the stats screen; its next resume sees
        // a larger purchase-change value and reloads once, a further pause and resume reloads
        // nothing, and the stats page itself reloads once.
        ActivityController<WraithsOfSentinel> main = Robolectric.buildActivity(WraithsOfSentinel.class).setup().pause();
        ChoiceScriptActivity mainScreen = main.get();
        ChoiceScriptActivity stats = Robolectric.setupActivity(StatsActivity.class);
        idle();
        ((Billing) stats.billing).onPurchasesUpdated(result(BillingResponseCode.OK), purchased("adfree", Purchase.PurchaseState.PURCHASED));

        main.resume();
        assertEquals(1, shadowOf(mainScreen.appView).getReloadInvocations());
        main.pause().resume();
        assertEquals(1, shadowOf(mainScreen.appView).getReloadInvocations());
        assertEquals(1, shadowOf(stats.appView).getReloadInvocations());
    }

    @Test
    public void withEverythingPrePurchasedEveryProductIsOwned() {
        // The pre-purchased game gets FakeBilling, which reports every product owned but billing
        // unsupported, and the banner stays down.
        ChoiceScriptActivity activity = Robolectric.setupActivity(PrePurchasedGame.class);
        idle();
        assertTrue(activity.billing instanceof FakeBilling);
        activity.billing.checkPurchase("adfree skiponce");
        assertEquals("javascript:checkPurchaseCallback({\"billingSupported\":false,\"adfree\":true,\"skiponce\":true})", lastCall(activity));
        assertFalse(bannerUp(activity));
    }
}
