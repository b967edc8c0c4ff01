// Plain stand-in for ExoPlayer 2's PlayerView: a FrameLayout holding the ad view group; it draws no
// video and has no controller, so the controller settings are taken and ignored.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {

    public static final int SHOW_BUFFERING_NEVER = 0;

    private final FrameLayout adViewGroup;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adViewGroup = new FrameLayout(context);
        addView(adViewGroup, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Ignored here; ExoPlayer's PlayerView shows the player's video and controls.
     */
    public void setPlayer(SimpleExoPlayer player) {
    }

    public ViewGroup getAdViewGroup() {
        return adViewGroup;
    }

    public void setShowNextButton(boolean show) {
    }

    public void setShowPreviousButton(boolean show) {
    }

    public void setShowFastForwardButton(boolean show) {
    }

    public void setShowRewindButton(boolean show) {
    }

    public void setControllerAutoShow(boolean autoShow) {
    }

    public void setShowBuffering(int showBuffering) {
    }

    public void setControllerHideDuringAds(boolean hide) {
    }

    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void onPause() {
    }
}
