// Plain stand-in for the IMA SDK's AdErrorEvent, an ad service's: the stand-in's ad never fails.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }

    AdError getError();
}
