/*
 * Stand-in for the MoPub ads SDK, whose ad network is gone: initialization completes, no ad ever
 * fills. Only the members the app calls.
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
