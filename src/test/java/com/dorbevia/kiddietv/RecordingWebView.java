package com.dorbevia.kiddietv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every script that the app evaluates in its WebView, where ShadowWebView keeps only the last.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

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
}
