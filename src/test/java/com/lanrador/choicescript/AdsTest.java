/*
 * Runs Robolectric tests of the ad side: each starts the launcher and drains the main looper, then
 * drives the registered adBridge object and inspects the banner in the layout. The page's last
 * loaded URL serves as the record of which script callback ran last.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.PurchasesTest.idle;
import static com.lanrador.choicescript.PurchasesTest.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanrador.wraiths.R;
import com.lanrador.wraiths.WraithsOfSentinel;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ChoiceScriptActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(WraithsOfSentinel.class);
        // Drains queued main-looper work so that anything posted during creation, such as
        // callbacks through runOnUiThread, has run before the test body.
        idle();
    }

    @Test
    public void fullScreenAdRequestEndsInAdvertisementCallback() {
        // Fetched from the WebView's registered interfaces, so the test drives the same instance
        // the page's scripts would call.
        MoPubAdBridge adBridge = (MoPubAdBridge) shadowOf(activity.appView).getJavascriptInterface("adBridge");
        adBridge.displayFullScreenAdvertisement();
        // With no interstitial shown, the test expects the request to be answered at once with
        // advertisementCallback.
        assertEquals("javascript:advertisementCallback()", lastCall(activity));

        // Marks the last URL so the next assertion can show that onInterstitialShown loads nothing
        // new; only the dismissal sends advertisementCallback.
        activity.callback("showAd");
        MoPubInterstitial shown = new MoPubInterstitial(activity, "interstitial");
        adBridge.onInterstitialShown(shown);
        assertEquals("javascript:showAd()", lastCall(activity));
        adBridge.onInterstitialDismissed(shown);
        assertEquals("javascript:advertisementCallback()", lastCall(activity));
    }

    @Test
    public void bannerSitsFullWidthBelowThePage() {
        ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
        assertEquals(2, mainLayout.getChildCount());
        View banner = mainLayout.getChildAt(1);
        assertTrue(banner instanceof MoPubView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        // The expected height is 50 density-independent pixels converted and truncated: at density
        // 1.5 that is (int) 75.0 = 75, at 2.0 it is 100.
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), banner.getLayoutParams().height);
    }

    @Test
    public void failedLoadIsTriedAgainTwoSecondsLater() {
        final int[] loads = {0};
        // Overrides load() to count calls instead of loading anything, so the count shows exactly
        // when the retry happens.
        MoPubInterstitial failed = new MoPubInterstitial(activity, "interstitial") {
            @Override
            public void load() {
                loads[0]++;
            }
        };
        MoPubAdBridge adBridge = (MoPubAdBridge) shadowOf(activity.appView).getJavascriptInterface("adBridge");
        adBridge.onInterstitialFailed(failed, MoPubErrorCode.NO_FILL);
        // No load at 1999 ms and exactly one after one more millisecond, so the retry comes 2000
        // ms after the failure and only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(0, loads[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, loads[0]);
    }
}
