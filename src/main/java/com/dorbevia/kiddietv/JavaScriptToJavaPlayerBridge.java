/*
 * Exposes Java methods to the page loaded in MainActivity's WebView and, in the other direction,
 * pushes key presses, touches, advertising-id updates and player commands into that page by
 * evaluating JavaScript strings. The @JavascriptInterface methods are the ones page script can
 * call; most of them forward to MainActivity, which owns the WebView, the ad-id fields and the
 * PlayerActivity launches. The switchingToJs flag is the shared state here: requestAd sets it, and
 * returnFromVideoPage reads it to decide whether to send homePressed() to the page. Each
 * evaluateJavascript call in this class is wrapped so that a failure is only logged.
 */
package com.dorbevia.kiddietv;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Bridge between Js code and Android Java code.
 */
public class JavaScriptToJavaPlayerBridge {



    /**
     * Created in MainActivity.prepareWebView before the page loads. Every forwarded call and every
     * WebView lookup goes through this activity.
     */
    public JavaScriptToJavaPlayerBridge(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }



    @JavascriptInterface
    public void requestAd(final String vastUrl, final boolean playMuted, final int timeoutMillis) {
        // The flag is set before PlayerActivity is launched. Because of that, returnFromVideoPage,
        // which runs from MainActivity.onUserLeaveHint, skips the homePressed() notice once an ad
        // has been requested.
        setSwitchingToJs(true);
        getMainActivity().requestAdInTheBackground(vastUrl, playMuted, timeoutMillis);
    }

    @JavascriptInterface
    public void stopAd() {
        // The "JS" tag only shows up in MainActivity's log line. The stop is ignored unless
        // PlayerActivity reports that an ad is playing.
        getMainActivity().stopPlayingAd("JS");
    }

    @JavascriptInterface
    public void onEnterVideoPlayerPage() {
        // MainActivity uses this flag to gate both the control fade-in and the dummy key presses
        // after PlayerActivity returns.
        getMainActivity().onEnterVideoPlayerPage();
    }

    @JavascriptInterface
    public void onLeaveVideoPlayerPage() {
        getMainActivity().onLeaveVideoPlayerPage();
    }

    @JavascriptInterface
    public void setupDummyKeyPresses(final int keyToPress,
                                     final int keyPressCount,
                                     final int initialDelayMs,
                                     final int delayBetweenKeyPressesMs) {
        // This only stores the configuration; the presses are scheduled later from
        // MainActivity.onActivityResult. A count of zero disables them. A key code or interval of
        // zero or less, or a negative initial delay, keeps MainActivity's default. Only the first
        // call with a non-zero count fixes the key, delay and interval.
        getMainActivity().setupDummyKeyPressesOnVideoStart(keyToPress, keyPressCount,
                initialDelayMs, delayBetweenKeyPressesMs);
    }

    @JavascriptInterface
    public void enableShowControlsOnVideoStart() {
        // Once on, the setting stays on. After each PlayerActivity result, MainActivity then asks
        // the page to fade its controls in while the page is on its player view.
        getMainActivity().enableShowControlsOnVideoStart();
    }

    @JavascriptInterface
    public void exitApp(final boolean askBeforeExiting) {
        // With askBeforeExiting true, a Yes/No dialog is shown first. Either way, exiting means
        // starting the home screen rather than finishing the activity.
        exitWebApp(askBeforeExiting);
    }

    /**
     * Retrieve the complete set of known device information.
     *
     * @return a JSON string containing all the device info being known
     */
    @JavascriptInterface
    public String getDeviceInfoFromAndroidOs() {
        // A device-info request is taken as the sign that the page is ready. After this, a late
        // advertising-id lookup pushes its values straight into the page.
        getMainActivity().webViewFullyLoaded = true;
        // FIRE_TV_DEVICE is a Boolean that stays null until prepareWebView runs. Null counts as
        // not that device, so the ad-id fields are included.
        final boolean retrieveAdvertisingIdInfo = !Boolean.TRUE.equals(getMainActivity().FIRE_TV_DEVICE);

        // LMT_ENABLED becomes non-null only after MainActivity's background lookup finishes, so
        // this covers the case where the lookup finished before the page asked. If the lookup
        // finishes later, retrieveAdvertisingIdInfo does the push itself. post() moves the
        // evaluateJavascript call onto the WebView's thread, because interface methods are invoked
        // on a background thread.
        if (retrieveAdvertisingIdInfo && getMainActivity().LMT_ENABLED != null) {
            // Update GAID/LMT in JS side
            getMainActivity().getWebView().post(this::updateJsInternalIdAndDnt);
        }

        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are put
        // here.
        final Map<String, String> deviceInfo = new LinkedHashMap<>();
        // On any exception, the keys added so far are still returned. For example, a failure in
        // the device-type lookup yields "{}".
        try {
            deviceInfo.put("type", DeviceInfo.getDeviceInfo(getMainActivity(), DeviceInfo.Device.DEVICE_TYPE));
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("osVersion", Build.VERSION.RELEASE);
            deviceInfo.put("name", Build.MODEL);
            deviceInfo.put("product", Build.PRODUCT);

            if (retrieveAdvertisingIdInfo) {
                // Update LimitAdTracking info
                final boolean limitAdTrackingEnabled = isLimitAdTrackingEnabled(getMainActivity());
                // The value is the string "true" or "false", not a JSON boolean, because the map
                // holds only strings.
                deviceInfo.put("limitAdTracking", limitAdTrackingEnabled ? "true" : "false");

                // Update GAID
                final String gaid = getMainActivity().GAID;
                // internalId is blanked when tracking is limited or no id is known yet, so the
                // page always gets the key. For example, with LMT_ENABLED null, limitAdTracking is
                // "false" and, with GAID still null, internalId is "".
                if (limitAdTrackingEnabled || gaid == null || "".equals(gaid)) {
                    deviceInfo.put("internalId", "");
                } else {
                    deviceInfo.put("internalId", gaid);
                }
            }

        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed retrieving device info : " + e.getMessage());
        }
        return new JSONObject(deviceInfo).toString();
    }



    protected void setSwitchingToJs(boolean switchingToJs) {
        this.switchingToJs = switchingToJs;
    }

    protected boolean isSwitchingToJs() {
        return switchingToJs;
    }



    /**
     * A null LMT_ENABLED counts as false, so tracking is treated as allowed until the lookup
     * answers. The catch, reached for example when mainActivity is null, returns true.
     */
    protected static boolean isLimitAdTrackingEnabled(final MainActivity mainActivity) {
        try {
            final boolean lmtEnabled = Boolean.TRUE.equals(mainActivity.LMT_ENABLED);
            if (lmtEnabled) {
                Logger.getAnonymousLogger().warning("Limit Ad Tracking is enabled");
            }
            return lmtEnabled;
        } catch (Exception e) {
            Logger.getAnonymousLogger().severe("Failed during query of limit ad tracking");
            return true;
        }
    }

    protected void updateJsInternalIdAndDnt() {
        // Builds a call such as updateInternalIdAndDnt("<id>",1). The id is placed between the
        // quotes as it is, and the flag is sent as 1 or 0 rather than as a boolean.
        final String js = "Configurator.deviceConfig.deviceInfo.updateInternalIdAndDnt("
                + "\"" + getMainActivity().GAID + "\","
                + (isLimitAdTrackingEnabled(getMainActivity()) ? 1 : 0)
                + ");";
        try {
            getWebView().evaluateJavascript(js, null);
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed during evalJs updateJsInternalIdAndDnt : " + js);
        }
    }

    protected void evalJsPlayer(final String js) {
        // Prefixes js with the player lookup expression and appends the semicolon. For example, an
        // argument "m()" becomes AbstractPlayer.playerIdToImpl[153].m();
        final String fullJsEvalImaPlayer = JS_IMA_PLAYER_EVAL_INSTANCE + "." + js +  ";";
        try {
            getWebView().evaluateJavascript(fullJsEvalImaPlayer, null);
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed during evalJsPlayer : " + js);
        }
    }

    protected void hidePlayerControls() {
        // This is the counterpart of the fadeControls() call in MainActivity.onActivityResult.
        final String js = "PageController.instance.getVideoPlayerPage().fadeOutControls();";
        try {
            getWebView().evaluateJavascript(js, null);
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed during hidePlayerControls");
        }
    }

    protected void sendKeyToJs(final int keyCode, final boolean longPress) {
        String jsOnKey = null;
        // Maps an Android key code to a KeyPressHandler method name. longPress only affects OK
        // keys, turning enter into contextMenu. Codes not listed leave jsOnKey null and are
        // dropped silently.
        if (isOkKey(keyCode)) {
            jsOnKey = longPress ? "contextMenu" : "enter";
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU ||
                keyCode == KeyEvent.KEYCODE_TV_CONTENTS_MENU
        ) {
            jsOnKey = "contextMenu";
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            jsOnKey = "play";
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            jsOnKey = "playPause";
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            jsOnKey = "pause";
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            jsOnKey = "stop";
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_SOFT_RIGHT ||
                keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT // DPAD_RIGHT equivalent
        ) {
            jsOnKey = "right";
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT  ||
                keyCode == KeyEvent.KEYCODE_SOFT_LEFT ||
                keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT // DPAD_LEFT equivalent
        ) {
            jsOnKey = "left";
        }
        else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP  ||
                keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP // DPAD_UP equivalent
        ) {
            jsOnKey = "up";
        }
        else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN // DPAD_DOWN equivalent
        ) {
            jsOnKey = "down";
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            jsOnKey = "fastForward";
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            jsOnKey = "rewind";
        }
        else if (keyCode == KeyEvent.KEYCODE_INFO) {
            jsOnKey = "info";
        }
        else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            jsOnKey = "search";
        }

        if (jsOnKey != null) {
            // For example, KEYCODE_MEDIA_PLAY_PAUSE becomes KeyPressHandler.playPause();
            final String jsEvalKey = "KeyPressHandler." + jsOnKey + "();";
            try {
                getWebView().evaluateJavascript(jsEvalKey, null);
            } catch (Exception e) {
                Logger.getAnonymousLogger().warning("Failed during sendKeyToJs : " + jsEvalKey);
            }
        }
    }

    protected void sendTouchToJs(final MotionEvent motionEvent) {
        final int eventCode = motionEvent.getAction();
        // Moves and releases are dropped, so each tap yields exactly one simulated click.
        if (eventCode != MotionEvent.ACTION_DOWN) {
            // Only handle touch press down.
            return;
        }

        final int x = Math.round(motionEvent.getX());
        final int y = Math.round(motionEvent.getY());
        // The scroll offsets are evaluated in the page at call time, not in Java. For example, a
        // tap at (100.6, 40.2) yields simulateClick(101 - window.pageXOffset,40 -
        // window.pageYOffset);
        final String jsEvalClick = "ComponentView.simulateClick(" + x + " - window.pageXOffset," + y + " - window.pageYOffset);";
        try {
            getWebView().evaluateJavascript(jsEvalClick, null);
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed during sendTouchToJs : " + jsEvalClick);
        }
    }

    protected void returnFromVideoPage() {
        // Called from MainActivity.onUserLeaveHint. It is skipped once requestAd has set
        // switchingToJs, so launching the ad player is not reported as a home press.
        if (!isSwitchingToJs()) {
            Log.d("onUserLeaveHint", "Return from video page");
            // Notify JS that home was pressed.
            final String jsEvalKey = "homePressed()";
            try {
                getWebView().evaluateJavascript(jsEvalKey, null);
            } catch (Exception e) {
                Logger.getAnonymousLogger().warning("Failed notifying JS on switching from WebView : " + e.getMessage());
            }
        }
    }

    protected void exitWebApp(final boolean askBeforeExiting) {
        if (askBeforeExiting) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getMainActivity());
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setMessage("Do you want to exit ?")
                    .setPositiveButton("Yes", (dialogInterface, i) -> buildExitIntentAndStartActivity())
                    .setNegativeButton("No", (dialogInterface, i) -> dialogInterface.cancel());
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            buildExitIntentAndStartActivity();
        }
    }

    protected void buildExitIntentAndStartActivity() {
        // Activate Home activity
        final Intent intent= new Intent(Intent.ACTION_MAIN);
        // Starting the home launcher with NEW_TASK takes the user out of the app while this
        // activity and its process stay alive. The exception is onStop, which ends the process
        // when FIRE_TV_DEVICE is set.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getMainActivity().startActivity(intent);
    }

    protected MainActivity getMainActivity() {
        return mainActivity;
    }

    protected WebView getWebView() {
        return getMainActivity().getWebView();
    }



    protected static boolean isOkKey(final int keyCode) {
        // Space counts as an OK key, alongside D-pad centre and both Enter keys.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_SPACE;
    }


    protected static final int JS_IMA_PLAYER_ID = 153;
    /**
     * Expression that selects the player by id from AbstractPlayer.playerIdToImpl. evalJsPlayer
     * puts it in front of every command.
     */
    protected static final String JS_IMA_PLAYER_EVAL_INSTANCE = "AbstractPlayer.playerIdToImpl[" + JS_IMA_PLAYER_ID + "]";


    private transient MainActivity mainActivity;

    /**
     * Starts false; requestAd sets it true and returnFromVideoPage reads it.
     */
    private boolean switchingToJs;


    /**
     * The version of this bridge.
     */
    protected static final String JS_TO_JAVA_BRIDGE_VERSION = "A3";

    @JavascriptInterface
    public String getJsToJavaBridgeVersion() {
        return JS_TO_JAVA_BRIDGE_VERSION;
    }

}
