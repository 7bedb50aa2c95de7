/*
 * Exercises each plug-in under Robolectric and checks what reaches the game. setUp gives every
 * test a freshly resumed activity as UnityPlayer.currentActivity. unityMessages reads the game's
 * messages back from the UnityPlayer log tag, and await pumps the main looper until a condition
 * holds, failing with those messages otherwise. awaitMessage builds on both and returns only the
 * argument of the first matching message. PluginRulesTest reuses the static helpers.
 */
package com.prilefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.prilefen.agesignals.AgeSignalsBridge;
import com.prilefen.deviceInfo.deviceInfo;
import com.prilefen.eventlistener.EventListener;
import com.prilefen.eventlistener.JobSchedulerEventListener;
import com.prilefen.eventlistener.NetworkSchedulerService;
import com.prilefen.googleump.GoogleCmpHandler;
import com.prilefen.notificationandroidhandler.AndroidBackgroundThread;
import com.prilefen.notificationandroidhandler.NotificationAction;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Each test builds its own resumed activity and installs it, so tests that set
        // currentActivity to null do not affect the others.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /** What the game has been sent through UnityPlayer.UnitySendMessage, as "object.method(message)". */
    public static List<String> unityMessages() {
        // Each UnityPlayer log entry's text is one message, in the order it was sent.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until condition holds (background work posts its results there). */
    public static void await(BooleanSupplier condition) {
        // Up to 500 rounds of idle plus a 10 ms sleep, roughly 5 s; unlike runUntil in
        // GameExample, a timeout fails the test.
        for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure text lists every message the game got, so a timeout shows what did arrive.
        assertTrue("timed out; the game got " + unityMessages(), condition.getAsBoolean());
    }

    private static String awaitMessage(String prefix) {
        await(() -> unityMessages().stream().anyMatch(m -> m.startsWith(prefix)));
        String message = unityMessages().stream().filter(m -> m.startsWith(prefix)).findFirst().get();
        // For the prefix AgeGate.OnOk and the message AgeGate.OnOk({...}), the substring skips the
        // prefix plus the "(" and drops the final ")", leaving {...}. Only the first match is
        // used, so an earlier message with the same prefix wins.
        return message.substring(prefix.length() + 1, message.length() - 1);
    }

    @Test
    public void ageSignalsOverrideLiveApiAndNoActivity() throws Exception {
        // The lower-case name still selects the fixed supervised answer, whose range and install
        // id are fixed values.
        AgeSignalsBridge.request("AgeGate", "OnOk", "OnErr", "supervised");
        JSONObject result = new JSONObject(awaitMessage("AgeGate.OnOk"));
        assertEquals(1, result.getInt("userStatus"));
        assertEquals(13, result.getInt("ageLower"));
        assertEquals(17, result.getInt("ageUpper"));
        assertEquals("fake_install_id", result.getString("installId"));

        // An empty state goes to the live API, whose answer here is an error; parseInt throws
        // unless that error is an integer.
        AgeSignalsBridge.request("LiveGate", "OnOk", "OnErr", "");
        Integer.parseInt(awaitMessage("LiveGate.OnErr"));

        // With no current activity the error -100 is checked without await, so it must already be
        // sent when request returns.
        UnityPlayer.currentActivity = null;
        AgeSignalsBridge.request("NoActivity", "OnOk", "OnErr", "VERIFIED");
        assertTrue(unityMessages().contains("NoActivity.OnErr(-100)"));
    }

    @Test
    public void deviceInfoGivesSevenFieldsAndThePhoneNumberWhenAllowed() {
        // With false, index 5 stays empty; the other indexes hold the values asserted below.
        String[] info = deviceInfo.getDeviceInfoArray(false);
        assertEquals(7, info.length);
        assertEquals("54808", info[0]);
        assertEquals("US-en_US", info[1]);
        assertEquals("en", info[2]);
        assertEquals(android.os.Build.VERSION.RELEASE, info[3]);
        assertEquals(android.os.Build.MODEL, info[4]);
        assertEquals("", info[5]);
        assertEquals("Unknown", info[6]);

        // With the permission granted and a line number set, passing true puts the number at index
        // 5.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setLine1Number("+34600000000");
        assertEquals("+34600000000", deviceInfo.getDeviceInfoArray(true)[5]);
        // From Android 11, READ_PHONE_STATE alone no longer gives the number.
        telephony.setReadPhoneStatePermission(false);
        // The denied read gives an empty string, not an exception.
        assertEquals("", deviceInfo.getDeviceInfoArray(true)[5]);
    }

    @Test
    public void connectivityBroadcastThenAnAvailableNetworkTellsTheGame() throws Exception {
        EventListener.initialize("Net");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A broadcast without the no-connectivity extra must register no network callback.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle delivers the broadcast, which is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        activity.sendBroadcast(connected);
        // The same connected broadcast is sent twice, yet exactly one callback must be registered,
        // so repeats do not stack.
        activity.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Robolectric never reports a network on its own, so the test calls onAvailable itself.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        assertTrue(unityMessages().contains("Net.EventListenerCallback(1)"));
    }

    @Test
    public void networkJobIsScheduledAndTellsTheGameWhenItRuns() throws Exception {
        JobSchedulerEventListener.initialize(activity, "NetJob");
        // The job is expected under id 0; if it is absent, getPendingJob returns null and the next
        // line throws.
        JobInfo job = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(NetworkSchedulerService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // Robolectric does not run scheduled jobs, so the service is built and started by hand.
        Robolectric.buildService(NetworkSchedulerService.class).create().get().onStartJob(null);
        assertTrue(unityMessages().contains("NetJob.EventListenerCallback(1)"));
    }

    @Test
    public void consentIsFetchedShownAndReset() throws Exception {
        GoogleCmpHandler handler = new GoogleCmpHandler();
        handler.fetchConsentStatus(activity);
        // Fetching before init must send the game nothing.
        assertTrue(unityMessages().isEmpty());

        handler.init(activity);
        handler.setDebugDevices("hash");
        handler.fetchConsentStatus(activity);
        // Before any form is shown, status code 2 travels with the name REQUIRED and ads are not
        // allowed.
        JSONObject status = new JSONObject(awaitMessage("ConsentManagementController.OnConsentStatusFetchedCallback"));
        assertEquals(0, status.getInt("consentGrantStatus"));
        assertTrue(status.getBoolean("privacyOptionRequired"));
        assertFalse(status.getBoolean("canRequestAds"));
        assertEquals(2, status.getInt("consentStatusCode"));
        assertEquals("REQUIRED", status.getString("privacyConsentCode"));

        handler.showConsentForm(activity);
        JSONObject shown = new JSONObject(awaitMessage("ConsentManagementController.OnConsentFormShowSuccess"));
        // After the form is shown the code becomes 3 and ads are allowed.
        assertEquals(3, shown.getInt("consentStatusCode"));
        assertTrue(shown.getBoolean("canRequestAds"));
        handler.showPrivacyConsentForm(activity);
        awaitMessage("ConsentManagementController.OnPrivacyConsentFormShowSuccess");

        handler.resetConsent();
        // Clearing the log is needed because awaitMessage takes the first match, which would
        // otherwise be the earlier fetch's answer.
        ShadowLog.clear();
        handler.fetchConsentStatus(activity);
        assertEquals(2, new JSONObject(awaitMessage("ConsentManagementController.OnConsentStatusFetchedCallback")).getInt("consentStatusCode"));
    }

    /**
     * An 8 by 8 PNG made with desktop ImageIO serves as the downloadable large icon.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * One button, play, is sent; the argument order matches the SetNotification call in
     * GameExample.
     */
    private static void setNotification(int id, String iconUrl) {
        ArrayList<NotificationAction> actions = new ArrayList<>();
        actions.add(new NotificationAction("play", "Play", "ic_play"));
        AndroidBackgroundThread.SetNotification("NotifHandler", id, 60000, "Your turn", "Come back and play", "ticker",
                1, "", 1, 1, "", iconUrl, "", 0xFF00AA00, activity().getClass().getName(), "turns", actions,
                "turn-msg", "{\"game\":1}", 1);
    }

    /**
     * The helper reads UnityPlayer.currentActivity because the static setNotification cannot reach
     * the activity field.
     */
    private static Activity activity() {
        return UnityPlayer.currentActivity;
    }

    @Test
    public void localNotificationAlarmFiresToTheGameOrToTheTray() throws Exception {
        AndroidBackgroundThread.CreateChannel("turns", "Turns", "", true, true, "", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Turns", notifications.getNotificationChannel("turns").getName().toString());

        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] icon = png();
        server.createContext("/icon.png", exchange -> {
            // The content length is the PNG's size, so the client reads exactly those bytes.
            exchange.sendResponseHeaders(200, icon.length);
            exchange.getResponseBody().write(icon);
            exchange.close();
        });
        server.start();
        try {
            setNotification(77, "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png");
            AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            // The alarm's request code equals the notification id, 77.
            assertEquals(77, shadowOf(alarm.operation).getRequestCode());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("turn-msg", fired.getStringExtra("notifMsg"));

            // With the process list untouched the app counts as in the foreground, so the message
            // goes to the game instead of the tray.
            new AndroidBackgroundThread().onReceive(activity, fired);
            assertEquals("turn-msg", awaitMessage("NotifHandler.OnFGMsgReceive"));

            // With the only process marked cached, nothing is in the foreground, so the next
            // firing must post a notification.
            ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                    activity.getPackageName(), android.os.Process.myPid(), null);
            background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
            new AndroidBackgroundThread().onReceive(activity, fired);
            // The wait covers the icon download off the main thread and the post that follows on
            // the looper.
            await(() -> shadowOf(notifications).size() == 1);
            Notification posted = shadowOf(notifications).getNotification(77);
            assertEquals("Your turn", posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Come back and play", posted.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("turns", posted.getChannelId());
            assertEquals("Play", posted.actions[0].title.toString());
            assertNotNull(posted.getLargeIcon());
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void repeatingNotificationIsScheduledAndCancelledAndShownOnesCleared() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, given as the repeat interval.
        assertTrue(AndroidBackgroundThread.SetRepeatingNotification(5, 1000, "Daily", "Spin", "ticker", 86400000L,
                0, "", 0, 0, "", "", "", 0, "", null, new ArrayList<>(), "daily", ""));
        assertEquals(86400000L, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
        // peek leaves the alarm in the shadow's list, so the empty list checked after the cancel
        // proves that CancelPendingNotification removed it.
        new AndroidBackgroundThread().onReceive(activity, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(5) != null);
        AndroidBackgroundThread.CancelPendingNotification(5);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // A notification posted directly, not through the plug-in, must be cleared as well.
        notifications.notify(3, new Notification.Builder(activity, "default").setSmallIcon(android.R.drawable.sym_def_app_icon).build());
        AndroidBackgroundThread.ClearShowingNotifications();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void updatesAreStoredInMyPrefs() {
        Application app = activity.getApplication();
        AndroidBackgroundThread.UpdatePid(app, "p1");
        AndroidBackgroundThread.UpdateOs(app, "android");
        AndroidBackgroundThread.UpdateCountry(app, "ES");
        AndroidBackgroundThread.UpdateCity(app, "Madrid");
        AndroidBackgroundThread.UpdateIsp(app, "isp");
        AndroidBackgroundThread.UpdateClientVersion(app, "1.2.3");
        AndroidBackgroundThread.UpdateSessionId(app, "s9");
        AndroidBackgroundThread.SetStatsURL(app, "https://stats.example");
        // Every update must land in the private MyPrefs file under the keys checked below.
        SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals("p1", prefs.getString("pid", null));
        assertEquals("android", prefs.getString("os", null));
        assertEquals("ES", prefs.getString("country", null));
        assertEquals("Madrid", prefs.getString("city", null));
        assertEquals("isp", prefs.getString("isp", null));
        assertEquals("1.2.3", prefs.getString("clientVersion", null));
        assertEquals("s9", prefs.getString("sessionId", null));
        assertEquals("https://stats.example", prefs.getString("STATS_SERVER_ADDRESS", null));
    }
}
