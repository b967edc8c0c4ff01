// Plain stand-in for the IMA SDK's AdEvent, an ad service's: an event of the stand-in's ad.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, AD_PROGRESS, COMPLETED, CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED, SKIPPED, CLICKED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType type;
    private final Ad ad;

    public AdEvent(AdEventType type, Ad ad) {
        this.type = type;
        this.ad = ad;
    }

    public AdEventType getType() {
        return type;
    }

    public Ad getAd() {
        return ad;
    }
}
