// Plain stand-in for the IMA SDK's AdsLoader, an ad service's: it reads the ad tag address off the
// main thread (what it holds is not parsed) and, when it could be read, hands an AdsManager to its
// loaded listeners on the player's looper. When it can't be read, the error is logged and no
// AdsManager comes.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final ViewGroup adViewGroup;
    private final Looper looper;
    private final Consumer<Boolean> adPlayback;
    private final List<AdsLoadedListener> listeners = new ArrayList<>();
    private AdsManager adsManager;
    private boolean released;

    /** adPlayback is told true when the ad starts and false when it ends. */
    public AdsLoader(ViewGroup adViewGroup, Looper looper, Consumer<Boolean> adPlayback) {
        this.adViewGroup = adViewGroup;
        this.looper = looper;
        this.adPlayback = adPlayback;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        listeners.add(listener);
    }

    public void requestAds(String adTagUrl) {
        final Handler handler = new Handler(looper);
        new Thread(() -> {
            try (InputStream in = new URL(adTagUrl).openStream()) {
                in.readAllBytes();
            } catch (Exception e) {
                // IMA reports load failures to error listeners; this stub only logs.
                Logger.getAnonymousLogger().warning("Ad tag could not be read : " + e);
                return;
            }
            handler.post(this::onAdsLoaded);
        }).start();
    }

    private void onAdsLoaded() {
        if (released) {
            return;
        }
        adsManager = new AdsManager(adViewGroup, looper, adPlayback);
        final AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(adsManager);
        for (AdsLoadedListener listener : new ArrayList<>(listeners)) {
            listener.onAdsManagerLoaded(event);
        }
    }

    public void release() {
        released = true;
        if (adsManager != null) {
            adsManager.destroy();
        }
    }
}
