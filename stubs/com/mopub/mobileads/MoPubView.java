/*
 * Stand-in for the MoPub ads SDK, whose ad network is gone: initialization completes, no ad ever
 * fills. Only the members the app calls.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that draws nothing, since no ad fills it. */
public class MoPubView extends FrameLayout {
    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Requests nothing here, unlike the SDK, which loads a banner.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
