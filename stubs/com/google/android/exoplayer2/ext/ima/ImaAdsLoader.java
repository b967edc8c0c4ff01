// Plain stand-in for ExoPlayer 2's IMA extension loader: it hands the ad tag address, the ad view
// group and the player to the IMA stand-in's AdsLoader, which reads the tag and plays the ad.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class ImaAdsLoader {

    private final Uri adTagUri;
    private SimpleExoPlayer player;
    private AdsLoader adsLoader;

    public ImaAdsLoader(Context context, Uri adTagUri) {
        this.adTagUri = adTagUri;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void requestAds(ViewGroup adViewGroup) {
        adsLoader = new AdsLoader(adViewGroup, player.getApplicationLooper(), player::setPlayingAd);
        adsLoader.requestAds(adTagUri.toString());
    }

    public AdsLoader getAdsLoader() {
        return adsLoader;
    }

    public void release() {
        if (adsLoader != null) {
            adsLoader.release();
        }
    }
}
