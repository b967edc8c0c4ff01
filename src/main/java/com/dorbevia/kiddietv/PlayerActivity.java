/*
 * Plays one content video with a VAST ad through ExoPlayer and the IMA extension, and reports the
 * ad's progress to a JavaScript player through the static bridge on MainActivity. onCreate starts
 * a no-ad timeout, builds the player and a hidden view, requests ads, and prepares content without
 * playing it. When IMA loads its AdsManager, onAdsManagerLoaded attaches the event and error
 * listeners and starts the ads. CONTENT_PAUSE_REQUESTED shows the view and starts playback. Later
 * ad events are forwarded to JS and recorded in an instance field and a static field, and the
 * static field decides how touches are handled. If no ad is playing when the timeout fires, the
 * activity finishes with result code 2 and reason "timeout".
 */
package com.dorbevia.kiddietv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class PlayerActivity extends Activity {

    /**
     * A single daemon-thread scheduler that runs only the no-ad timeout; onDestroy shuts it down,
     * and a JVM shutdown hook is also registered for it.
     */
    private ScheduledExecutorService noAdTimeoutProtectionExecutor = ThreadUtils.generateScheduledExecutorService(1);
    /**
     * The pending timeout task; onDestroy cancels it if it has not yet run.
     */
    ScheduledFuture<?> noAdTimeoutProtectionFuture;
    /**
     * Bound to the player's application looper; the timeout task posts its check here instead of
     * reading activity and player state on the executor thread.
     */
    Handler handler;
    /**
     * Used only in log lines; onCreate reads it from the "requestCode" extra, which defaults to
     * -1.
     */
    private int requestCode = -2;


    protected SimpleExoPlayer exoPlayer;
    private PlayerView playerView;
    private ImaAdsLoader adsLoader;
    private AdsManager adsManager;
    private AdEvent.AdEventListener adEventListener;

    /**
     * The last ad event type recorded for this instance; the static copy below is shared by all
     * instances and read by isPlayingAd.
     */
    protected AdEventType playerState = null;
    protected static AdEventType sharedPlayerState;

    /**
     * Counts AD_PROGRESS events for the life of the activity and is never reset, so throttling
     * carries across ads.
     */
    private int adProgressCounter = 0;
    // Whether the player was playing when the screen was left, so that it plays again on return.
    private boolean playWhenResumed = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The timeout starts before the player exists; the "timeoutMillis" extra defaults to 5500
        // ms.
        setNoAdTimeoutProtection(getIntent().getIntExtra("timeoutMillis", 5500));

        requestCode = getIntent().getIntExtra("requestCode", -1);
        Logger.getAnonymousLogger().info("Player onCreate request code : " + requestCode);

        getWindow().getDecorView().setSystemUiVisibility(MainActivity.getFullScreenUiOptions());
        setContentView(R.layout.activity_player);
        playerView = findViewById(R.id.player_view);
        exoPlayer = new SimpleExoPlayer.Builder(/* context= */ this).build();
        handler = new Handler(exoPlayer.getApplicationLooper());

        playerView.setPlayer(exoPlayer);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setControllerAutoShow(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        playerView.setControllerHideDuringAds(true);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        // Stays invisible until CONTENT_PAUSE_REQUESTED, so no content frame shows before the ad.
        playerView.setVisibility(View.INVISIBLE);

        exoPlayer.addListener(new PlayerEventListener(this));

        // adsLoader must exist before prepareAndPlayContent, which wraps it into the
        // AdsMediaSource; content is prepared with playWhenReady false, so nothing plays until the
        // ad listener calls play.
        initAdsLoader();
        prepareAndPlayContent(false);
    }

    private void setNoAdTimeoutProtection(long timeoutMillis) {
        // The delay elapses on the executor thread; the handler field is read only when the task
        // runs, and the check itself runs on the handler's looper.
        noAdTimeoutProtectionFuture = noAdTimeoutProtectionExecutor.schedule(() -> {
            handler.post(() -> {
                boolean isNotFinishing = !isFinishing() && !isDestroyed();
                SimpleExoPlayer player = exoPlayer;
                // True when the activity is alive and either the player is already released or no
                // ad is playing; with the default 5500 ms, no ad 5.5 s after onCreate finishes the
                // activity.
                boolean playerWaitingOnAdsData = isNotFinishing && (player == null || !player.isPlayingAd());
                if (playerWaitingOnAdsData) {
                    Logger.getAnonymousLogger().warning("No ads found after " + timeoutMillis + " ms    for local player " + requestCode);
                    destroyAdsManagerIfNeeded();
                    // notify the calling activity with ad timeout if no ads data retrieved
                    Intent intent = getIntent();
                    intent.putExtra("reason", "timeout");
                    // Returns the launching intent, now carrying reason "timeout", to the caller
                    // under result code 2.
                    this.setResult(2, intent);
                    finish();
                } else {
                    Logger.getAnonymousLogger().warning("Ad timeout : NO    for local player " + requestCode);
                }
            });
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        // Adds a JVM shutdown hook that cancels this future and stops the executor if the process
        // exits first.
        ThreadUtils.addSafeShutdownHandling(noAdTimeoutProtectionExecutor, noAdTimeoutProtectionFuture);
    }

    private void prepareAndPlayContent(boolean autoPlayWhenReady) {

        String userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);

        ProgressiveMediaSource.Factory mediaSourceFactory =
                new ProgressiveMediaSource.Factory(dataSourceFactory);

        Uri contentUri = Uri.parse(getIntent().getStringExtra("contentUrl"));

        // Create the content media source.
        ProgressiveMediaSource contentMediaSource =
                mediaSourceFactory.createMediaSource(new MediaItem.Builder().setUri(contentUri).build());

        // Create an ad media source
        // The player view hosts the ad overlay.
        AdsMediaSource adsMediaSource = new AdsMediaSource(
                contentMediaSource,
                /* adMediaSourceFactory= */ dataSourceFactory,
                adsLoader,
                playerView);

        // The player gets the ads wrapper rather than the bare content source, so IMA can place
        // ads in the content timeline.
        exoPlayer.setMediaSource(adsMediaSource);
        exoPlayer.prepare();

        // The volume is set on the player itself, so the "playMuted" extra silences the ads as
        // well as the content.
        boolean isPlayerMediaMuted = getIntent().getBooleanExtra("playMuted", false);
        if (isPlayerMediaMuted) {
            exoPlayer.setVolume(0.0F);
        }
        // The only caller passes false, so playback starts later from CONTENT_PAUSE_REQUESTED or
        // resumePlayer.
        exoPlayer.setPlayWhenReady(autoPlayWhenReady);
    }


    private void initAdsLoader() {
        // Create an AdsLoader.
        String vastUrl = getIntent().getStringExtra("vastUrl");

        // The "vastUrl" extra is the ad tag; the loader is bound to the same player that plays the
        // content.
        adsLoader = new ImaAdsLoader(this, Uri.parse(vastUrl));
        adsLoader.setPlayer(exoPlayer);

        // Request the ads and listen for the loaded AdsManager.
        adsLoader.requestAds(playerView.getAdViewGroup());
        // If the inner IMA loader is null, onAdsManagerLoaded is never called, no ad events reach
        // JS, and only the no-ad timeout can end the wait.
        if (adsLoader.getAdsLoader() != null) {
            adsLoader.getAdsLoader()
                    .addAdsLoadedListener(adsManagerLoadedEvent -> onAdsManagerLoaded(adsManagerLoadedEvent));
        } else {
            Logger.getAnonymousLogger().warning("adsLoader.getAdsLoader() is NULL (ads have not been requested)");
        }
    }


    private void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        Logger.getAnonymousLogger().info("onAdsManagerLoaded : " + adsManagerLoadedEvent.toString());

        // Kept in a field so destroyAdsManagerIfNeeded can later remove the listener and destroy
        // the manager.
        this.adsManager = adsManagerLoadedEvent.getAdsManager();
        addAdEventListener(adsManager);
        loadAds(adsManager);
    }

    protected void loadAds(AdsManager adsManager) {
        // Publishers should call adsManager.init() here before calling adsManager.start()
        try {
            // init must come before start; any exception is logged and swallowed, so a failure
            // here leaves the no-ad timeout to end the activity.
            adsManager.init();
            adsManager.start();
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("AdsManager could not be started");
        }
    }

    protected void addAdEventListener(AdsManager adsManager) {
        adEventListener = ev -> {
            AdEvent.AdEventType type = ev.getType();
            if (AdEvent.AdEventType.LOADED.equals(type)) {
                Logger.getAnonymousLogger().info("AdsManager : LOADED");
                onAdLoaded(ev);

            } else if (AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED.equals(type)) {
                Logger.getAnonymousLogger().info("AdsManager : CONTENT_PAUSE_REQUESTED");
                // Every ad start and every ad error clears the bridge's switching flag.
                getJsToJavaBridge().setSwitchingToJs(false);
                if (exoPlayer != null) {
                    getJsToJavaBridge().hidePlayerControls();
                    evalJsPlayer("onAdStart()");
                    // Recorded as STARTED rather than CONTENT_PAUSE_REQUESTED, so isPlayingAd
                    // turns true as soon as content pauses for the ad.
                    updatePlayerState(AdEventType.STARTED);

                    playerView.setVisibility(View.VISIBLE);
                    // The first play call after the paused prepare; the view becomes visible at
                    // the same moment.
                    exoPlayer.play();
                }

            } else if (AdEvent.AdEventType.STARTED.equals(type)) {
                Logger.getAnonymousLogger().info("AdsManager : STARTED");

                evalJsPlayer("onAdProgress()");
                updatePlayerState(type);

            } else if (AdEvent.AdEventType.AD_PROGRESS.equals(type)) {
                // Sends onAdProgress on the 1st, 5th, 9th and later events, when the counter is 0,
                // 4, 8 and so on.
                if (adProgressCounter % 4 == 0) {
                    // not too many calls
                    evalJsPlayer("onAdProgress()");
                }
                adProgressCounter++;

            } else if (AdEvent.AdEventType.COMPLETED.equals(type)) {
                Logger.getAnonymousLogger().info("AdsManager : COMPLETED");
                updatePlayerState(type);
                // destroyAdsManagerIfNeeded is null-guarded, so reaching it from several events
                // does nothing after the first.
                destroyAdsManagerIfNeeded();

            } else if (AdEvent.AdEventType.CONTENT_RESUME_REQUESTED.equals(type)) {
                Logger.getAnonymousLogger().info("AdsManager : CONTENT_RESUME_REQUESTED");

            } else if (AdEvent.AdEventType.ALL_ADS_COMPLETED.equals(type)) {
                Logger.getAnonymousLogger().info("AdsManager : ALL_ADS_COMPLETED");
                updatePlayerState(type);
                destroyAdsManagerIfNeeded();

            } else if (AdEvent.AdEventType.SKIPPED.equals(type)) {
                Logger.getAnonymousLogger().info("AdsManager : SKIPPED");
                updatePlayerState(type);
                evalJsPlayer("onAdSkipped()");

            } else if (AdEvent.AdEventType.CLICKED.equals(type)) {
                Logger.getAnonymousLogger().info("AdsManager : CLICKED");
                evalJsPlayer("onAdClicked()");
                // try to stop player
                playerView.setVisibility(View.GONE);
                // Stops and releases the player but does not finish the activity, so exoPlayer is
                // null from here on and readers must check it.
                exoPlayer.stop();
                releasePlayer();

                destroyAdsManagerIfNeeded();

            } else {
                if (type != null) {
                    // log the name of the event
                    Logger.getAnonymousLogger().info("AdsManager : " + type.name());
                }
            }
        };

        adsManager.addAdEventListener(adEventListener);

        adsManager.addAdErrorListener(adErrorEvent -> {
            getJsToJavaBridge().setSwitchingToJs(false);
            AdError error = adErrorEvent.getError();
            String errorDetail = error.getErrorType().name();
            String errorMsg = error.getMessage();
            int errorCode = error.getErrorCode().getErrorNumber();
            Logger.getAnonymousLogger().severe(errorDetail + " error : " + errorMsg + " (code : " + errorCode + ")");

            // Error code 402 releases the player and destroys the manager without telling JS; any
            // other code goes to onAdError with the message escaped for a double-quoted literal.
            if(errorCode == 402) {
                releasePlayer();
                destroyAdsManagerIfNeeded();

            } else {
                // A null message yields onAdError("null"), because escapeJs passes null through
                // and string concatenation prints it.
                evalJsPlayer("onAdError(\"" + escapeJs(errorMsg) + "\")");
            }

        });
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    // Escapes a value for a single-quoted string that is itself inside a double-quoted literal.
    private static String escapeJsSingleQuoted(String value) {
        // Escapes for the inner single-quoted level, then escapeJs escapes again for the outer
        // double-quoted level: it's becomes it\'s, then it\\'s, and one backslash ends up as four.
        // Callers check for null first, because value.replace needs a non-null value.
        return escapeJs(value.replace("\\", "\\\\").replace("'", "\\'"));
    }

    private void onAdLoaded(AdEvent adEvent) {
        updatePlayerState(adEvent.getType());

        Ad ad = adEvent.getAd();
        // A non-linear ad is only logged; it is still reported with isLinear false.
        if (!ad.isLinear()) {
            Logger.getAnonymousLogger().warning("Non linear ad");
        }
        // The cast drops the fraction, so 15.7 becomes 15.
        int adDurationSec = (int) ad.getDuration();

        // A double-quoted JS string holding single-quoted object text, with absent fields as bare
        // null, e.g.
        // onAdLoaded(15,true,false,"{'advName':'X','title':null,'dealId':null,'creativeAdId':'7'}").
        String adInfo = "\"{" +
                "'advName':" + (ad.getAdvertiserName() == null ? "null" : '\'' + escapeJsSingleQuoted(ad.getAdvertiserName()) + '\'') +
                ",'title':" + (ad.getTitle() == null ? "null" : '\'' + escapeJsSingleQuoted(ad.getTitle()) + '\'') +
                ",'dealId':" + (ad.getDealId() == null ? "null" : '\'' + escapeJsSingleQuoted(ad.getDealId()) + '\'') +
                ",'creativeAdId':" + (ad.getCreativeAdId() == null ? "null" : '\'' + escapeJsSingleQuoted(ad.getCreativeAdId()) + '\'') +
                "}\"";
        evalJsPlayer("onAdLoaded(" + adDurationSec + "," + ad.isLinear() + "," + ad.isSkippable() + "," + adInfo + ")");
    }

    /**
     * Writes both copies; touch handling sees only the static one, through isPlayingAd.
     */
    protected void updatePlayerState(AdEventType adEventType) {
        this.playerState = adEventType;
        PlayerActivity.sharedPlayerState = adEventType;
    }

    /**
     * Static, so it reflects the last state written by any instance; only STARTED counts, and a
     * later SKIPPED, COMPLETED or LOADED makes it false.
     */
    protected static boolean isPlayingAd() {
        return AdEventType.STARTED.equals(sharedPlayerState);
    }

    protected void notifyJsOnAdEnded() {
        // tell the JS player that the ad has ended
        evalJsPlayer("onAdEnded()");
    }


    // Destroy the AdsManager once ads playback is over
    private void destroyAdsManagerIfNeeded() {
        // Null guards make repeat calls no-ops; the listener is removed before destroy so no later
        // event reaches this activity.
        if (adsLoader != null && adsManager != null) {
            Logger.getAnonymousLogger().info("Destroying AdsManager...");
            adsManager.removeAdEventListener(adEventListener);
            adsManager.destroy();
            adsManager = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // On API 23 and below the player is paused in onPause and plays again in onResume, above it
        // in onStop and onStart; it is released in onDestroy.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            // pausePlayer saves playWhenReady before clearing it, so resumePlayer restarts only
            // playback that was already wanted.
            pausePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            resumePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            pausePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            resumePlayer();
        }
    }


    @Override
    protected void onDestroy() {
        // Cancelled without interrupting; if the task has already run, its own isDestroyed check
        // covers this case.
        if(!noAdTimeoutProtectionFuture.isDone()) {
            noAdTimeoutProtectionFuture.cancel(false);
        }
        noAdTimeoutProtectionExecutor.shutdown();

        releasePlayer();
        // Released after releasePlayer has detached it from the player.
        adsLoader.release();
        super.onDestroy();
    }


    private void pausePlayer() {
        if (exoPlayer != null) {
            // False if the screen is left before the ad asked for content to pause, so returning
            // does not start content early.
            playWhenResumed = exoPlayer.getPlayWhenReady();
            exoPlayer.setPlayWhenReady(false);
        }
    }

    private void resumePlayer() {
        if (exoPlayer != null && playWhenResumed) {
            exoPlayer.play();
        }
    }

    protected void releasePlayer() {
        // Repeat calls only detach again, because exoPlayer is null after the first release.
        adsLoader.setPlayer(null);
        playerView.setPlayer(null);

        if (exoPlayer != null) {
            exoPlayer.release();
            // Copies this instance's last state back into the shared static field.
            updatePlayerState(playerState);
            exoPlayer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Logs the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.getAnonymousLogger().info("ORIENTATION_LANDSCAPE");

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.getAnonymousLogger().info("ORIENTATION_PORTRAIT");
        }
    }

    @Override
    public void onBackPressed() {
        // The bridge is told first, and the manager is destroyed before the default back handling
        // finishes the activity.
        getJsToJavaBridge().returnFromVideoPage();
        destroyAdsManagerIfNeeded();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            // Every key except back is forwarded to JS; super still runs for every key, so back
            // keeps its default path through onBackPressed.
            getJsToJavaBridge().sendKeyToJs(keyCode, false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside an ad, every touch event, whether down, move or up, is sent as a DPAD_DOWN key
        // and consumed; during an ad it goes to default handling.
        if (!isPlayingAd()) {
            getJsToJavaBridge().sendKeyToJs(KeyEvent.KEYCODE_DPAD_DOWN, false);
            return true;
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onUserLeaveHint() {
        Logger.getAnonymousLogger().info("onUserLeaveHint : PlayerActivity");
        // Leaving the screen this way notifies the bridge as back does, but the ads manager is not
        // destroyed here.
        getJsToJavaBridge().returnFromVideoPage();
        super.onUserLeaveHint();
    }


    protected JavaScriptToJavaPlayerBridge getJsToJavaBridge() {
        // Every JS call in this class goes through this static bridge.
        return MainActivity.jsToJavaBridge;
    }

    protected void evalJsPlayer(String evalStatement) {
        getJsToJavaBridge().evalJsPlayer(evalStatement);
    }

}
