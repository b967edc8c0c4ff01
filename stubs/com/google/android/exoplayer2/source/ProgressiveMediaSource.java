// Plain stand-in for ExoPlayer 2's ProgressiveMediaSource: holds its media item and fetches nothing.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * Unlike in ExoPlayer, Factory ignores its data source factory and nothing loads.
 */
public class ProgressiveMediaSource implements MediaSource {

    public final MediaItem mediaItem;

    private ProgressiveMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public static class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem);
        }
    }
}
