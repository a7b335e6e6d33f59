/*
 * Launches WraithsOfSentinel through create, start, resume and visible, runs pending main-looper
 * work, then prints what the page got. It reports the last URL loaded into the WebView that is
 * mainLayout's first child, which of six named JavaScript interfaces it holds, whether a MoPubView
 * sits as the second child, and the action bar state; nothing is asserted.
 */
package com.lanrador.wraiths;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the game under Robolectric and prints what its page receives (not a test; run it with
 * mvn -q test -Dtest=StartGame).
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() {
        WraithsOfSentinel activity = Robolectric.buildActivity(WraithsOfSentinel.class)
                .create().start().resume().visible().get();
        // Runs work posted to the main looper during startup, such as the stub stores' answers,
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
        ShadowWebView page = shadowOf((WebView) mainLayout.getChildAt(0));
        System.out.println("page loaded: " + page.getLastLoadedUrl());
        for (String name : new String[]{"fakeLocalStorage", "billing", "adBridge",
                "notificationBridge", "urlSupportDetector", "choicescript"}) {
            Object bridge = page.getJavascriptInterface(name);
            System.out.println("interface " + name + ": " + (bridge == null ? "none" : bridge.getClass().getSimpleName()));
        }
        boolean bannerUp = mainLayout.getChildCount() > 1 && mainLayout.getChildAt(1) instanceof MoPubView;
        System.out.println("banner up: " + bannerUp);
        // getActionBar can be null, so it is checked before isShowing.
        boolean titleShown = activity.getActionBar() != null && activity.getActionBar().isShowing();
        System.out.println("title shown: " + titleShown + " (" + activity.getTitle() + ")");
    }
}
