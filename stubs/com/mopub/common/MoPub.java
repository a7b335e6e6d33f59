/*
 * Stand-in for the MoPub ads SDK, whose ad network is gone: initialization completes, no ad ever
 * fills. Only the members the app calls.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {
    private static boolean sdkInitialized;

    private MoPub() {
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /** Completes on the main thread, as the SDK does. */
    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     final SdkInitializationListener listener) {
        // Context and configuration are ignored here, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(() -> {
            sdkInitialized = true;
            listener.onInitializationFinished();
        });
    }
}
