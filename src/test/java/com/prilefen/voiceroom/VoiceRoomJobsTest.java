/*
 * Drives the voice room SDK end to end on Robolectric. Each test initializes SDKBridge from a
 * plain game activity, starts WebViewController from the intent that ShowWebView records, and
 * plays the page by finishing its loads by hand and reading the scripts PageWebViewShadow
 * captured. Calls from the page side go through JsNativeBridge's singleton. The page's answers are
 * given by invoking the captured ValueCallbacks. What reaches the game is logged as strings in
 * game, and what reaches the voice engine is read from RtcEngine.engine. Since SDKBridge and the
 * shadow's script lists outlive a single test, setUp clears the scripts and initializes again, and
 * tearDown destroys the web view activity.
 */
package com.prilefen.voiceroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.prilefen.voiceroom.jsnativedbridge.JsNativeBridge;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;

/**
 * Installs PageWebViewShadow for every WebView here, which is how awaitMessage and the stored
 * callbacks see the page's traffic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class VoiceRoomJobsTest {
    /**
     * Calls the SDK makes into the game, in order. The callbacks set in setUp append to it, so its
     * first entry is the outcome of Initialize.
     */
    private final List<String> game = new ArrayList<>();
    private Activity gameActivity;
    /**
     * Set by openWebView so that tearDown can destroy the web view activity; it stays null in
     * tests that never open it.
     */
    private ActivityController<WebViewController> web;

    @Before
    public void setUp() {
        // The shadow's lists are static, so scripts from an earlier test are dropped first; clear
        // also idles the main looper, so late posts from that test land before the wipe.
        PageWebViewShadow.clear();
        gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before Initialize so that its outcome is logged; OnInitialized is expected as
        // game's first entry.
        SDKBridge.SetInitializationCallbacks(new SDKBridgeInitializationCallbacks() {
            public void OnInitialized() { game.add("OnInitialized"); }
            public void OnInitializedFailed(int errorCode, String message) { game.add("OnInitializedFailed"); }
            public void OnNativeError(String message) { game.add("OnNativeError " + message); }
        });
        SDKBridge.Initialize(gameActivity, "Parchisi", "p42", "auth", "g1", "android", "voice-app",
                "en", "1.2.3", "ES", "https://links.example", "https://cdn.example", "12", false);
        // The two packs in PACKS reach the page later, in RegisterPaymentInfo.
        SDKBridge.SetPaymentConfig(PACKS, false);
    }

    @After
    public void tearDown() {
        if (web != null) {
            // Walking through pause, stop and destroy runs the activity's lifecycle handlers, so
            // this test's web view activity is not left live for the next one.
            web.pause().stop().destroy();
        }
    }

    private WebViewController openWebView() {
        // ShowWebView only asks the game activity to start WebViewController. Robolectric records
        // that intent instead of launching it, so the activity is built here from the recorded
        // intent, extras included.
        SDKBridge.ShowWebView(false, false);
        Intent launched = shadowOf(gameActivity).getNextStartedActivity();
        web = Robolectric.buildActivity(WebViewController.class, launched).setup();
        return web.get();
    }

    /** Lets the page that the web view last loaded finish; returns its URL. */
    private String finishPage() {
        // Robolectric loads nothing, so the load the bridge asked for is completed by calling the
        // WebViewClient's onPageFinished with the last loaded URL.
        WebView webView = web.get().findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return url;
    }

    /** Opens the web view and lets the loader page, then the real page, finish loading. */
    private String loadPage() {
        openWebView();
        // The first load is the loader page; finishing it makes the bridge load the real page,
        // whose URL the second finishPage returns.
        assertTrue(finishPage().contains("static-loader"));
        return finishPage();
    }

    private void setGameCallbacks() {
        SDKBridge.SetLifeCycleCallbacks(cleanUp -> game.add("CloseCallback " + cleanUp));
        SDKBridge.SetPaymentCallbacks(pkg -> game.add("PurchaseBundle " + pkg));
    }

    /**
     * Two packs with prices and granted vcr amounts, passed through SetPaymentConfig in setUp; the
     * purchase tests send pack1.
     */
    private static final String PACKS = "{\"packs\":[{\"pkg_id\":\"pack1\",\"price\":[0.99],\"localizedPrice\":\"0,99 €\","
            + "\"grantItems\":{\"vcr\":100}},{\"pkg_id\":\"pack2\",\"price\":[4.99],\"localizedPrice\":\"4,99 €\",\"grantItems\":{\"vcr\":600}}]}";

    @Test
    public void initializeThenShowWebViewRegistersTheGameAndItsPacksWithThePage() {
        assertEquals("OnInitialized", game.get(0));
        SDKBridge.ShowWebView(false, false);
        Intent launched = shadowOf(gameActivity).getNextStartedActivity();
        // The launch intent carries the player and game settings as extras, and gameData is JSON
        // holding voiceAppId.
        assertEquals(WebViewController.class.getName(), launched.getComponent().getClassName());
        assertEquals("p42", launched.getStringExtra("pid"));
        assertEquals("1.2.3", launched.getStringExtra("clientVersion"));
        assertTrue(launched.getStringExtra("gameData").contains("\"voiceAppId\":\"voice-app\""));
        web = Robolectric.buildActivity(WebViewController.class, launched).setup();
        assertNotNull(web.get().findViewById(R.id.webView));
        assertTrue(finishPage().contains("static-loader"));
        assertEquals("https://cdn.example/build/V12/index.html", finishPage());
        String app = PageWebViewShadow.message("RegisterNativeApp");
        // The registration JSON travels as a quoted string inside the script, so each inner quote
        // appears there as backslash-quote, hence these patterns.
        assertTrue(app, app.contains("\\\"gameName\\\":\\\"Parchisi\\\"") && app.contains("\\\"pid\\\":\\\"p42\\\""));
        String payment = PageWebViewShadow.message("RegisterPaymentInfo");
        assertTrue(payment, payment.contains("pack1") && payment.contains("pack2"));
        // The engine is configured with the voiceAppId from Initialize.
        assertEquals("voice-app", RtcEngine.engine.config.mAppId);
    }

    @Test
    public void setWebUrlLoadsThatUrlInsteadOfCloudFront() {
        SDKBridge.SetWebUrl("https://dev.example/room.html");
        try {
            assertEquals("https://dev.example/room.html", loadPage());
        } finally {
            // Undone in finally, even when the assertion fails, because SDKBridge state outlives
            // this test.
            SDKBridge.SetWebUrl("");
        }
    }

    @Test
    public void deepLinkReachesThePageOnceLoadedOrAtOnce() {
        // Sent before any web view exists, so the link has to be held until the real page loads.
        SDKBridge.OpenDeepLink("https://links.example/club/1");
        openWebView();
        finishPage();
        // The first finish was the loader's. Settle and clear drop what it produced, so only the
        // real page's messages, sent on the second finish, are searched.
        PageWebViewShadow.settle();
        PageWebViewShadow.clear();
        finishPage();
        assertTrue(PageWebViewShadow.message("OpenDeepLink").contains("club/1"));
        SDKBridge.OpenDeepLink("https://links.example/club/2");
        // With the page loaded, a second link goes out without a reload; count 1 skips the earlier
        // club/1 script.
        int atOnce = PageWebViewShadow.awaitMessage("OpenDeepLink", 1);
        assertTrue(PageWebViewShadow.scripts.get(atOnce).contains("club/2"));

        // The page has answered it, so a later load does not open it again.
        PageWebViewShadow.callbacks.get(atOnce).onReceiveValue("null");
        web.pause().stop().destroy();
        PageWebViewShadow.clear();
        loadPage();
        // RegisterPaymentInfo comes after the load, and settle then runs anything still posted, so
        // a resent deep link would be in scripts by the check below.
        PageWebViewShadow.awaitMessage("RegisterPaymentInfo");
        PageWebViewShadow.settle();
        assertTrue(PageWebViewShadow.scripts.stream().noneMatch(script -> script.contains("OpenDeepLink")));
    }

    @Test
    public void setLanguageChangesTheLangThePageGets() {
        // Stored in SDKBridge before the web view opens, and it ends up in the lang field of
        // RegisterNativeApp.
        SDKBridge.SetLanguage("fr");
        loadPage();
        assertTrue(PageWebViewShadow.message("RegisterNativeApp").contains("\\\"lang\\\":\\\"fr\\\""));
    }

    @Test
    public void purchaseGoesToTheGameAndItsResultsWaitForThePageAnswer() {
        setGameCallbacks();
        loadPage();
        // The index is kept so that the page's answer to RegisterPaymentInfo can be given later by
        // hand.
        int paymentInfo = PageWebViewShadow.awaitMessage("RegisterPaymentInfo");
        JsNativeBridge.Companion.getInstance().ProcessPayment("pack1", "s1");
        // Paying first closes the voice room for the game with false, then asks it to buy pack1;
        // OnInitialized comes from setUp.
        assertEquals(List.of("OnInitialized", "CloseCallback false", "PurchaseBundle pack1"), game);
        assertEquals(gameActivity.getClass().getName(), shadowOf(gameActivity).getNextStartedActivity().getComponent().getClassName());

        // Both results restart WebViewController. No Purchase script reaches the page until the
        // page has answered RegisterPaymentInfo.
        SDKBridge.PurchaseSuccessful("pack1");
        SDKBridge.PurchaseFailed("pack1", "7", "declined");
        assertEquals(WebViewController.class.getName(), shadowOf(gameActivity).getNextStartedActivity().getComponent().getClassName());
        PageWebViewShadow.settle();
        assertTrue(PageWebViewShadow.scripts.stream().noneMatch(s -> s.contains("Purchase")));
        PageWebViewShadow.callbacks.get(paymentInfo).onReceiveValue("ok");
        // The pack id arrives as a JSON string, followed by s1, the state passed with
        // ProcessPayment.
        assertTrue(PageWebViewShadow.message("PurchaseSuccessful").endsWith("\"\\\"pack1\\\"\",\"s1\")"));
        assertTrue(PageWebViewShadow.message("PurchaseFailed").contains("declined"));
    }

    @Test
    public void goBackToGameResetsTheEngineAndBringsTheGameToTheFront() throws Exception {
        setGameCallbacks();
        loadPage();
        JsNativeBridge.Companion.getInstance().GoBackToGame();
        // GoBackToGame closes with true, unlike the false of a payment.
        assertEquals("CloseCallback true", game.get(game.size() - 1));
        Intent back = shadowOf(gameActivity).getNextStartedActivity();
        assertEquals(gameActivity.getClass().getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // RtcEngine.engine may still be set when GoBackToGame returns, so this polls up to 100
        // times, 10 ms apart, before asserting.
        for (int tries = 0; tries < 100 && RtcEngine.engine != null; tries++) {
            Thread.sleep(10);
        }
        assertNull(RtcEngine.engine);
        // Until the web view is shown again, voice calls reach no engine.
        assertThrows(NullPointerException.class, () -> JsNativeBridge.Companion.getInstance().Mute(7));
    }

    @Test
    public void aRefusedServiceReachesTheGameAsANativeError() {
        loadPage();
        ActivityManager activityManager = (ActivityManager) web.get().getSystemService(Context.ACTIVITY_SERVICE);
        // With Robolectric's ActivityManager reporting a background restriction, StartService
        // refuses, and the game's OnNativeError gets this exact text.
        shadowOf(activityManager).setBackgroundRestricted(true);
        JsNativeBridge.Companion.getInstance().StartService();
        assertEquals("OnNativeError voicerooms start service background restriction is on for this user", game.get(game.size() - 1));
    }

    @Test
    public void voiceChatCallsReachTheEngineAndSpeakingStatesReachThePage() {
        loadPage();
        JsNativeBridge bridge = JsNativeBridge.Companion.getInstance();
        // The channel name, uid and token reach the engine; st is page state, which is not checked
        // here.
        bridge.JoinChannel(7, "room", "token", "st");
        RtcEngine engine = RtcEngine.engine;
        assertEquals("room", engine.channel);
        assertEquals(7, engine.uid);
        assertEquals("token", engine.token);
        // Muting the player's own uid, 7, mutes local audio; any other uid is muted as a remote
        // stream.
        bridge.Mute(7);
        bridge.Mute(9);
        assertTrue(engine.localAudioMuted && engine.mutedRemoteUids.contains(9));
        bridge.Unmute(9);
        bridge.ChangeClientRole(1);
        bridge.MuteAllRemoteStream(true);
        // Role 1 becomes CLIENT_ROLE_BROADCASTER, and after muting all remote streams the per-uid
        // set is empty while the engine-wide flag is set.
        assertTrue(engine.mutedRemoteUids.isEmpty() && engine.allRemoteAudioMuted);
        assertEquals(io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole);

        // Drops earlier scripts so that message finds the UpdateAudioState caused by this volume
        // report.
        PageWebViewShadow.clear();
        IRtcEngineEventHandler.AudioVolumeInfo speaker = new IRtcEngineEventHandler.AudioVolumeInfo();
        speaker.uid = 3;
        speaker.volume = 200;
        // Calls the handler the engine was configured with. Volume 200 lies in the top of the four
        // steps above 10 (see VoiceRoomRulesTest), so speakingState is 4.
        engine.config.mEventHandler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] {speaker}, 200);
        assertTrue(PageWebViewShadow.message("UpdateAudioState").contains("{\\\"vid\\\":3,\\\"speakingState\\\":4}"));
        bridge.LeaveChannel();
        assertNull(engine.channel);
    }

    /** The state argument, the last of the page's message script. */
    private static String stateOf(String message) {
        // Example: for a script ending in ,"s1") the last comma-quote stands just before s1.
        // Adding 2 skips it, and length - 2 cuts the closing quote and parenthesis, giving s1.
        return message.substring(message.lastIndexOf(",\"") + 2, message.length() - 2);
    }

    @Test
    public void pageStateIsKeptWithheldWhilePayingAndClearedByTheResult() {
        setGameCallbacks();
        loadPage();
        ValueCallback<String> paymentInfo = PageWebViewShadow.callbacks.get(PageWebViewShadow.awaitMessage("RegisterPaymentInfo"));
        JsNativeBridge bridge = JsNativeBridge.Companion.getInstance();
        bridge.JoinChannel(7, "room", "token", "st");
        PageWebViewShadow.clear();
        bridge.OnAppForeground();
        // JoinChannel's state st is what the page gets back on foreground.
        assertEquals("st", stateOf(PageWebViewShadow.message("OnAppForeground")));

        bridge.ProcessPayment("pack1", "s1");
        bridge.OnAppBackground();
        // While a payment is in progress the state is withheld, so OnAppBackground carries an
        // empty state.
        assertEquals("", stateOf(PageWebViewShadow.message("OnAppBackground")));
        SDKBridge.PurchaseSuccessful("pack1");
        paymentInfo.onReceiveValue("ok");
        // The success waits for the payment info answer and then carries s1, the state given to
        // ProcessPayment.
        assertEquals("s1", stateOf(PageWebViewShadow.message("PurchaseSuccessful")));
        bridge.OnAppForeground();
        // After the result the stored state is gone, so the second OnAppForeground since the clear
        // (count 1) carries none.
        assertEquals("", stateOf(PageWebViewShadow.scripts.get(PageWebViewShadow.awaitMessage("OnAppForeground", 1))));
    }

    @Test
    public void olderPagesGetWhetherAPlayerSpeaks() {
        // Only the final flag differs from setUp. With it true, this page counts as older, so
        // UpdateAudioState uses isSpeaking instead of speakingState.
        SDKBridge.Initialize(gameActivity, "Parchisi", "p42", "auth", "g1", "android", "voice-app",
                "en", "1.2.3", "ES", "https://links.example", "https://cdn.example", "12", true);
        loadPage();
        JsNativeBridge.Companion.getInstance().JoinChannel(7, "room", "token", "");
        PageWebViewShadow.clear();
        JsNativeBridge.Companion.getInstance().Mute(7);
        assertTrue(PageWebViewShadow.message("UpdateAudioState").contains("{\\\"vid\\\":7,\\\"isSpeaking\\\":false}"));
    }

    @Test
    public void micPermissionIsAskedAndItsGrantOrDenialAnswered() {
        loadPage();
        JsNativeBridge bridge = JsNativeBridge.Companion.getInstance();
        // Robolectric grants nothing by default, so no permission is held at first.
        assertFalse(bridge.HasGivenVoicePermission());
        bridge.RequestVoicePermission("m1");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(web.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no system dialog, so the result is delivered by calling
        // onRequestPermissionsResult directly; a grant sends AudioPermissionGranted with the
        // request id m1.
        web.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(PageWebViewShadow.message("AudioPermissionGranted").contains("m1"));

        web.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial shows an alert whose positive button leads to the app's details settings.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageWebViewShadow.settle();
        Intent settings = shadowOf(web.get()).getNextStartedActivity();
        // Permission requests also appear among the started activities with
        // ACTION_REQUEST_PERMISSIONS, so they are skipped to reach the settings intent.
        while (settings.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
            settings = shadowOf(web.get()).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + web.get().getPackageName(), settings.getDataString());

        // HasGivenVoicePermission reads the granted state afresh, so granting through the
        // application's shadow turns it true.
        shadowOf(web.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(bridge.HasGivenVoicePermission());
    }

    @Test
    public void shareInviteStartsAChooserForTheLink() {
        loadPage();
        JsNativeBridge.Companion.getInstance().ShareInvite("https://links.example/invite");
        Intent chooser = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's EXTRA_INTENT is a plain-text ACTION_SEND that holds the link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://links.example/invite", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startServiceRunsTheAudioServiceInTheForegroundAndStopServiceStopsIt() {
        // Android starts the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        loadPage();
        shadowOf(web.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JsNativeBridge bridge = JsNativeBridge.Companion.getInstance();
        bridge.JoinChannel(7, "room", "token", "st");
        bridge.StartService();
        Intent start = shadowOf(web.get().getApplication()).getNextStartedService();
        // If no service was started, the failure message shows the game log, where a native error
        // from StartService would appear.
        assertNotNull(game.toString(), start);
        assertEquals("START", start.getAction());
        // Robolectric does not run started services, so the service is built from the recorded
        // START intent and given one start command, with start id 1.
        ServiceController<VoiceroomService> service = Robolectric.buildService(VoiceroomService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification is titled with the game name from Initialize.
        assertEquals("Parchisi", notification.extras.getString(Notification.EXTRA_TITLE));

        bridge.StopService();
        Intent stop = shadowOf(web.get().getApplication()).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        // The STOP intent makes the service stop itself, yet the channel is still joined; only
        // onTaskRemoved leaves it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        RtcEngine engine = RtcEngine.engine;
        assertEquals("room", engine.channel);
        service.get().onTaskRemoved(null);
        assertNull(engine.channel);
        service.destroy();
    }

    @Test
    public void appStateAndKeyboardReachThePage() {
        loadPage();
        web.pause();
        // Pausing and resuming the web view activity report background, then foreground, to the
        // page.
        PageWebViewShadow.awaitMessage("OnAppBackground");
        web.resume();
        PageWebViewShadow.awaitMessage("OnAppForeground");
        WebView webView = web.get().findViewById(R.id.webView);
        View root = webView.getRootView();
        // Robolectric shows no keyboard, so the layout change is made by hand: the root is laid
        // out three times taller and the global-layout listeners are dispatched, after which the
        // page hears isOpen true.
        root.layout(0, 0, root.getWidth(), root.getHeight() * 3);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(PageWebViewShadow.message("KeyboardStateChange").contains("isOpen\\\":true"));
    }

}
