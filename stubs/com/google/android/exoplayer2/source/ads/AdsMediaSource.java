// Plain stand-in for ExoPlayer 2's AdsMediaSource: the content wrapped with the ads loader's ads.
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class AdsMediaSource implements MediaSource {

    public final MediaSource contentMediaSource;

    public AdsMediaSource(MediaSource contentMediaSource, DefaultDataSourceFactory adMediaSourceFactory,
                          ImaAdsLoader adsLoader, PlayerView adViewProvider) {
        // Keeps only the content; the other arguments are ignored.
        this.contentMediaSource = contentMediaSource;
    }
}
