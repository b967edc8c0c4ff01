/*
 * Drives ad requests end to end under Robolectric. Each test asks MainActivity's JavaScript bridge
 * for an ad, builds the PlayerActivity from the intent that request started, and lets AdsLoader
 * and AdsManager load and play their 3 s ad on the main looper. What the app told the page is read
 * from RecordingWebView's static script list. RecordingMainActivity records finish requests and
 * key presses, and a player's result reaches the main activity only when keyDownsAfterResult
 * delivers it.
 */
package com.dorbevia.kiddietv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AdRequestTest {

    /**
     * Prefix of the page calls that report ad events; the assertions append a method name and its
     * arguments to it.
     */
    private static final String PLAYER = "AbstractPlayer.playerIdToImpl[153].";

    private RecordingMainActivity main;
    private IntentForResult started;
    private ActivityController<PlayerActivity> playerController;
    private String adTagUrl;

    @Before
    public void setUp() throws Exception {
        // Both the script list and PlayerActivity.sharedPlayerState are static, so they are reset
        // before each test; otherwise counts and player state would carry over from the previous
        // test.
        RecordingWebView.scripts.clear();
        PlayerActivity.sharedPlayerState = null;
        main = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        // AdsLoader only reads the ad tag address and never parses it, so any readable file URI
        // brings an ad.
        final File adTag = File.createTempFile("vast", ".xml");
        adTag.deleteOnExit();
        Files.writeString(adTag.toPath(), "<VAST version=\"3.0\"/>");
        adTagUrl = adTag.toURI().toString();
    }

    /**
     * Records the request codes that it is asked to finish, which Robolectric does not, and its key presses:
     * -1 for one pressed off the main thread, where a real view tree throws.
     */
    public static class RecordingMainActivity extends MainActivity {
        /**
         * Request codes passed to finishActivity, in order; the override never calls the
         * superclass, so recording is its only effect.
         */
        final List<Integer> finished = new ArrayList<>();
        /**
         * Synchronized because a key press may be dispatched from a thread other than the main
         * one.
         */
        final List<Integer> keyDowns = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void finishActivity(int requestCode) {
            finished.add(requestCode);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                keyDowns.add(Looper.myLooper() == Looper.getMainLooper() ? event.getKeyCode() : -1);
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Idles 3 s of looper time, the full AD_DURATION_MILLIS, so the ad completes and the player
     * finishes. It then hands the player's result to the main activity, because the two activities
     * were built separately. Finally it waits 500 ms of real time for the app's key presses and
     * idles again to run what they posted.
     */
    private List<Integer> keyDownsAfterResult(PlayerActivity player) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return main.keyDowns;
    }

    /**
     * The assertion ties the intent's requestCode extra to the startActivityForResult code, which
     * the stopAd test later expects finishActivity to receive.
     */
    private PlayerActivity requestAd(String vastUrl, boolean playMuted, int timeoutMillis) {
        main.getJsToJavaBridge().requestAd(vastUrl, playMuted, timeoutMillis);
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(started.requestCode, started.intent.getIntExtra("requestCode", -1));
        // Robolectric does not launch the started activity, so the player is built from the
        // recorded intent.
        playerController = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
        return playerController.get();
    }

    private PlayerActivity playAd(boolean playMuted) throws InterruptedException {
        final PlayerActivity player = requestAd(adTagUrl, playMuted, 5000);
        RecordingWebView.idleUntil(() -> player.exoPlayer != null && player.exoPlayer.isPlayingAd());
        return player;
    }

    private ViewGroup adViewGroup(PlayerActivity player) {
        return ((PlayerView) player.findViewById(R.id.player_view)).getAdViewGroup();
    }

    @Test
    public void adPlaysThenTheResultFadesControlsAndPressesKeysOnTheVideoPage() throws Exception {
        // Entering the video page is the only setup difference from the next test, where no keys
        // are pressed and fadeControls is never sent.
        main.getJsToJavaBridge().onEnterVideoPlayerPage();
        main.getJsToJavaBridge().enableShowControlsOnVideoStart();
        main.getJsToJavaBridge().setupDummyKeyPresses(KeyEvent.KEYCODE_DPAD_DOWN, 2, 10, 50);

        final PlayerActivity player = playAd(true);
        // playMuted true gives volume 0; the next test passes false and gets 1.
        assertEquals(0f, player.exoPlayer.getVolume(), 0f);
        assertEquals(1, RecordingWebView.count("PageController.instance.getVideoPlayerPage().fadeOutControls();"));
        assertEquals(1, RecordingWebView.count(PLAYER + "onAdLoaded(3,true,true,"
                + "\"{'advName':'Stand-in advertiser','title':'Stand-in ad','dealId':null,'creativeAdId':null}\");"));
        assertEquals(1, RecordingWebView.count(PLAYER + "onAdStart();"));
        assertTrue(PlayerActivity.isPlayingAd());

        final List<Integer> keyDowns = keyDownsAfterResult(player);
        // STARTED, then every fourth of the 11 progress events of the 3 s ad.
        assertEquals(4, RecordingWebView.count(PLAYER + "onAdProgress();"));
        assertEquals(1, RecordingWebView.count("PageController.instance.getVideoPlayerPage().fadeControls();"));
        // Two DPAD_DOWN codes and no -1 show that both presses came on the main thread.
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN), keyDowns);
    }

    @Test
    public void resultOutsideTheVideoPageLeavesThePageAlone() throws Exception {
        main.getJsToJavaBridge().enableShowControlsOnVideoStart();
        main.getJsToJavaBridge().setupDummyKeyPresses(KeyEvent.KEYCODE_DPAD_DOWN, 2, 10, 50);
        final PlayerActivity player = playAd(false);
        assertEquals(1f, player.exoPlayer.getVolume(), 0f);

        assertTrue(keyDownsAfterResult(player).isEmpty());
        assertEquals(0, RecordingWebView.count("PageController.instance.getVideoPlayerPage().fadeControls();"));
    }

    @Test
    public void leavingTheScreenDuringAnAdPausesItAndReturningPlaysItToTheEnd() throws Exception {
        final PlayerActivity player = playAd(false);
        // Stopping the screen leaves the ad paused. After start and resume, 3 s of looper time let
        // it run to the end, and the player then finishes with its ExoPlayer released.
        playerController.pause().stop();
        assertFalse(player.exoPlayer.getPlayWhenReady());

        playerController.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isFinishing());
        assertNull(player.exoPlayer);
    }

    @Test
    public void skipEndsTheAdAndThePlayer() throws Exception {
        final PlayerActivity player = playAd(false);
        // The test relies on the skip button that AdsManager adds being the group's first child.
        // Its click sends SKIPPED and ends the ad, and idling runs what the player posted in
        // response.
        adViewGroup(player).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, RecordingWebView.count(PLAYER + "onAdSkipped();"));
        assertFalse(player.exoPlayer != null && player.exoPlayer.isPlayingAd());
        assertTrue(player.isFinishing());
    }

    @Test
    public void clickOnTheAdStopsThePlayer() throws Exception {
        final PlayerActivity player = playAd(false);
        // A click on the group itself sends CLICKED; the checks follow without idling, so the
        // player must react at once.
        adViewGroup(player).performClick();

        assertEquals(1, RecordingWebView.count(PLAYER + "onAdClicked();"));
        assertNull(player.exoPlayer);
        assertEquals(View.GONE, player.findViewById(R.id.player_view).getVisibility());
    }

    @Test
    public void stopAdEndsThePlayerOfTheCurrentRequestOnlyWhileAnAdPlays() throws Exception {
        // With no request made, stopAd finishes nothing; with an ad playing, it finishes only that
        // player's request code, once.
        main.getJsToJavaBridge().stopAd();
        assertTrue(main.finished.isEmpty());

        playAd(false);
        main.getJsToJavaBridge().stopAd();
        assertEquals(List.of(started.requestCode), main.finished);
    }

    @Test
    public void unreadableAdTagEndsThePlayerAfterTheRequestedTimeout() throws Exception {
        final long startMillis = System.currentTimeMillis();
        // This file can't be read, so AdsLoader logs the error and never delivers an AdsManager;
        // only the 300 ms timeout can end the player.
        final PlayerActivity player = requestAd("file:///nonexistent/vast.xml", false, 300);
        RecordingWebView.idleUntil(player::isFinishing);
        final long waited = System.currentTimeMillis() - startMillis;

        // idleUntil gives up after about 3 s, so the upper bound fails a player that never timed
        // out, and the lower bound fails one that ended early.
        assertTrue("waited " + waited, waited >= 300 && waited < 3000);
        assertEquals(2, shadowOf(player).getResultCode());
        assertEquals("timeout", shadowOf(player).getResultIntent().getStringExtra("reason"));
    }

    @Test
    public void keysAndTouchesOutsideAnAdGoToThePage() throws Exception {
        // A 5000 ms timeout keeps the player open, with no ad, while the inputs are sent.
        final PlayerActivity player = requestAd("file:///nonexistent/vast.xml", false, 5000);
        final int[] keys = {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT, KeyEvent.KEYCODE_SOFT_LEFT, KeyEvent.KEYCODE_CHANNEL_UP,
                KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_A};
        for (int key : keys) {
            player.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        main.getJsToJavaBridge().sendKeyToJs(KeyEvent.KEYCODE_ENTER, true);
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        // The whole list is compared in order, so any other script recorded since the clear in
        // setUp fails the test.
        assertEquals(List.of("KeyPressHandler.enter();", "KeyPressHandler.contextMenu();", "KeyPressHandler.playPause();",
                "KeyPressHandler.right();", "KeyPressHandler.left();", "KeyPressHandler.up();", "KeyPressHandler.down();",
                "KeyPressHandler.rewind();", "KeyPressHandler.search();", "KeyPressHandler.contextMenu();",
                "KeyPressHandler.down();"), RecordingWebView.scripts);
    }
}
