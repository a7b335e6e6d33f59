package com.lanrador.choicescript;

/**
 * The upgrade screen: a secondary activity showing the game's upgrade page.
 */
public abstract class AbstractUpgradeActivity extends ChoiceScriptActivity {
    /**
     * Secondary, so showing the upgrade screen never triggers another upgrade offer.
     */
    @Override
    public boolean isSecondaryActivity() {
        return true;
    }

    @Override
    protected String pageUrl() {
        return "file:///android_asset/upgrade.html";
    }
}
