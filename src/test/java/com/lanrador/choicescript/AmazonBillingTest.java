/*
 * Tests AmazonBilling by swapping it into a launcher activity after creation and calling its
 * response handlers directly with built receipts. Results are read from the activity: the last
 * script callback URL, whether the banner is up, the WebView's reload count and
 * lastPurchaseChange.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.PurchasesTest.bannerUp;
import static com.lanrador.choicescript.PurchasesTest.idle;
import static com.lanrador.choicescript.PurchasesTest.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse.RequestStatus;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.lanrador.wraiths.WraithsOfSentinel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    private ChoiceScriptActivity activity;
    private AmazonBilling amazon;

    @Before
    public void startOnAmazon() {
        activity = Robolectric.setupActivity(WraithsOfSentinel.class);
        // Built by hand because onCreate picks the back end by build flavor; assigning
        // activity.billing makes purchasedAdFree and manageAdPurchase consult this object.
        amazon = new AmazonBilling(activity, activity.getClass().getName());
        activity.billing = amazon;
        // Called directly because this object was created after the activity's own onStart had
        // already run.
        amazon.onStart();
        idle();
    }

    private static Receipt receipt(String product, boolean canceled) {
        // The second argument is the product name with the package prefix, e.g. receipt("adfree",
        // false) gives com.lanrador.wraiths.adfree with id receipt-adfree; the flag marks the
        // receipt canceled.
        return new Receipt("receipt-" + product, "com.lanrador.wraiths." + product, canceled);
    }

    @Test
    public void sandboxStoreAnswersCheckPriceAndFailedPurchase() {
        amazon.checkPurchase("adfree skiponce");
        // The store reports support but nothing owned, and restoreCallback arrives only once the
        // looper is drained.
        assertEquals("javascript:checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false,\"skiponce\":false})", lastCall(activity));
        idle();
        assertEquals("javascript:restoreCallback()", lastCall(activity));
        amazon.getPrice("adfree");
        assertEquals("javascript:priceCallback('guess')", lastCall(activity));

        // purchase returns null, and after draining, adfree is still not owned and
        // lastPurchaseChange is still 0.
        assertNull(amazon.purchase("adfree"));
        idle();
        assertFalse(amazon.alreadyPurchased("adfree"));
        assertEquals(0, amazon.getLastPurchaseChange());
    }

    @Test
    public void receiptsAreStoredThenRevoked() {
        assertTrue(bannerUp(activity));
        // Of adfree, chapter2 and a canceled chapter3, only the two uncanceled products count as
        // owned; adfree takes the banner down and the page reloads exactly once.
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL,
                Arrays.asList(receipt("adfree", false), receipt("chapter2", false), receipt("chapter3", true))));
        assertTrue(amazon.alreadyPurchased("adfree"));
        assertTrue(amazon.alreadyPurchased("chapter2"));
        assertFalse(amazon.alreadyPurchased("chapter3"));
        assertFalse(bannerUp(activity));
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());

        // Each restore replaces the owned set: leaving out adfree revokes it, brings the banner
        // back and ends in restoreCallback, while emptying the list revokes chapter2 and ends in
        // restartGame.
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, Arrays.asList(receipt("chapter2", false))));
        assertFalse(amazon.alreadyPurchased("adfree"));
        assertTrue(bannerUp(activity));
        assertEquals("javascript:restoreCallback()", lastCall(activity));
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, new ArrayList<Receipt>()));
        assertFalse(amazon.alreadyPurchased("chapter2"));
        assertEquals("javascript:restartGame()", lastCall(activity));

        // A failed response is reported as restoreCallback('error') even with a null receipt list.
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.FAILED, null));
        assertEquals("javascript:restoreCallback('error')", lastCall(activity));
    }

    @Test
    public void boughtSkipOnceAnswersPurchaseCallbackAndRefusedPurchaseRestarts() {
        UserData user = new UserData("player");
        // A successful skiponce purchase answers purchaseCallback and raises the activity's
        // lastPurchaseChange above 0; a failed chapter2 purchase leaves it unowned and sends
        // restartGame.
        amazon.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("skiponce", false), user));
        assertEquals("javascript:purchaseCallback()", lastCall(activity));
        assertTrue(activity.lastPurchaseChange > 0);

        amazon.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, receipt("chapter2", false), user));
        assertFalse(amazon.alreadyPurchased("chapter2"));
        assertEquals("javascript:restartGame()", lastCall(activity));
    }
}
