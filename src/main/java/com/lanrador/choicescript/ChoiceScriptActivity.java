/*
 * Builds the game screen in onCreate: it creates the WebView, picks a billing back end, registers
 * the script interfaces, starts the ad SDK and only then loads the page. Native code answers the
 * page through callback, which runs a javascript: URL on the UI thread. The lifecycle methods pass
 * start, stop, pause, resume and destroy on to billing and ads. onResume reloads the page when a
 * purchase was recorded after the page loaded. Subclasses choose the page, whether a title bar
 * shows and whether the screen is secondary.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lanrador.wraiths.AchievementsActivity;
import com.lanrador.wraiths.R;
import com.lanrador.wraiths.StatsActivity;
import com.lanrador.wraiths.UpgradeActivity;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

import java.util.Arrays;

/**
 * Hosts the game's pages in a WebView and gives their scripts saved games, purchases, ads,
 * reminders, URL support and the extra screens through JavaScript interfaces.
 */
public class ChoiceScriptActivity extends Activity {
    public final String LOG_TAG = getClass().getName();

    /**
     * The only WebView; every script callback and every reload goes through it.
     */
    WebView appView;
    String actualProductList;
    /**
     * Billing's purchase-change value as of the last page load; onResume compares it with the
     * current value to decide on a reload.
     */
    long lastPurchaseChange;
    /**
     * Read from resources; if it covers every known product, onCreate uses FakeBilling instead of
     * a store.
     */
    String[] prePurchasedProductList;
    IBilling billing;
    /**
     * Kept as the concrete type so the SDK listener can call moPubInitialized, which AdBridge does
     * not declare.
     */
    MoPubAdBridge adBridge;
    BannerManager bannerManager;
    /**
     * Per instance, so each activity object offers the upgrade screen at most once.
     */
    private boolean nagged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since a window feature cannot be requested once content
        // is set.
        if (!shouldShowTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.main);
        appView = new WebView(this);
        WebSettings webSettings = appView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        // Full width, with height 0 and weight 1, so the WebView takes whatever height the
        // layout's other children, such as the banner below it, leave free.
        mainLayout.addView(appView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        prePurchasedProductList = prePurchasedProducts();
        // Checked in order: the Amazon flavor always gets AmazonBilling; otherwise FakeBilling
        // when every known product is pre-purchased, which also holds for an empty known list
        // because containsAll of an empty list is true; otherwise the store-backed Billing.
        if (Flavor.currentFlavor() == Flavor.AMAZON) {
            billing = new AmazonBilling(this, getClass().getName());
        } else if (Arrays.asList(prePurchasedProductList).containsAll(Arrays.asList(knownProducts()))) {
            billing = new FakeBilling(this);
        } else {
            billing = new Billing(this, getClass().getName());
        }
        // Taken before the page loads, so onResume reloads only for purchases recorded after this
        // point.
        lastPurchaseChange = billing.getLastPurchaseChange();
        billing.maybeCheckBillingSupported();
        if (!billing.alreadyRestoredTransactions()) {
            billing.maybeRestoreTransactions();
        }

        // Registered before loadUrl so the first page load already sees them; each second argument
        // is the global name the scripts call, and the activity itself is exposed as choicescript
        // for showStats and showAchievements.
        appView.addJavascriptInterface(new FakeLocalStorage(this, getSharedPreferences("settings", MODE_PRIVATE)), "fakeLocalStorage");
        appView.addJavascriptInterface(billing, "billing");
        adBridge = new MoPubAdBridge(this);
        appView.addJavascriptInterface(adBridge, "adBridge");
        appView.addJavascriptInterface(new NotificationBridge(this), "notificationBridge");
        appView.addJavascriptInterface(new UrlSupportDetector(this), "urlSupportDetector");
        appView.addJavascriptInterface(this, "choicescript");
        // Created before the SDK starts, because the init listener calls manageAdPurchase, which
        // uses it.
        bannerManager = new MoPubBannerManager(this);

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getString(R.string.mopub_interstitial)).build();
        MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // Once the SDK is ready the ad bridge is told, then the banner is put up or taken
                // down to match the current ad-free state.
                adBridge.moPubInitialized();
                manageAdPurchase();
            }
        });
        // pageUrl is overridden by the secondary screens to load the stats, achievements or
        // upgrade page instead.
        appView.loadUrl(pageUrl());
    }

    /**
     * The game's page this activity shows.
     */
    protected String pageUrl() {
        return "file:///android_asset/index.html";
    }

    /**
     * Subclasses return true to keep the title bar; false makes onCreate request FEATURE_NO_TITLE.
     */
    public boolean shouldShowTitle() {
        return false;
    }

    /**
     * Secondary screens return true, and maybeNag then never starts the upgrade screen from them.
     */
    public boolean isSecondaryActivity() {
        return false;
    }

    String[] knownProducts() {
        return getResources().getStringArray(R.array.knownProducts);
    }

    String[] prePurchasedProducts() {
        return getResources().getStringArray(R.array.prePurchasedProducts);
    }

    /**
     * An empty argument gives a call with no parameters, e.g. callback("restartGame") loads
     * javascript:restartGame().
     */
    void callback(String name) {
        callback(name, "");
    }

    /**
     * Runs name(arg) in the game's page.
     */
    void callback(final String name, final String arg) {
        // Posted to the UI thread because the WebView must be driven from it, while script
        // interface methods run on another thread. arg is inserted as written, so string arguments
        // carry their own quotes: "'error'" gives javascript:restoreCallback('error').
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appView.loadUrl("javascript:" + name + "(" + arg + ")");
            }
        });
    }

    boolean purchasedAdFree() {
        // Ad-free is the product id adfree, answered by whichever billing back end onCreate chose.
        return billing.alreadyPurchased("adfree");
    }

    /**
     * Shows the banner while ads are on and takes it down once they are bought off.
     */
    void manageAdPurchase() {
        // Four cases: owned with the banner up hides it, not owned with the banner down shows it,
        // and the two matching cases change nothing, so repeated calls leave the banner as it is.
        if (purchasedAdFree()) {
            if (bannerManager.isBannerEnabled()) {
                bannerManager.hideBanner();
            }
        } else if (!bannerManager.isBannerEnabled()) {
            bannerManager.showBanner();
        }
    }

    /**
     * Once for the main screen, offers the upgrade to a player who has not bought off the ads.
     */
    void maybeNag() {
        // Returns early on secondary screens, after the first offer, or when ad-free is owned;
        // nagged is set before starting the activity so a second call starts nothing.
        if (isSecondaryActivity() || nagged || purchasedAdFree()) {
            return;
        }
        nagged = true;
        startActivity(new Intent(this, UpgradeActivity.class));
    }

    /**
     * Called by scripts as choicescript.showStats(); the started screen builds its own WebView and
     * billing.
     */
    @JavascriptInterface
    public void showStats() {
        startActivity(new Intent(this, StatsActivity.class));
    }

    @JavascriptInterface
    public void showAchievements() {
        startActivity(new Intent(this, AchievementsActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        billing.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerManager.resume();
        // A purchase made on another screen shows here once this one comes back.
        long purchaseChange = billing.getLastPurchaseChange();
        // Strictly greater, so an unchanged value never reloads. Example: the value is 0 at
        // creation, a purchase on the stats screen raises it to some t above 0, the launcher's
        // next onResume reloads once and stores t, and a later resume sees t again and does
        // nothing.
        if (purchaseChange > lastPurchaseChange) {
            lastPurchaseChange = purchaseChange;
            appView.reload();
        }
    }

    @Override
    protected void onPause() {
        bannerManager.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        billing.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Billing, the ad bridge and the banner are released before super.onDestroy.
        billing.onDestroy();
        adBridge.destroy();
        bannerManager.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing sees each result first; only results it does not handle reach the default
        // handling.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
