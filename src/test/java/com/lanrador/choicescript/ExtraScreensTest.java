/*
 * Tests the extra screens. It checks that the choicescript interface starts the right activity,
 * and that those screens are secondary, load their own page and read what the launcher stored. It
 * also checks that only the launcher offers the upgrade screen, once, and never to an ad-free
 * player.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.PurchasesTest.idle;
import static com.lanrador.choicescript.PurchasesTest.installPlayStore;
import static com.lanrador.choicescript.PurchasesTest.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanrador.wraiths.AchievementsActivity;
import com.lanrador.wraiths.StatsActivity;
import com.lanrador.wraiths.UpgradeActivity;
import com.lanrador.wraiths.WraithsOfSentinel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExtraScreensTest {
    @Test
    public void scriptsOpenStatsScreenThatReadsTheSavedGame() {
        ChoiceScriptActivity main = Robolectric.setupActivity(WraithsOfSentinel.class);
        ((FakeLocalStorage) shadowOf(main.appView).getJavascriptInterface("fakeLocalStorage")).setItem("PSwraithsPSsavedGame", "crypt");
        ChoiceScriptActivity choicescript = (ChoiceScriptActivity) shadowOf(main.appView).getJavascriptInterface("choicescript");

        choicescript.showStats();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent is replayed into a real StatsActivity; lastCall then shows the page
        // it loaded, since no callback has run there yet.
        ChoiceScriptActivity stats = Robolectric.buildActivity(StatsActivity.class, opened).setup().get();
        assertTrue(stats.isSecondaryActivity());
        assertEquals("file:///android_asset/stats.html", lastCall(stats));
        assertEquals("crypt", ((FakeLocalStorage) shadowOf(stats.appView).getJavascriptInterface("fakeLocalStorage")).getItem("PSwraithsPSsavedGame"));

        choicescript.showAchievements();
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AchievementsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("file:///android_asset/achievements.html", lastCall(Robolectric.buildActivity(AchievementsActivity.class, opened).setup().get()));
    }

    @Test
    public void mainScreenOpensUpgradeOnceAfterRestoreWithNothingOwned() {
        // With the billing service installed, the real Billing runs, and the test expects the
        // launcher to start UpgradeActivity within two seconds of looper time.
        installPlayStore();
        ChoiceScriptActivity main = Robolectric.setupActivity(WraithsOfSentinel.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get().isSecondaryActivity());

        // A second restore starts nothing, because nagged stays true for this activity instance.
        main.billing.forceRestoreTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noNagOnExtraScreenOrWhenAdFree() {
        // StatsActivity is secondary, so maybeNag returns early; on the launcher,
        // updateAdfree(true) makes purchasedAdFree true with the same result.
        ChoiceScriptActivity stats = Robolectric.setupActivity(StatsActivity.class);
        stats.maybeNag();
        assertNull(shadowOf(stats).getNextStartedActivity());

        ChoiceScriptActivity main = Robolectric.setupActivity(WraithsOfSentinel.class);
        idle();
        main.billing.updateAdfree(true);
        main.maybeNag();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
