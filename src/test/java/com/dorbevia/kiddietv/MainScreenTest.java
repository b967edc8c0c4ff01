/*
 * Exercises MainActivity's screen behaviour on a fresh activity per test. It covers full-screen
 * flags on rotation and focus, back and home handed to the page as scripts, the exit dialog, Fire
 * TV's process kill on stop, the storage permission flow, and which links open outside the app.
 * Scripts are read from RecordingWebView's static list, cleared before each activity is built, and
 * started activities are read from the activity's shadow.
 */
package com.dorbevia.kiddietv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        RecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private int systemUiVisibility() {
        return main.getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void turningToLandscapeMakesTheScreenFull() {
        // Flags are cleared first so that only the configuration change can set them; the equality
        // then demands exactly the full-screen options.
        main.getWindow().getDecorView().setSystemUiVisibility(0);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(main.getResources().getConfiguration());
        assertEquals(MainActivity.getFullScreenUiOptions(), systemUiVisibility());
    }

    @Test
    public void windowFocusHidesTheSystemUi() {
        main.getWindow().getDecorView().setSystemUiVisibility(0);
        controller.windowFocusChanged(true);
        // Only these three bits are checked, so other flags may also be set.
        final int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        assertEquals(hidden, systemUiVisibility() & hidden);
    }

    @Test
    public void backIsHandedToThePage() {
        // The page gets backPressed(), and the activity itself does not finish.
        main.onBackPressed();
        assertEquals(1, RecordingWebView.count("backPressed()"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeIsToldToThePageUnlessAnAdRequestSwitchesToThePlayer() {
        // The first userLeaving tells the page; after requestAd starts the player, a second one
        // adds nothing, so the count stays at 1.
        controller.userLeaving();
        assertEquals(1, RecordingWebView.count("homePressed()"));

        main.getJsToJavaBridge().requestAd("file:///vast.xml", false, 5000);
        controller.userLeaving();
        assertEquals(1, RecordingWebView.count("homePressed()"));
    }

    private void assertHomeStarted() {
        final Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void exitAsksFirstWhenToldToThenStartsHome() {
        // Clears what setup started, so the later null check sees only what the exit flow starts.
        shadowOf(main).clearNextStartedActivities();
        main.getJsToJavaBridge().exitApp(true);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(R.mipmap.ic_launcher, shadowOf(dialog).getIconId());
        assertEquals("Do you want to exit ?", shadowOf(dialog).getMessage().toString());
        // Cancelling closes the dialog and starts nothing; confirming starts home, and
        // exitApp(false) starts home with no dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.getJsToJavaBridge().exitApp(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertHomeStarted();

        main.getJsToJavaBridge().exitApp(false);
        assertHomeStarted();
    }

    @Test
    public void onlyFireTvKillsItsProcessOnStop() {
        // A normal stop must not kill the process, while the same stop under the Fire TV user
        // agent must.
        controller.pause().stop();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The override is static, so it is restored in finally even if setup throws.
        RoboWebSettings.setDefaultUserAgentOverride(DeviceInfoTest.FIRE_TV_USER_AGENT);
        try {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        } finally {
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void storagePermissionIsAskedWhenMissingAndItsResultLogged() {
        // Setup has already asked for storage, because the test environment starts without that
        // permission.
        final PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(PermissionsHandler.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Each result is logged under the tag value, in order, so the second entry belongs to the
        // denial.
        assertEquals("Permission Granted", ShadowLog.getLogsForTag("value").get(0).msg);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowLog.getLogsForTag("value").get(1).msg);

        // With a rationale to show, a new activity toasts the reason and asks again; once the
        // permission is granted, a further activity asks nothing.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        final MainActivity deniedOnce = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Storage access is needed to keep the app's data", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(deniedOnce).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    /**
     * A minimal main-frame GET with a user gesture, enough to call the request overload of
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest linkTo(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void otherSitesOpenOutsideTheAppAndItsOwnPagesInTheWebView() {
        final WebView webView = main.getWebView();
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        final String home = shadowOf(webView).getLastLoadedUrl();
        shadowOf(main).clearNextStartedActivities();

        // A link to another site is taken from the WebView and opened with an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, linkTo("https://other.example/page")));
        final Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/page"), browser.getData());
        // The string overload treats another port on localhost as another site too, and neither
        // link changes the WebView's page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8081/index.html"));
        assertEquals(Uri.parse("http://localhost:8081/index.html"), shadowOf(main).getNextStartedActivity().getData());
        assertEquals(home, shadowOf(webView).getLastLoadedUrl());

        // Through the request overload, a page on localhost:8080 is loaded by the client itself
        // and true is returned. Through the string overload, false lets the WebView load it, and
        // nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, linkTo("http://localhost:8080/games.html")));
        assertEquals("http://localhost:8080/games.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/games.html"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
