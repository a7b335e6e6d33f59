/*
 * Stand-in for the MoPub ads SDK, whose ad network is gone: initialization completes, no ad ever
 * fills. Only the members the app calls.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
