/*
 * Bound service that answers Messenger requests from a fixed set of other packages with this app's
 * purchase and license data. onCreate starts gathering that data asynchronously. On the Amazon
 * flavor it asks the Amazon purchasing service for receipts and user data. Otherwise it connects
 * to Play Billing, unless every known product is pre-purchased, and starts a Play license check,
 * unless nothing is pre-purchased. Callbacks store results in volatile fields; each message reads
 * them, fills the shared bundle once everything is present and replies, without the ready flag
 * before then, and retries failed lookups.
 */
package com.lanrador.choicescript;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.lanrador.wraiths.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferService extends Service implements PurchasingListener, PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener {
    /**
     * Created in a field initializer, so it runs on the Looper of the thread constructing the
     * service; each path through handleMessage ends by sending one reply to msg.replyTo.
     */
    private class TransferHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            Log.v(LOG_TAG, "handleMessage");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only known packages may request the transfer data.
                PackageManager pm = getApplicationContext().getPackageManager();
                // sendingUid is only filled in from Lollipop on, hence the version check; on older
                // versions every caller is accepted.
                String callingPackage = pm.getNameForUid(msg.sendingUid);
                if (!allowedCallers.contains(callingPackage)) {
                    Log.e(LOG_TAG, "Invalid calling package: " + callingPackage);
                    // Still send an empty reply to the rejected caller.
                    try {
                        msg.replyTo.send(Message.obtain(null, 0, null));
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Failed sending empty reply", e);
                    }
                    return;
                }
            }

            if (Flavor.currentFlavor() == Flavor.AMAZON) {
                // arg1 == 1 starts the ad-free purchase; until onPurchaseResponse clears
                // awaitingPurchase, this and every later request gets only the awaitingPurchase
                // reply.
                if (msg.arg1 == 1) {
                    awaitingPurchase = true;
                    PurchasingService.purchase(getPackageName() + ".adfree");
                    storedMessage = msg;
                    storedMessage.arg1 = 0;
                    awaitingPurchase = true;
                }
                if (awaitingPurchase) {
                    Bundle reply = new Bundle();
                    reply.putBoolean("awaitingPurchase", true);
                    Log.v(LOG_TAG, "Replying: " + reply);
                    Message message = Message.obtain(null, 0, reply);
                    try {
                        msg.replyTo.send(message);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Couldn't reply: " + e.getMessage(), e);
                    }
                    return;
                }

                // Read once into locals because the callbacks can replace these volatile fields at
                // any moment.
                List<Receipt> receipts = amazonReceipts;
                String userId = amazonUserId;
                if (receipts != null && userId != null) {
                    HashMap<String, String> iaps = new HashMap<>();
                    for (Receipt receipt : receipts) {
                        if (receipt != null && !receipt.isCanceled()) {
                            // Keys are the last dot-separated part of the SKU, e.g. "pkg.adfree"
                            // gives "adfree"; receipts with the same suffix overwrite each other.
                            String[] skuParts = receipt.getSku().split("\\.");
                            String suffix = skuParts[skuParts.length - 1];

                            JSONObject jsonReceipt = receipt.toJSON();
                            // Add the sandbox flag and user id to the receipt data.
                            try {
                                jsonReceipt.put("sandbox", PurchasingService.IS_SANDBOX_MODE);
                                jsonReceipt.put("userId", userId);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }

                            iaps.put(suffix, jsonReceipt.toString());
                        }
                    }
                    // Written into the shared bundle, so keys from earlier callbacks such as
                    // purchaseFailed stay in every reply.
                    bundle.putString("packageName", getPackageName());
                    bundle.putSerializable("iaps", iaps);
                    bundle.putStringArray("prePurchased", prePurchased);
                    bundle.putBoolean("ready", true);
                } else {
                    Log.e(LOG_TAG, "Not ready, userId: " + userId + " receipts: " + receipts);
                }

                // A failed Amazon request is repeated once per message that sees the flag; this
                // reply still carries only what was known before.
                if (amazonFailed) {
                    PurchasingService.getPurchaseUpdates(true);
                    PurchasingService.getUserData();
                    amazonFailed = false;
                }
            } else {
                // Inventory is present when billing is not needed or a purchase query has
                // succeeded; licenseResult turns true when the license callback or its
                // RemoteException path runs, or at once if nothing is pre-purchased.
                boolean inventoryOk = !billingRequired || googlePurchases != null;
                boolean licenseOk = licenseResult;

                if (inventoryOk && licenseOk) {
                    Log.v(LOG_TAG, "Computing transfer result");

                    HashMap<String, String> iaps = new HashMap<>();
                    if (billingRequired) {
                        List<Purchase> purchases = googlePurchases;
                        for (Purchase purchase : purchases) {
                            // Pending purchases are left out; every SKU of any other purchase maps
                            // to that purchase's token.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                continue;
                            }
                            String token = purchase.getPurchaseToken();
                            for(String suffix : purchase.getSkus()) {
                                iaps.put(suffix, token);
                            }
                        }
                    }
                    bundle.putString("packageName", getPackageName());
                    bundle.putSerializable("iaps", iaps);
                    bundle.putStringArray("prePurchased", prePurchased);
                    bundle.putBoolean("ready", true);
                } else {
                    Log.e(LOG_TAG, "Not ready, initialized: " + inventoryOk + " license: " + licenseOk);
                }

                // licenseFailed is only set by the check below, so the message after a contact
                // error triggers one new license request.
                if (!licenseOk && licenseFailed) {
                    getLicense();
                    licenseFailed = false;
                }
                // On a contact error the ready bundle is dropped, this caller gets an empty one,
                // and licenseResult is reset so later replies wait for the new check.
                if (bundle.getInt("responseCode") == ERROR_CONTACTING_SERVER) {
                    licenseResult = false;
                    licenseFailed = true;
                    bundle = new Bundle();
                }
            }
            // Ready replies share this one bundle object, which keeps filling across messages.
            Log.v(LOG_TAG, "Replying: " + bundle);
            Message message = Message.obtain(null, 0, bundle);
            try {
                msg.replyTo.send(message);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Couldn't reply: " + e.getMessage(), e);
            }
        }
    }

    private static final String LOG_TAG = TransferService.class.getSimpleName();

    /**
     * Written as responseCode when checkLicense throws, and matched in handleMessage to reset and
     * retry.
     */
    private static final int ERROR_CONTACTING_SERVER = 0x101;

    /**
     * Package names allowed to fetch the data; enforced only on Lollipop and later.
     */
    private static final HashSet<String> allowedCallers = new HashSet<>(
            Arrays.asList("org.hostedgames.omnibus", "com.lanrador.omnibus")
    );

    /**
     * Its binder is what onBind returns; callers must set replyTo, since every path sends to it.
     */
    private final Messenger messenger = new Messenger(new TransferHandler());

    /**
     * Products granted without purchase; its length decides whether billing and licensing are
     * needed.
     */
    private String[] prePurchased;
    private BillingClient billingClient;
    /**
     * Reply contents shared by all requests and filled from several callbacks; replaced only after
     * a contact error.
     */
    private Bundle bundle = new Bundle();
    private volatile Message storedMessage;
    /**
     * The volatile fields below are written from billing, licensing and Amazon callbacks and read
     * in handleMessage.
     */
    private volatile boolean billingRequired = true;
    private volatile boolean licenseResult = false;
    private volatile boolean licenseFailed = false;
    private volatile boolean amazonFailed = false;
    private volatile boolean awaitingPurchase = false;
    private volatile List<Purchase> googlePurchases;
    private volatile String amazonUserId;
    private volatile List<Receipt> amazonReceipts;

    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "onCreate");

        prePurchased = getApplication().getResources().getStringArray(R.array.prePurchasedProducts);

        if (Flavor.currentFlavor() == Flavor.AMAZON) {
            PurchasingService.registerListener(this, this);
            PurchasingService.getPurchaseUpdates(true);
            PurchasingService.getUserData();
        } else {
            String[] knownProducts = getApplication().getResources().getStringArray(R.array.knownProducts);
            // Only the counts are compared: equal lengths mean no purchase query, so inventory
            // counts as present at once.
            if (prePurchased.length == knownProducts.length) {
                billingRequired = false;
            } else {
                // The lookup only logs a missing billing service; the BillingClient is built
                // either way.
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                List<ResolveInfo> intentServices = getApplication().getPackageManager().queryIntentServices(serviceIntent, 0);

                if (intentServices == null || intentServices.isEmpty()) {
                    Log.e(LOG_TAG, "No billing service");
                }

                billingClient = BillingClient.newBuilder(getApplicationContext())
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

                billingClient.startConnection(this);
            }

            // With no pre-purchased products no license proof is needed, so the license counts as
            // satisfied.
            if (prePurchased.length == 0) {
                licenseResult = true;
            } else {
                getLicense();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(LOG_TAG, "onBind");
        // Return our messenger's Binder.
        return messenger.getBinder();
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        Log.v(LOG_TAG, "onUserDataResponse: " + userDataResponse);

        // A failed status marks amazonFailed for a retry on the next message, while the user ID is
        // still read.
        if (userDataResponse.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
            amazonFailed = true;
        }

        amazonUserId = userDataResponse.getUserData().getUserId();
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) { }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.v(LOG_TAG, "onPurchaseResponse " + purchaseResponse);

        PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
        if (requestStatus != PurchaseResponse.RequestStatus.SUCCESSFUL &&
                requestStatus != PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            // Any status other than success or already purchased leaves purchaseFailed in the
            // shared bundle; nothing here removes it.
            bundle.putBoolean("purchaseFailed", true);
        }

        amazonUserId = purchaseResponse.getUserData().getUserId();
        // The receipts from this purchase replace the list from purchase updates, and clearing
        // awaitingPurchase lets the next message get a full reply.
        amazonReceipts = new ArrayList<>(Arrays.asList(purchaseResponse.getReceipt()));
        awaitingPurchase = false;
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.v(LOG_TAG, "onPurchaseUpdatesResponse: " + purchaseUpdatesResponse);

        if (purchaseUpdatesResponse.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            amazonFailed = true;
        }

        // Stored whatever the status, so a failed update can still make receipts non-null.
        amazonReceipts = purchaseUpdatesResponse.getReceipts();
    }

    private void getLicense() {
        Log.v(LOG_TAG, "Fetching license signature");
        // The check runs asynchronously: verifyLicense fills the bundle and sets licenseResult
        // when the service answers.
        Intent licenseServiceIntent = new Intent("com.android.vending.licensing.ILicensingService");
        licenseServiceIntent.setPackage("com.android.vending");

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.v(LOG_TAG, "getLicense onServiceConnected");
                ILicensingService licService = ILicensingService.Stub.asInterface(service);
                try {
                    // A RemoteException also sets licenseResult, so handleMessage sees the error
                    // code and starts the retry path.
                    licService.checkLicense(0, getApplication().getPackageName(), new ILicenseResultListener.Stub() {
                        @Override
                        public void verifyLicense(int responseCode, String signedData, String signature) {
                            Log.v(LOG_TAG, "verifyLicense");
                            bundle.putInt("responseCode", responseCode);
                            bundle.putString("signedData", signedData);
                            bundle.putString("signature", signature);
                            licenseResult = true;
                        }
                    });
                } catch (RemoteException e) {
                    bundle.putInt("responseCode", ERROR_CONTACTING_SERVER);
                    licenseResult = true;
                    Log.e(LOG_TAG, "Error checking license", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v(LOG_TAG, "onServiceDisconnected");
            }
        };
        // A failed bind throws to the caller, either onCreate or handleMessage.
        boolean serviceBound = getApplication().bindService(licenseServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!serviceBound) {
            Log.e(LOG_TAG, "Couldn't bindService");
            throw new RuntimeException("Couldn't bindService");
        }
        Log.v(LOG_TAG, "bound licensing service");
    }
    private boolean isOk(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.v(LOG_TAG, "onBillingSetupFinished");

        // On a successful setup the in-app purchases are queried; on failure it reconnects at once
        // and waits for the next setup result.
        if(isOk(billingResult)) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
        } else {
            billingClient.startConnection(this);
        }
    }

    /**
     * Only logged; no reconnect is started here.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.v(LOG_TAG, "onBillingServiceDisconnected");
    }

    /**
     * Only logged; googlePurchases is filled solely by the purchase query made after setup.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.v(LOG_TAG, "onPurchasesUpdated " + billingResult);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // A failed query is sent again at once; until one succeeds googlePurchases stays null and
        // replies lack the ready flag.
        if(isOk(billingResult)) {
            googlePurchases = purchases;
        } else {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
        }
    }
}
