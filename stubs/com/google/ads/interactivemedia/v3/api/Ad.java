// Plain stand-in for the IMA SDK's Ad, an ad service's: one linear, skippable ad of plain values.
package com.google.ads.interactivemedia.v3.api;

public class Ad {

    private final String title;
    private final String advertiserName;
    private final double duration;

    public Ad(String title, String advertiserName, double duration) {
        this.title = title;
        this.advertiserName = advertiserName;
        this.duration = duration;
    }

    /**
     * Fixed true here; IMA reports each ad's value.
     */
    public boolean isLinear() {
        return true;
    }

    public boolean isSkippable() {
        return true;
    }

    public double getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getDealId() {
        return null;
    }

    public String getCreativeAdId() {
        return null;
    }
}
