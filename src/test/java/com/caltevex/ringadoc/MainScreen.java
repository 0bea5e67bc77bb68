package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.await;

import android.content.Intent;
import android.webkit.WebView;

import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.AndroidBridge;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The main screen after a phone login through LoginActivity, with its page loaded. A test plays the
 * page: it calls the droid bridge as the page would and reads the javascript: calls sent back.
 */
public final class MainScreen {

    public final MainActivity activity;
    public final AndroidBridge droid;
    private final RecordingWebView web;

    private MainScreen(MainActivity activity) {
        this.activity = activity;
        this.web = Shadow.extract(MainActivity.webView);
        this.droid = (AndroidBridge) web.getJavascriptInterface("droid");
    }

    /** Logs the seeded provider in; a test class using it runs with the RecordingWebView shadow. */
    public static MainScreen open() {
        // what the device's media framework would report for the audio files
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = TestApi.nextStarted(LoginTest.typeLogin("5551234567", "2468"));
        MainScreen screen = new MainScreen(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        WebView webView = MainActivity.webView;
        screen.web.getWebViewClient().onPageFinished(webView, screen.web.getLastLoadedUrl());
        return screen;
    }

    /** Waits for the bridge's posted work and the requests it sends until a javascript: call holds the text. */
    public String awaitJs(String text) {
        String[] found = new String[1];
        await(() -> {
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
