/*
 * Tests the bound TransferService through its Messenger. A fixed uid is mapped to a chosen
 * package, a request carrying a reply Messenger is sent, the main looper is run with idle(), and
 * the obj of the first reply is checked. Listed callers get a Bundle describing the app and its
 * purchases, while other callers get a null obj.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.PurchasesTest.idle;
import static com.lanrador.choicescript.PurchasesTest.purchased;
import static com.lanrador.choicescript.PurchasesTest.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
    /**
     * Arbitrary uid that send() names after the chosen package, so a package lookup of the calling
     * uid yields that package.
     */
    private static final int COMPANION_UID = 10123;
    private final List<Object> replies = new ArrayList<>();
    private TransferService service;
    private Messenger transfer;

    @Before
    public void bind() {
        service = Robolectric.buildService(TransferService.class).create().get();
        // onBind returns the service's binder, and wrapping it in a Messenger gives the same
        // channel an outside app would use.
        transfer = new Messenger(service.onBind(new Intent()));
    }

    private void send(String callerPackage) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(COMPANION_UID, callerPackage);
        // Makes Binder.getCallingUid report COMPANION_UID, so the service sees the caller set up
        // on the line above.
        ShadowBinder.setCallingUid(COMPANION_UID);
        Message request = Message.obtain();
        // Replies are handled on the main looper, so they reach the list only when the looper
        // runs, which is why each test calls idle() after send.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> replies.add(reply.obj)));
        transfer.send(request);
    }

    @Test
    public void companionGetsThePurchases() throws Exception {
        send("com.lanrador.omnibus");
        idle();
        Bundle reply = (Bundle) replies.get(0);
        assertTrue(reply.getBoolean("ready"));
        assertEquals("com.lanrador.wraiths", reply.getString("packageName"));
        // Empty because the stub billing client answers every purchase query with an empty list.
        assertEquals(new HashMap<String, String>(), reply.getSerializable("iaps"));
        assertArrayEquals(new String[0], reply.getStringArray("prePurchased"));
    }

    @Test
    public void unknownCallerGetsEmptyReply() throws Exception {
        idle();
        send("com.example.other");
        idle();
        assertNull(replies.get(0));
    }

    @Test
    public void purchasedProductsAreSentWithTheirTokensButPendingOnesAreNot() throws Exception {
        idle();
        List<Purchase> purchases = new ArrayList<>(purchased("adfree", Purchase.PurchaseState.PURCHASED));
        purchases.addAll(purchased("chapter2", Purchase.PurchaseState.PENDING));
        // Injects one purchased and one pending purchase as if the store had answered. Only adfree
        // should reach the reply, giving {adfree=token-adfree} and a size of 1.
        service.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);

        send("org.hostedgames.omnibus");
        idle();
        Map<?, ?> iaps = (Map<?, ?>) ((Bundle) replies.get(0)).getSerializable("iaps");
        assertEquals("token-adfree", iaps.get("adfree"));
        assertEquals(1, iaps.size());
    }
}
