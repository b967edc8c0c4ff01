// Plain stand-in for ExoPlayer 2's Util: the SDK level and a user agent.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Omits the app and library versions that ExoPlayer adds.
     */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }
}
