package com.lanrador.choicescript;

/**
 * The banner advertisement at the bottom of the activity's main layout.
 */
public interface BannerManager {
    /**
     * manageAdPurchase checks this, so it only shows or hides the banner when the state changes.
     */
    boolean isBannerEnabled();

    void showBanner();

    void hideBanner();

    void pause();

    void resume();

    void destroy();
}
