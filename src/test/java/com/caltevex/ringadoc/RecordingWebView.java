/*
 * Keeps every URL passed to loadUrl, in call order, in a public list. It still passes each call to
 * the standard shadow first, so getLastLoadedUrl keeps working beside the full history.
 */
package com.caltevex.ringadoc;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last URL: this one keeps all, so a test sees every javascript: call. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded.add(url);
    }
}
