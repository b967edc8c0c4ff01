// Plain stand-in for ExoPlayer 2's playback error: the stand-in player never fails, so none is made.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
}
