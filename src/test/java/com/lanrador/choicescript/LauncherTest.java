/*
 * Checks what onCreate sets up on the launcher screen, and that the base activity, whose
 * shouldShowTitle stays false, shows no action bar.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.lanrador.wraiths.R;
import com.lanrador.wraiths.WraithsOfSentinel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsTitleLoadsPageAndRegistersInterfaces() {
        ChoiceScriptActivity activity = Robolectric.setupActivity(WraithsOfSentinel.class);
        shadowOf(Looper.getMainLooper()).idle();

        // The launcher is expected to keep its title bar with the app's title, so it must not
        // request FEATURE_NO_TITLE.
        assertTrue(activity.getActionBar().isShowing());
        assertEquals("Wraiths of Sentinel", activity.getTitle().toString());
        ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
        // The WebView is the layout's first child; the banner, when shown, comes after it.
        assertEquals(activity.appView, mainLayout.getChildAt(0));
        ShadowWebView page = shadowOf(activity.appView);
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertTrue(activity.appView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.appView.getSettings().getDomStorageEnabled());
        // The store-backed Billing is expected, so this build is not the Amazon flavor and its
        // pre-purchased list does not cover every known product.
        assertTrue(page.getJavascriptInterface("billing") instanceof Billing);
        assertTrue(page.getJavascriptInterface("adBridge") instanceof MoPubAdBridge);
        assertEquals(activity, page.getJavascriptInterface("choicescript"));
        for (String name : new String[]{"fakeLocalStorage", "notificationBridge", "urlSupportDetector"}) {
            assertNotNull(name, page.getJavascriptInterface(name));
        }
    }

    @Test
    public void screenThatDoesNotAskForTitleHasNone() {
        ChoiceScriptActivity activity = Robolectric.setupActivity(ChoiceScriptActivity.class);
        // getActionBar may return null when no title was requested, so the check accepts either no
        // bar or a hidden one.
        assertFalse(activity.getActionBar() != null && activity.getActionBar().isShowing());
    }
}
