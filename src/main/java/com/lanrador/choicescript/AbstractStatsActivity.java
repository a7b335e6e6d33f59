package com.lanrador.choicescript;

/**
 * The stats screen: a secondary activity showing the game's stats page.
 */
public abstract class AbstractStatsActivity extends ChoiceScriptActivity {
    /**
     * Secondary screens skip the once-only upgrade offer in maybeNag.
     */
    @Override
    public boolean isSecondaryActivity() {
        return true;
    }

    @Override
    protected String pageUrl() {
        return "file:///android_asset/stats.html";
    }
}
