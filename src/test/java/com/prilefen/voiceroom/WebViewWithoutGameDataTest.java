package com.prilefen.voiceroom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Its own sandbox (the SDK's singletons live for a whole sandbox), so the game never set the SDK up. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prilefen.voiceroom.WebViewWithoutGameDataTest")
public class WebViewWithoutGameDataTest {
    @Test
    public void webViewStartedByAndroidBeforeTheSdkIsSetUpClosesAtOnce() {
        WebViewController controller = Robolectric.buildActivity(WebViewController.class).setup().get();
        assertTrue(controller.isFinishing());
    }
}
