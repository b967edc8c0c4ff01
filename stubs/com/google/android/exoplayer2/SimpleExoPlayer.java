// Plain stand-in for ExoPlayer 2's SimpleExoPlayer, a player: it keeps its state, volume and listeners,
// and decodes, fetches and draws nothing. The content waits for the ads loader's ad to end; then, when
// play has been asked for, it ends at once and the listeners are told STATE_ENDED.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    private final Handler handler = new Handler(looper);
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playingAd;
    private boolean adsDone;
    private float volume = 1f;

    public static class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public Looper getApplicationLooper() {
        return looper;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void prepare() {
        if (mediaSource != null) {
            setPlaybackState(STATE_READY);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        playContentIfDue();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void stop() {
        playWhenReady = false;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Stored unclamped; ExoPlayer clamps the volume to between 0 and 1.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isPlayingAd() {
        return playingAd;
    }

    /**
     * Always null here, unlike ExoPlayer, which gives the error that stopped playback.
     */
    public ExoPlaybackException getPlayerError() {
        return null;
    }

    /** Told by the ads loader stand-in when its ad starts and ends. */
    public void setPlayingAd(boolean playingAd) {
        this.playingAd = playingAd;
        adsDone |= !playingAd;
        playContentIfDue();
    }

    private void playContentIfDue() {
        if (adsDone && !playingAd && playWhenReady && playbackState == STATE_READY) {
            handler.post(() -> setPlaybackState(STATE_ENDED));
        }
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlaybackStateChanged(playbackState);
            }
        }
    }
}
