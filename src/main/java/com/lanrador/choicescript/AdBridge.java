package com.lanrador.choicescript;

/**
 * Full-screen advertisements the game's scripts ask for as "adBridge".
 */
public interface AdBridge {
    void displayFullScreenAdvertisement();

    /**
     * Called from the activity's onDestroy, alongside billing and the banner.
     */
    void destroy();
}
