package com.prilefen.voiceroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Its own sandbox (the SDK's singletons live for a whole sandbox), so the game never set the SDK up. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.prilefen.voiceroom.WebViewWithoutGameDataTest", "com.prilefen.voiceroom.WebViewController"},
        shadows = WebViewWithoutGameDataTest.DiagnosticShadow.class)
public class WebViewWithoutGameDataTest {
    /** Keeps the diagnostic that the web view posts, in place of the network. */
    @Implements(value = WebViewController.class, isInAndroidSdk = false)
    public static class DiagnosticShadow extends ShadowActivity {
        static String posted;

        @Implementation
        protected void postToServer(String urlString, String postData) {
            posted = postData;
        }
    }

    @Test
    public void webViewStartedByAndroidBeforeTheSdkIsSetUpClosesAtOnce() throws Exception {
        WebViewController controller = Robolectric.buildActivity(WebViewController.class).setup().get();
        assertTrue(controller.isFinishing());
        JSONObject diagnostic = new JSONObject(DiagnosticShadow.posted);
        assertEquals("none_intent", diagnostic.getString("pid"));
        assertTrue(diagnostic.getString("data").startsWith("gameData: none  extraData: "));
    }
}
