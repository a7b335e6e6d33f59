/*
 * Stand-in for the MoPub ads SDK, whose ad network is gone: initialization completes, no ad ever
 * fills. Only the members the app calls.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** There is no ad network: a load never fills. */
    public void load() {
        handler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    /**
     * Always false here; the SDK returns true once an interstitial has loaded.
     */
    public boolean isReady() {
        return false;
    }

    public void show() {
    }

    public void destroy() {
        destroyed = true;
    }
}
