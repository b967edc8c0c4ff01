package com.dorbevia.kiddietv;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device information sent to the web app.
 */
public class DeviceInfo {

    public enum Device {
        DEVICE_TYPE
    }

    /**
     * @return for DEVICE_TYPE, "tv" in television mode, "tablet" from a smallest screen width of
     * 600dp on, else "phone"
     */
    public static String getDeviceInfo(final Context context, final Device device) {
        final Configuration config = context.getResources().getConfiguration();
        switch (device) {
            case DEVICE_TYPE:
                // Television mode is checked before width, so a TV whose smallest width is 600dp
                // or more still reports "tv".
                if ((config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
                    return "tv";
                }
                // 600 itself counts as tablet.
                return config.smallestScreenWidthDp >= 600 ? "tablet" : "phone";
            default:
                return null;
        }
    }
}
