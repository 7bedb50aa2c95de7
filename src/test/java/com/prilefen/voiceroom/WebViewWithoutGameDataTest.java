package com.prilefen.voiceroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Its own sandbox (the SDK's singletons live for a whole sandbox), so Initialize never ran. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prilefen.voiceroom.WebViewWithoutGameDataTest")
public class WebViewWithoutGameDataTest {
    @Test
    public void webViewWithoutGameDataClosesAndTellsTheGame() {
        List<String> errors = new ArrayList<>();
        SDKBridge.SetInitializationCallbacks(new SDKBridgeInitializationCallbacks() {
            public void OnInitialized() {}
            public void OnInitializedFailed(int errorCode, String message) {}
            public void OnNativeError(String message) { errors.add(message); }
        });
        WebViewController controller = Robolectric.buildActivity(WebViewController.class).setup().get();
        assertTrue(controller.isFinishing());
        assertEquals(List.of("empty gameData"), errors);
    }
}
