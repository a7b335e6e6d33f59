/*
 * Wraps one MoPub interstitial so the ChoiceScript web page can ask for a full-screen ad through a
 * JavaScript interface. The constructor creates the interstitial and registers itself as listener.
 * It loads at once only if the SDK is already initialized; otherwise moPubInitialized must be
 * called later to start the first load. A display request either shows a ready ad on the UI thread
 * or fires advertisementCallback at once. Dismissal loads the next ad and fires the same callback,
 * so the page gets one callback per request either way.
 */
package com.lanrador.choicescript;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrador.wraiths.R;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MoPubAdBridge implements MoPubInterstitial.InterstitialAdListener, AdBridge {
    private final ChoiceScriptActivity choiceScriptActivity;
    private final MoPubInterstitial interstitial;

    public MoPubAdBridge(ChoiceScriptActivity choiceScriptActivity) {
        String adUnitId = choiceScriptActivity.getResources().getString(R.string.mopub_interstitial);
        this.choiceScriptActivity = choiceScriptActivity;
        interstitial = new MoPubInterstitial(choiceScriptActivity, adUnitId);
        interstitial.setInterstitialAdListener(this);

        // When the resource holds this fixed string, the constructor returns before any load,
        // though the listener is already set.
        if ("insertinsertinsert".equals(adUnitId)) {
            Log.v(choiceScriptActivity.LOG_TAG, "Ad unit ID not initialized. Not calling MoPub to request an interstitial ad.");
            return;
        }

        if (MoPub.isSdkInitialized()) {
            interstitial.load();
        }
    }

    public void moPubInitialized() {
        interstitial.load();
    }

    @Override
    @JavascriptInterface
    public void displayFullScreenAdvertisement() {
        // Ad-free buyers take the same early path as an unready ad, so the page still resumes
        // through the callback.
        if (choiceScriptActivity.purchasedAdFree() || !interstitial.isReady()) {
            Log.v(choiceScriptActivity.LOG_TAG, "MoPub is not ready");
            choiceScriptActivity.callback("advertisementCallback");
            return;
        }

        // WebView calls JavaScript interface methods off the UI thread, so show is posted to the
        // UI thread.
        choiceScriptActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(choiceScriptActivity.LOG_TAG, "MoPub will display an interstitial ad");
                interstitial.show();
            }
        });
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.v(choiceScriptActivity.LOG_TAG, "MoPub loaded an interstitial ad");
    }

    @Override
    public void onInterstitialFailed(final MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.v(choiceScriptActivity.LOG_TAG, "MoPub interstitial failed load: " + errorCode);
        // Each failed load schedules one retry on the web view 2000 ms later.
        choiceScriptActivity.appView.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitial.load();
            }
        }, 2000);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        interstitial.load();
        choiceScriptActivity.callback("advertisementCallback");
    }

    @Override
    public void destroy() {
        interstitial.destroy();
    }
}
