// Plain stand-in for ExoPlayer 2's TrackGroupArray, named by the listener only.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
