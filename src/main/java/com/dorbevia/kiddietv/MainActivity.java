/*
 * Hosts the web app in a full-screen WebView, attaches the JS bridge to it, and launches
 * PlayerActivity for ads when the page asks. onCreate builds the start URL and calls
 * prepareWebView, which sets webView, FIRE_TV_DEVICE and the static jsToJavaBridge. It then asks
 * for storage permission and, unless FIRE_TV_DEVICE is set, starts a one-shot background lookup of
 * the advertising id. Bridge calls from the page set fields here (inVideoPlayerPage,
 * showControlsOnVideoStart, the dummy-key settings). onActivityResult reads those fields when
 * PlayerActivity returns, to fade the page's controls in and schedule synthetic key presses. Ad
 * requests and stops share activityReqCodeCounter.
 */
package com.dorbevia.kiddietv;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Initial activity of our app being triggered when the application is started.
 * Wraps a full screen webview displaying the web app.
 */
public class MainActivity extends AppCompatActivity {


    protected void requestAdInTheBackground(final String vastUrl, final boolean playMuted, final int timeoutMillis) {
        // The intent field holds only the latest request.
        intent = buildPlayerIntent(PlayerIntentActions.REQUEST_AD, vastUrl, playMuted, timeoutMillis);

        // Start PlayerActivity
        intent.putExtra("requestCode", ++activityReqCodeCounter);
        startActivityForResult(intent, activityReqCodeCounter);
    }

    protected Intent buildBasicPlayerIntent(final PlayerIntentActions action) {
        final Intent playerIntent = new Intent(this, PlayerActivity.class);
        // adAction carries the enum constant's name, for example "REQUEST_AD", as a string.
        playerIntent.putExtra("adAction", action.name());
        return playerIntent;
    }

    protected Intent buildPlayerIntent(final PlayerIntentActions action, final String vastUrl, final boolean playMuted, final int timeoutMillis) {
        final Intent playerIntent = buildBasicPlayerIntent(action);
        Logger.getAnonymousLogger().info("VAST : " + vastUrl);
        // The content URL is fixed; only the VAST URL, mute flag and timeout come from the page.
        playerIntent.putExtra("contentUrl", "https://cdn.example/v4/prod/android/blank.mp4");
        playerIntent.putExtra("vastUrl", vastUrl);
        playerIntent.putExtra("playMuted", playMuted);
        playerIntent.putExtra("timeoutMillis", timeoutMillis);
        return playerIntent;
    }

    public enum PlayerIntentActions {
        START_AD,
        REQUEST_AD
    }

    protected void stopPlayingAd(final String requestSource) {
        Logger.getAnonymousLogger().warning("Requesting to stop ad (source : " + requestSource + ")");
        // If no ad is playing, the request is only logged. Otherwise finishActivity closes the
        // activity started with the latest request code.
        if (!PlayerActivity.isPlayingAd()) {
            Logger.getAnonymousLogger().warning("Cancelled request to stop ad (since not playing an ad)");
        } else {
            finishActivity(activityReqCodeCounter);
        }
    }

    protected void enableShowControlsOnVideoStart() {
        showControlsOnVideoStart = true;
    }

    protected void setupDummyKeyPressesOnVideoStart(
            final int keyToPress,
            final int keyPressCount,
            final int initialDelayMs,
            final int delayBetweenKeyPressesMs) {

        // The count is stored before the early returns, so a later call can still change it even
        // after the executor and other settings are fixed. For example, calls with counts 3 then 0
        // keep the executor but set the count to 0, so the scheduled task cancels itself on its
        // first run.
        dummyKeyPressCount = keyPressCount;
        if (keyPressCount == 0) {
            // Nothing to do.
            return;
        }
        // Only the first call with a non-zero count creates the executor and applies the key,
        // delay and interval.
        if (dummyKeyPressExecutorService != null) {
            // Already configured once, ignore the config command.
            return;
        }

        // Initialize executor service.
        dummyKeyPressExecutorService = ThreadUtils.generateScheduledExecutorService(1);

        if (keyToPress > 0) {
            dummyKeyPress = keyToPress;
        }
        if (initialDelayMs >= 0) {
            dummyKeyPressInitialDelay = initialDelayMs;
        }
        if (delayBetweenKeyPressesMs > 0) {
            dummyKeyPressInterval = delayBetweenKeyPressesMs;
        }
    }

    protected void onEnterVideoPlayerPage() {
        inVideoPlayerPage = true;
    }

    protected void onLeaveVideoPlayerPage() {
        inVideoPlayerPage = false;
    }


    // ------------------------------------------
    // Lifecycle methods
    // ------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The fade-in is requested only when the page has enabled it and is currently on its
            // player view.
            if (showControlsOnVideoStart && inVideoPlayerPage) {
                try {
                    getWebView().evaluateJavascript("PageController.instance.getVideoPlayerPage().fadeControls();", null);
                } catch (Exception e) {
                    Logger.getAnonymousLogger().warning("Failed during showPlayerControls : " + e.getMessage());
                }
            }
            // Each PlayerActivity return restarts the press run. An unfinished schedule is
            // cancelled and the counter is zeroed, so every return gets a full dummyKeyPressCount
            // presses.
            if (null != dummyKeyPressExecutorService && null != dummyKeyPressFuture && !dummyKeyPressFuture.isCancelled() && !dummyKeyPressFuture.isDone()) {
                dummyKeyPressFuture.cancel(true);
            }
            dummyKeyPressCountCurrent = 0;
            Logger.getAnonymousLogger().info("onActivityResult ReqCode : " + requestCode + "  ;  ResultCode : " + resultCode);

            // For result code 2, the reason extra is logged if the intent is present.
            if (resultCode == 2) {
                if (data != null) {
                    String reason = data.getStringExtra("reason");
                    Logger.getAnonymousLogger().info("onActivityResult Reason : " + reason);
                }
            }

        } catch (Exception e) {
        }

        // This runs outside the try block, so presses are still scheduled even when that block
        // throws.
        if (null != dummyKeyPressExecutorService) {
            // With the defaults, presses happen at about 100 ms and 600 ms; the third run, at 1100
            // ms, finds 2 < 2 false and cancels. The task ends its own run, so each PlayerActivity
            // return has one future.
            dummyKeyPressFuture = dummyKeyPressExecutorService.scheduleAtFixedRate(
                    () -> {
                        // With no initial delay the first run can come before the future is assigned.
                        if (dummyKeyPressFuture == null || dummyKeyPressFuture.isCancelled() || dummyKeyPressFuture.isDone()) {
                            return;
                        }
                        // Leaving the player page ends the run early, even if presses are left.
                        if (dummyKeyPressCountCurrent < dummyKeyPressCount && inVideoPlayerPage) {
                            ++dummyKeyPressCountCurrent;
                            // Key events are dispatched to views, so they must run on the UI
                            // thread.
                            runOnUiThread(this::generateDummyKeyPress);
                        } else {
                            // cancel(false) does not interrupt the current run, which is this task
                            // itself.
                            dummyKeyPressFuture.cancel(false);
                        }
                    },
                    dummyKeyPressInitialDelay,
                    dummyKeyPressInterval,
                    TimeUnit.MILLISECONDS);
            ThreadUtils.addSafeShutdownHandling(dummyKeyPressExecutorService, dummyKeyPressFuture);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Rotation constants run 0 to 3, so multiplying by 90 gives degrees; for example,
        // ROTATION_90 (1) logs 90 deg.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        super.onConfigurationChanged(config);
        Logger.getAnonymousLogger().info("Rotation : " + rotation * 90 + " deg  ;  new : " + config.orientation);
        // Only landscape re-applies the full-screen flags; a change to portrait leaves the UI
        // flags as they are.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            makeFullScreen();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {

        // The theme is set before super.onCreate because AppCompat requires a Theme.AppCompat
        // theme when the activity is created.
        setTheme(R.style.Theme_AppCompat);
        super.onCreate(bundle);

        // Activate fullscreen
        getWindow().getDecorView().setSystemUiVisibility(getFullScreenUiOptions());

        setContentView(R.layout.activity_main);

        try {
            // getSupportActionBar() can return null; the catch covers that case as well as other
            // failures.
            getSupportActionBar().hide();
        } catch (Exception ignored) {
        }

        String homeUrl = getApplicationContext().getResources().getString(R.string.app_url);
        try {
            final String rev = getApplicationContext().getResources().getString(R.string.app_revision_param);
            // "&" is appended directly, so app_url must already contain a query string. For
            // example, rev "42" adds "&rev=42". A missing resource only logs.
            if (rev.length() > 0) {
                homeUrl += "&rev=" + rev;
            }
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Missing rev query param : specific app resources will be computed from server rather than from the CDN");
        }
        prepareWebView(homeUrl);

        PermissionsHandler.checkAndHandlePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "Storage access is needed to keep the app's data", PermissionsHandler.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);

        // FIRE_TV_DEVICE is a Boolean unboxed here, so prepareWebView must have set it first; a
        // null value would throw.
        if (!FIRE_TV_DEVICE) {
            retrieveAdvertisingIdInfo();
        }
    }

    private void retrieveAdvertisingIdInfo() {
        // Runs the blocking AdvertisingIdClient call on a one-thread executor. shutdown() right
        // after submitting lets that task finish and then lets the thread end.
        final ExecutorService executorService = ThreadUtils.generateFixedExecutorService(1);
        executorService.execute(() -> {
            try {
                final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                // GAID is written before LMT_ENABLED, and the bridge takes a non-null LMT_ENABLED
                // to mean both are ready.
                GAID = adInfo.getId();
                LMT_ENABLED = adInfo.isLimitAdTrackingEnabled();
                // If the page has already asked for device info, the values are pushed now.
                // Otherwise getDeviceInfoFromAndroidOs includes them and pushes them itself.
                if (webViewFullyLoaded) {
                    // Update GAID/LMT in JS side
                    webView.post(jsToJavaBridge::updateJsInternalIdAndDnt);
                }
            } catch (Exception e) {
                Logger.getAnonymousLogger().warning("Failed retrieving advertising id info : " + e.getMessage());
            }
        });
        executorService.shutdown();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after a dialog or after the system bars were shown; the bars are hidden
        // again here.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    private void showSystemUI() {
        // Keeps the layout flags but drops the hide flags, so the bars reappear without the
        // content resizing.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    private void prepareWebView(final String url) {
        // This must run after setContentView, which onCreate does before calling it.
        final WebView view = findViewById(R.id.wv);
        webView = view;
        view.setBackgroundColor(Color.TRANSPARENT);
        prepareWebSettings(view);

        final String userAgentString = view.getSettings().getUserAgentString();

        // Read from the default user agent. FIRE_TV_DEVICE then decides the ad-id lookup, the
        // device-info fields and the process kill in onStop.
        FIRE_TV_DEVICE = isAmazonFireTvDevice();
        if (FIRE_TV_DEVICE) {
            Logger.getAnonymousLogger().info("Amazon FireTV detected : " + userAgentString);
        } else {
            Logger.getAnonymousLogger().info("User agent : " + userAgentString);
        }

        // The bridge goes into a static field, so getJsToJavaBridge returns the one created most
        // recently.
        jsToJavaBridge = new JavaScriptToJavaPlayerBridge(this);
        // Page script reaches the bridge as the global JSInterface. It is added before loadUrl
        // below, because an interface is visible only to pages loaded after it is added.
        view.addJavascriptInterface(jsToJavaBridge, "JSInterface");

        WebView.setWebContentsDebuggingEnabled(true);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.getAnonymousLogger().info("WebViewClient.onPageFinished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // In this request-based variant, same-origin links are loaded here explicitly and
                // true is returned in every case, so the WebView never follows a link on its own.
                // Other links were already handed out by keepInWebView.
                if (keepInWebView(request.getUrl())) {
                    view.loadUrl(request.getUrl().toString());
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The String variant returns false for same-origin links, letting the WebView load
                // them itself; keepInWebView has already opened any other link externally.
                return !keepInWebView(Uri.parse(url));
            }
        });
        view.setWebChromeClient(new WebChromeClientCustomPoster());
        view.loadUrl(url);
    }

    /**
     * Tells whether the address is on the web app's own origin, the only one whose pages may reach the JS
     * bridge; an address of another site is handed to the device's browser instead.
     */
    protected boolean keepInWebView(final Uri uri) {
        final Uri appUri = Uri.parse(getString(R.string.app_url));
        // Only the scheme and encoded authority are compared, so the path and query may differ.
        // The same host over another scheme or port counts as foreign.
        if (appUri.getScheme().equals(uri.getScheme()) && appUri.getEncodedAuthority().equals(uri.getEncodedAuthority())) {
            return true;
        }
        try {
            // Other addresses go to whichever app handles ACTION_VIEW; a missing handler is only
            // logged.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed opening " + uri + " : " + e.getMessage());
        }
        return false;
    }

    protected boolean isAmazonFireTvDevice() {
        final String userAgentString = webView.getSettings().getUserAgentString();
        // A null user agent counts as no match.
        return (userAgentString != null && userAgentString.contains("AFT"));
    }

    protected void prepareWebSettings(final WebView webView) {
        final WebSettings webSettings = webView.getSettings();
        // setSafeBrowsingEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);

        // Enable responsive layout
        webSettings.setLoadWithOverviewMode(true);

        // Enable DOM storage API
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Allow media without user gesture
        webSettings.setMediaPlaybackRequiresUserGesture(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When FIRE_TV_DEVICE is set, stopping ends the whole process, so the next launch starts a
        // new process; on other devices the activity just stops.
        if (FIRE_TV_DEVICE) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onBackPressed() {
        // Prevent back press from exiting app (should be handled in JS instead).
        getWebView().evaluateJavascript("backPressed()", null);
    }

    @Override
    protected void onUserLeaveHint() {
        // Triggered when home or overview button or switch to background / another task.
        Logger.getAnonymousLogger().info("onUserLeaveHint : MainActivity");
        // Lets the page learn of a home press unless requestAd has set the bridge's switchingToJs
        // flag.
        getJsToJavaBridge().returnFromVideoPage();
        super.onUserLeaveHint();
    }

    private void generateDummyKeyPress() {
        Logger.getAnonymousLogger().info("Generating dummy key press...");
        // A full down/up pair is sent so the page sees one complete press of dummyKeyPress.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, dummyKeyPress));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, dummyKeyPress));
    }


    protected int activityReqCodeCounter = 1;   // Request code counter

    protected WebView webView;
    /**
     * Null until prepareWebView sets it; onCreate and onStop unbox it directly.
     */
    protected Boolean FIRE_TV_DEVICE = null;

    private Intent intent;

    /**
     * GAID and LMT_ENABLED are filled by the background advertising-id lookup; null means not yet
     * known. They are written on that thread and read from bridge calls.
     */
    protected String GAID = null;
    protected Boolean LMT_ENABLED = null;

    /**
     * Set by the bridge on its first device-info call; tells the ad-id lookup whether to push
     * results itself.
     */
    protected boolean webViewFullyLoaded = false;

    protected boolean inVideoPlayerPage = false;

    private boolean showControlsOnVideoStart = false;

    private ScheduledExecutorService dummyKeyPressExecutorService;
    private ScheduledFuture<?> dummyKeyPressFuture;
    /**
     * Defaults unless setupDummyKeyPressesOnVideoStart overrides them: two D-pad-down presses, the
     * first after 100 ms, then one every 500 ms. dummyKeyPressCountCurrent counts the presses in
     * the current run.
     */
    private int dummyKeyPress = KeyEvent.KEYCODE_DPAD_DOWN;
    private int dummyKeyPressCount = 2;
    private int dummyKeyPressInitialDelay = 100;
    private int dummyKeyPressInterval = 500;
    private int dummyKeyPressCountCurrent = 0;


    /**
     * Static, so it outlives the activity instance and holds the bridge from the latest
     * prepareWebView.
     */
    protected static JavaScriptToJavaPlayerBridge jsToJavaBridge;

    private long lastOkPressTime = -1;


    protected WebView getWebView() {
        return webView;
    }

    // Called when the user accepts/declines request for permissions
    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String permissions[], int[] grantResults) {
        // Forwards to PermissionsHandler, which only logs the outcome.
        PermissionsHandler.onRequestPermissionsResult(permissionRequestCode, grantResults);
    }

    private static class WebChromeClientCustomPoster extends WebChromeClient {
        /**
         * Returns a blank bitmap as the default video poster.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }

    protected JavaScriptToJavaPlayerBridge getJsToJavaBridge() {
        return jsToJavaBridge;
    }


    // ------------------------------------------
    // Full screen support
    // ------------------------------------------

    protected static int getFullScreenUiOptions() {
        // IMMERSIVE_STICKY lets bars swiped into view hide again on their own. Unlike
        // hideSystemUI, no layout flags are set here.
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    protected void makeFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(getFullScreenUiOptions());
    }

}
