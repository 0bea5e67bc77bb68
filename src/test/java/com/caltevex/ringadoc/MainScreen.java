/*
 * A JUnit rule that extends TestApi.Running. before starts the API, fixes the media durations, and
 * then open signs in and builds MainActivity from the intent that LoginActivity started. open
 * drives the page itself: it fires onPageFinished and waits until the first list count reaches the
 * page. Tests then call droid's methods as page script would, and read the javascript: URLs the
 * activity sent back through the RecordingWebView shadow with awaitJs or loaded.
 */
package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.await;

import android.content.Intent;
import android.webkit.WebView;

import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.AndroidBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A rule: the API replacement, then the main screen after a phone login through LoginActivity, with
 * its page loaded and its first list counted. A test plays the page: it calls the droid bridge as
 * the page would and reads the javascript: calls sent back. The test class runs with the
 * RecordingWebView shadow.
 */
public final class MainScreen extends TestApi.Running {

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public AndroidBridge droid;
    private RecordingWebView web;

    @Override
    protected void before() throws IOException {
        super.before();
        // what the device's media framework would report for the audio files
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        open();
    }

    /** Signs in and opens a main screen, as a new login does. */
    public void open() {
        Intent intent = TestApi.nextStarted(LoginTest.typeLogin("5551234567", "2468"));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // A static field on MainActivity, read after setup has created it.
        WebView webView = MainActivity.webView;
        web = Shadow.extract(webView);
        droid = (AndroidBridge) web.getJavascriptInterface("droid");
        // onPageFinished is called by hand with the last loaded URL, which starts the activity's
        // work after a page load; the first list count sent back shows that work has run.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        awaitJs("update_list_count_callback(");
    }

    /** Waits for the bridge's posted work and the requests it sends until a javascript: call holds the text. */
    public String awaitJs(String text) {
        // A one-slot array lets the lambda hand back the matching URL.
        String[] found = new String[1];
        await(() -> {
            // Copied before scanning, so URLs added during the scan do not break the iteration.
            for (String url : new ArrayList<>(web.loaded)) {
                if (url.contains(text)) {
                    found[0] = url;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public List<String> loaded() {
        return web.loaded;
    }
}
