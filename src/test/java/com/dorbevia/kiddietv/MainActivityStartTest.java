/*
 * Launches MainActivity with the package's own launch intent and checks how it starts. It expects
 * the web app URL with its revision parameter, JavaScript enabled with the JSInterface bridge, and
 * a full-screen UI with no action bar.
 */
package com.dorbevia.kiddietv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher does; the README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherStartsTheFullScreenWebApp() {
        final String packageName = RuntimeEnvironment.getApplication().getPackageName();
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        final WebView webView = activity.findViewById(R.id.wv);
        final ShadowWebView shadowWebView = shadowOf(webView);
        System.out.println("MainActivity is running; its WebView loaded " + shadowWebView.getLastLoadedUrl());

        // The loaded URL must be exactly app_url with &rev= and app_revision_param appended.
        assertEquals(activity.getString(R.string.app_url) + "&rev=" + activity.getString(R.string.app_revision_param),
                shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowWebView.getJavascriptInterface("JSInterface") instanceof JavaScriptToJavaPlayerBridge);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Masking keeps only the full-screen bits, so the check passes with any extra flags, as
        // long as every full-screen bit is set.
        assertEquals(MainActivity.getFullScreenUiOptions(),
                activity.getWindow().getDecorView().getSystemUiVisibility() & MainActivity.getFullScreenUiOptions());
    }
}
