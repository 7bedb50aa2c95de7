package com.prilefen.voiceroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class VoiceRoomJobsTest {
    private final List<String> game = new ArrayList<>();
    private Activity gameActivity;
    private ActivityController<WebViewController> web;

    @Before
    public void setUp() {
        PageWebViewShadow.clear();
        gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKBridge.SetInitializationCallbacks(new SDKBridgeInitializationCallbacks() {
            public void OnInitialized() { game.add("OnInitialized"); }
            public void OnInitializedFailed(int errorCode, String message) { game.add("OnInitializedFailed"); }
            public void OnNativeError(String message) { game.add("OnNativeError " + message); }
        });
        SDKBridge.Initialize(gameActivity, "Parchisi", "p42", "auth", "g1", "android", "voice-app",
                "en", "1.2.3", "ES", "https://links.example", "https://cdn.example", "12", false);
    }

    @After
    public void tearDown() {
        if (web != null) {
            web.pause().stop().destroy();
        }
    }

    private WebViewController openWebView() {
        SDKBridge.ShowWebView(false, false);
        Intent launched = shadowOf(gameActivity).getNextStartedActivity();
        web = Robolectric.buildActivity(WebViewController.class, launched).setup();
        return web.get();
    }

    @Test
    public void showWebViewOpensTheWebViewWithItsLayout() {
        assertEquals("OnInitialized", game.get(0));
        WebViewController controller = openWebView();
        WebView webView = controller.findViewById(R.id.webView);
        assertNotNull(webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("static-loader"));
    }
}
