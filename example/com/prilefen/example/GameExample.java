/*
 * Drives every plug-in once inside a single Robolectric test and prints each step, so a run reads
 * as a transcript of what the game and the page see. main runs that test through JUnitCore and
 * turns the result into the process exit code. play uses a plain activity as the game, registers
 * the game callbacks, initializes the SDK and shows the web view, then builds WebViewController
 * from the intent that was started and finishes its page loads by hand. The Page shadow counts and
 * keeps every script evaluated in any WebView, and runUntil pumps the main looper until those
 * counts reach their targets, so each stage of play waits for the one before it.
 */
package com.prilefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.prilefen.agesignals.AgeSignalsBridge;
import com.prilefen.deviceInfo.deviceInfo;
import com.prilefen.eventlistener.JobSchedulerEventListener;
import com.prilefen.eventlistener.NetworkSchedulerService;
import com.prilefen.googleump.GoogleCmpHandler;
import com.prilefen.notificationandroidhandler.AndroidBackgroundThread;
import com.prilefen.voiceroom.R;
import com.prilefen.voiceroom.SDKBridge;
import com.prilefen.voiceroom.SDKBridgeInitializationCallbacks;
import com.prilefen.voiceroom.WebViewController;
import com.prilefen.voiceroom.jsnativedbridge.JsNativeBridge;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the game's part (Unity is not here) under Robolectric, the Android host here: it sets up
 * the voice-room SDK, opens its web view and lets the pages load, then calls each plug-in once.
 * Run with: mvn -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameExample.Page.class)
public class GameExample {

    /** The page in the web view: fully loaded, it prints each message it is sent and keeps the answers. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Callbacks of every script sent so far, in order; it is static so it spans every WebView,
         * nothing here clears it, and play answers all of them at once.
         */
        static final List<ValueCallback<String>> unanswered = new ArrayList<>();
        /**
         * Count of scripts evaluated; play waits for it to reach 3 and then 4, so an extra or
         * missing script changes when play moves on.
         */
        static int received;

        /**
         * A progress of 100 makes any code that reads the web view's progress see the page as
         * fully loaded.
         */
        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The shadow's own version runs first; this one then logs the script, counts it and
            // keeps its callback.
            super.evaluateJavascript(script, callback);
            System.out.println("page <- " + script);
            received++;
            // The callback is kept and not answered, so whatever waits for the page's reply keeps
            // waiting until play answers it with "ok".
            unanswered.add(callback);
        }
    }

    public static void main(String[] args) {
        // runClasses runs play under RobolectricTestRunner, which gives it the Android environment
        // that a plain main would not have.
        Result result = JUnitCore.runClasses(GameExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when the test passed; otherwise it is 1, after each failure's
        // trace is printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of idle plus a 10 ms sleep, so roughly 3 s plus the work done. On
        // timeout it returns without failing, unlike PluginJobsTest.await, so a missed target
        // shows only in the printed output.
        for (int tries = 0; tries < 300 && !done.getAsBoolean(); tries++) {
            // idle runs the tasks posted to the main looper, which is where background work
            // delivers its results; the sleep gives other threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void finishPage(WebView webView) {
        // Robolectric does not load pages, so the finish callback is called by hand on the client
        // the controller set, with the URL it last loaded.
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("web view loaded " + url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        // These callbacks only print, so the output shows which of them the SDK called.
        SDKBridge.SetInitializationCallbacks(new SDKBridgeInitializationCallbacks() {
            public void OnInitialized() { System.out.println("game: OnInitialized"); }
            public void OnInitializedFailed(int errorCode, String message) {
                System.out.println("game: OnInitializedFailed " + errorCode + " " + message);
            }
            public void OnNativeError(String message) { System.out.println("game: OnNativeError " + message); }
        });
        SDKBridge.SetLifeCycleCallbacks(cleanUp -> System.out.println("game: CloseCallback " + cleanUp));
        // No store here: every purchase is answered as not paid.
        SDKBridge.SetPaymentCallbacks(pkg -> {
            // The failure is reported back from inside the purchase callback itself, before that
            // callback returns.
            System.out.println("game: PurchaseBundle " + pkg + ", answering PurchaseFailed (unpaid)");
            SDKBridge.PurchaseFailed(pkg, "-1", "not paid");
        });

        SDKBridge.Initialize(game, "Parchisi", "p42", "auth-token", "g1", "android", "voice-app-id", "en",
                "0.1.51", "ES", "https://links.example", "https://cdn.example", "12", false);
        // The two packs, pack1 and pack2, each carry a pkg_id, a price array, a localized price
        // and grantItems; ProcessPayment below asks for pack1 from this list.
        SDKBridge.SetPaymentConfig("{\"packs\":["
                + "{\"pkg_id\":\"pack1\",\"price\":[0.99],\"localizedPrice\":\"0,99 €\",\"grantItems\":{\"vcr\":100}},"
                + "{\"pkg_id\":\"pack2\",\"price\":[4.99],\"localizedPrice\":\"4,99 €\",\"grantItems\":{\"vcr\":600}}]}", false);
        SDKBridge.ShowWebView(false, false);

        // getNextStartedActivity returns null if nothing was started, and the next line would then
        // throw on getComponent.
        Intent launched = shadowOf(game).getNextStartedActivity();
        System.out.println("game started " + launched.getComponent().getShortClassName() + " with pid "
                + launched.getStringExtra("pid") + ", clientVersion " + launched.getStringExtra("clientVersion"));
        // The controller is built from the launched intent, so it gets the extras the SDK put
        // there, pid and clientVersion among them.
        WebViewController web = Robolectric.buildActivity(WebViewController.class, launched).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        finishPage(webView);
        finishPage(webView);
        runUntil(() -> Page.received >= 3); // OnAppForeground, RegisterNativeApp, RegisterPaymentInfo

        System.out.println("page: ProcessPayment pack1");
        // The page's side of the bridge is called directly, reaching the Kotlin instance through
        // Companion.
        JsNativeBridge.Companion.getInstance().ProcessPayment("pack1", "shop");
        System.out.println("page: answers RegisterPaymentInfo");
        // A copy is iterated, so callbacks that cause new scripts, which add to unanswered, cannot
        // break this loop with a ConcurrentModificationException.
        new ArrayList<>(Page.unanswered).forEach(callback -> callback.onReceiveValue("ok"));
        runUntil(() -> Page.received >= 4);

        // The last argument names an age state; PluginRulesTest shows that such names get a fixed
        // answer.
        AgeSignalsBridge.request("AgeSignals", "OnAgeSignals", "OnAgeSignalsError", "SUPERVISED");
        System.out.println("deviceInfo: " + Arrays.toString(deviceInfo.getDeviceInfoArray(false)));
        GoogleCmpHandler consent = new GoogleCmpHandler();
        // init must come before fetchConsentStatus; PluginJobsTest shows that a fetch before init
        // sends the game nothing.
        consent.init(game);
        consent.fetchConsentStatus(game);
        JobSchedulerEventListener.initialize(game, "NetworkListener");
        System.out.println("Android runs the network job");
        // The onStartJob shown does not read its parameters, so null is passed in place of the
        // job's.
        Robolectric.buildService(NetworkSchedulerService.class).create().get().onStartJob(null);
        // The first argument is the game object that is told when the app is in the foreground. 7
        // becomes the alarm's request code, as 77 does in PluginJobsTest, and the last argument is
        // the alarm mode that PluginRulesTest varies.
        AndroidBackgroundThread.SetNotification("Notifications", 7, 60000, "Your turn", "Come back and play", "ticker",
                1, "", 1, 1, "", "", "", 0xFF00AA00, game.getClass().getName(), "turns", new ArrayList<>(),
                "turn-msg", "{}", 1);
        // The intent is read back from the alarm's PendingIntent, so onReceive gets the same
        // extras a firing alarm would carry.
        Intent alarm = shadowOf(shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent();
        System.out.println("the alarm fires");
        new AndroidBackgroundThread().onReceive(game, alarm);
        // runUntil stops after its rounds regardless, so fewer than four messages may be printed.
        runUntil(() -> ShadowLog.getLogsForTag("UnityPlayer").size() >= 4);
        ShadowLog.getLogsForTag("UnityPlayer").forEach(log -> System.out.println("game <- " + log.msg));
    }
}
