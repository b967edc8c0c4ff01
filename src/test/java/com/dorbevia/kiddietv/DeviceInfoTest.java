/*
 * Checks the device information that MainActivity's bridge gives the page: the JSON built from
 * Build values and the advertising id, the id pushed to the page once it is known, the omission of
 * both on Fire TV, and DeviceInfo's type rule.
 */
package com.dorbevia.kiddietv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebSettings;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DeviceInfoTest {

    static final String FIRE_TV_USER_AGENT = "Mozilla/5.0 (Linux; Android 9; AFTMM Build/PS7233; wv)";

    private String advertisingId;

    @Before
    public void setUp() {
        RecordingWebView.scripts.clear();
        // Read here from AdvertisingIdClient, so the assertions compare against whatever id this
        // environment reports.
        advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
    }

    @Test
    public void deviceInfoHoldsTypeBuildAndAdvertisingId() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The advertising values arrive off the main thread, and LMT_ENABLED is set once they
        // have.
        RecordingWebView.idleUntil(() -> main.LMT_ENABLED != null);

        final JSONObject info = new JSONObject(main.getJsToJavaBridge().getDeviceInfoFromAndroidOs());
        // Default qualifiers have no television mode and a smallest width under 600dp, so
        // DeviceInfo answers phone.
        assertEquals("phone", info.getString("type"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
        assertEquals(Build.MODEL, info.getString("name"));
        assertEquals(Build.PRODUCT, info.getString("product"));
        assertEquals("false", info.getString("limitAdTracking"));
        assertEquals(advertisingId, info.getString("internalId"));
        assertEquals("A3", main.getJsToJavaBridge().getJsToJavaBridgeVersion());
    }

    @Test
    public void idKnownAfterThePageAskedIsSentToThePage() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set before setup so the page counts as loaded when the id arrives; the id script with 0
        // must then appear exactly once.
        controller.get().webViewFullyLoaded = true;
        controller.setup();

        RecordingWebView.idleUntil(() -> RecordingWebView.count("Configurator.deviceConfig.deviceInfo.updateInternalIdAndDnt(\""
                + advertisingId + "\",0);") == 1);
    }

    @Test
    public void fireTvGetsNoAdvertisingInfo() throws Exception {
        // The user agent override is static, so the finally block restores it for later tests.
        RoboWebSettings.setDefaultUserAgentOverride(FIRE_TV_USER_AGENT);
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            final JSONObject info = new JSONObject(main.getJsToJavaBridge().getDeviceInfoFromAndroidOs());
            assertEquals("phone", info.getString("type"));
            assertFalse(info.has("limitAdTracking"));
            assertFalse(info.has("internalId"));
        } finally {
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
    }

    @Test
    public void typeFollowsTelevisionModeAndSmallestWidth() {
        final Context context = RuntimeEnvironment.getApplication();
        assertEquals("phone", DeviceInfo.getDeviceInfo(context, DeviceInfo.Device.DEVICE_TYPE));
        // Without a plus, setQualifiers replaces the set: sw600dp gives smallestScreenWidthDp 600,
        // which meets the 600 bound, so the answer is tablet.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals("tablet", DeviceInfo.getDeviceInfo(context, DeviceInfo.Device.DEVICE_TYPE));
        // +television adds television mode on top of sw600dp, and DeviceInfo checks the mode
        // first, so tv wins over tablet.
        RuntimeEnvironment.setQualifiers("+television");
        assertEquals("tv", DeviceInfo.getDeviceInfo(context, DeviceInfo.Device.DEVICE_TYPE));
    }
}
