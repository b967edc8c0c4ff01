// Plain stand-in for ExoPlayer 2's TrackSelectionArray, named by the listener only.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
