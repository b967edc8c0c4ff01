/*
 * Finishes PlayerActivity when ExoPlayer reaches the end of its media, and otherwise only logs
 * playback state changes, errors, track changes and position jumps. It holds the activity it was
 * created with and reads the player through that activity's field, so it follows the activity's
 * own release of the player.
 */
package com.dorbevia.kiddietv;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.logging.Logger;

public class PlayerEventListener implements Player.EventListener {

    /**
     * The listener reads the player through the activity's exoPlayer field, which can already be
     * null.
     */
    private PlayerActivity playerActivity;

    public PlayerEventListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            Logger.getAnonymousLogger().info("onPlaybackStateChanged : STATE_ENDED -> FINISH");
            // Skipped if the activity is already finishing, for example after the no-ad timeout,
            // so releasePlayer and finish are not called again.
            if (!playerActivity.isFinishing() && !playerActivity.isDestroyed()) {
                // try to release player in order to finish correctly the player activity
                playerActivity.releasePlayer();
                // releasePlayer runs before finish, so the player and view are detached before
                // onDestroy releases the player again.
                playerActivity.finish();
            }
        } else {
            Logger.getAnonymousLogger().info("onPlaybackStateChanged : " + playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException exoPlaybackException) {
        Logger.getAnonymousLogger().info("onPlayerError : " + exoPlaybackException.getMessage());
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Logger.getAnonymousLogger().info("onTracksChanged");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Logger.getAnonymousLogger().severe("onPositionDiscontinuity - reason : " + reason);
        // The player may already be released by a click or the end of content, so it is read
        // through the activity and null-checked.
        if (playerActivity.exoPlayer != null) {
            ExoPlaybackException playerError = playerActivity.exoPlayer.getPlayerError();
            if (playerError != null) {
                Logger.getAnonymousLogger().severe("onPositionDiscontinuity : PlaybackError reason : " + playerError.getMessage());
            }
        }
    }

}
