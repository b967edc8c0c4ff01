package com.dorbevia.kiddietv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Keeps every script that the app evaluates in its WebView, where ShadowWebView keeps only the last.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * The list is locked on each add; iteration needs the manual lock taken in count().
     */
    static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    static long count(String script) {
        synchronized (scripts) {
            return scripts.stream().filter(script::equals).count();
        }
    }

    /** Runs the main looper until the app's background work has brought the condition about, for 3 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of a 10 ms sleep give the 3 s limit, plus the time the idles take.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never came.
        assertTrue(condition.getAsBoolean());
    }
}
