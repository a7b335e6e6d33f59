package com.lanrador.choicescript;

/**
 * The achievements screen: a secondary activity showing the game's achievements page.
 */
public abstract class AbstractAchievementsActivity extends ChoiceScriptActivity {
    /**
     * Secondary, so maybeNag never opens the upgrade screen from this screen.
     */
    @Override
    public boolean isSecondaryActivity() {
        return true;
    }

    @Override
    protected String pageUrl() {
        return "file:///android_asset/achievements.html";
    }
}
