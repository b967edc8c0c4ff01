// Plain stand-in for the IMA SDK's AdsManager, an ad service's: after init() and start() it plays one
// linear, skippable ad of plain values and tells its listeners, on the player's looper: LOADED,
// CONTENT_PAUSE_REQUESTED, STARTED, AD_PROGRESS while it plays, COMPLETED, CONTENT_RESUME_REQUESTED
// and ALL_ADS_COMPLETED. A skip control in the ad view group sends SKIPPED and ends the ad; a touch on
// the rest of the ad view sends CLICKED. After destroy() the ad ends and nothing more is sent.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AdsManager {

    public static final long AD_DURATION_MILLIS = 3000;
    public static final long AD_PROGRESS_INTERVAL_MILLIS = 250;

    private final ViewGroup adViewGroup;
    private final Handler handler;
    private final Consumer<Boolean> adPlayback;
    private final List<AdEvent.AdEventListener> listeners = new ArrayList<>();
    private final Ad ad = new Ad("Stand-in ad", "Stand-in advertiser", AD_DURATION_MILLIS / 1000.0);
    private Button skipButton;
    private boolean initialized;
    private boolean playing;
    private boolean destroyed;
    private long playedMillis;

    AdsManager(ViewGroup adViewGroup, Looper looper, Consumer<Boolean> adPlayback) {
        this.adViewGroup = adViewGroup;
        this.handler = new Handler(looper);
        this.adPlayback = adPlayback;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        listeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The listener is dropped, unlike IMA, which reports ad errors to it.
     */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        // The stand-in's ad never fails.
    }

    public void init() {
        initialized = true;
    }

    public void start() {
        if (!initialized) {
            throw new IllegalStateException("init() must come before start()");
        }
        handler.post(this::startAd);
    }

    private void startAd() {
        send(AdEventType.LOADED);
        send(AdEventType.CONTENT_PAUSE_REQUESTED);
        if (destroyed) {
            return;
        }
        playing = true;
        adPlayback.accept(true);
        skipButton = new Button(adViewGroup.getContext());
        skipButton.setText("Skip ad");
        skipButton.setOnClickListener(v -> {
            send(AdEventType.SKIPPED);
            endAd();
        });
        adViewGroup.addView(skipButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        adViewGroup.setOnClickListener(v -> send(AdEventType.CLICKED));
        send(AdEventType.STARTED);
        // Progress comes from this timer alone, not from playback: AD_PROGRESS at 250 to 2750 ms,
        // 11 in all, then COMPLETED at 3000.
        handler.postDelayed(this::progress, AD_PROGRESS_INTERVAL_MILLIS);
    }

    private void progress() {
        playedMillis += AD_PROGRESS_INTERVAL_MILLIS;
        if (playedMillis < AD_DURATION_MILLIS) {
            send(AdEventType.AD_PROGRESS);
            handler.postDelayed(this::progress, AD_PROGRESS_INTERVAL_MILLIS);
        } else {
            send(AdEventType.COMPLETED);
            endAd();
        }
    }

    private void endAd() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacksAndMessages(null);
        adViewGroup.removeView(skipButton);
        adViewGroup.setOnClickListener(null);
        adViewGroup.setClickable(false);
        adPlayback.accept(false);
        send(AdEventType.CONTENT_RESUME_REQUESTED);
        send(AdEventType.ALL_ADS_COMPLETED);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        endAd();
    }

    private void send(AdEventType type) {
        if (destroyed) {
            return;
        }
        final AdEvent event = new AdEvent(type, ad);
        for (AdEvent.AdEventListener listener : new ArrayList<>(listeners)) {
            listener.onAdEvent(event);
        }
    }
}
