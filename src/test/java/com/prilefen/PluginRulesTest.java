/*
 * Pins down how the plug-ins choose between cases. It checks age state names, connection type by
 * network type and permission, consent grant from the stored additional-consent string, and alarm
 * kind by exact-alarm permission and alarm mode. It reuses await and unityMessages from
 * PluginJobsTest. answer returns the whole first message for a game object, so each case uses its
 * own object name to keep the answers apart.
 */
package com.prilefen;

import static com.prilefen.PluginJobsTest.await;
import static com.prilefen.PluginJobsTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.prilefen.agesignals.AgeSignalsBridge;
import com.prilefen.deviceInfo.deviceInfo;
import com.prilefen.googleump.GoogleCmpHandler;
import com.prilefen.notificationandroidhandler.AndroidBackgroundThread;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PluginRulesTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * The whole message, object and method included, is returned, so callers can tell an OnOk from
     * an OnErr.
     */
    private static String answer(String gameObject) {
        String prefix = gameObject + ".";
        await(() -> unityMessages().stream().anyMatch(m -> m.startsWith(prefix)));
        return unityMessages().stream().filter(m -> m.startsWith(prefix)).findFirst().get();
    }

    @Test
    public void ageSignalOverridesGiveTheirStateAndAnythingElseAsksThePlayApi() throws Exception {
        // The keys show that names match regardless of case and surrounding spaces. Map.of gives
        // no fixed order, but each case has its own game object, so order does not matter.
        Map<String, Integer> statuses = Map.of("VERIFIED", 0, " supervised ", 1, "SUPERVISED_APPROVAL_PENDING", 2,
                "SUPERVISED_APPROVAL_DENIED", 3, "Unknown", 4);
        for (Map.Entry<String, Integer> state : statuses.entrySet()) {
            String gameObject = "Age" + state.getValue();
            AgeSignalsBridge.request(gameObject, "OnOk", "OnErr", state.getKey());
            String message = answer(gameObject);
            // The prefix and the final ")" are stripped; an OnErr answer would leave text that is
            // not JSON, and the parse would fail.
            JSONObject result = new JSONObject(message.substring((gameObject + ".OnOk(").length(), message.length() - 1));
            assertEquals(state.getKey(), (int) state.getValue(), result.getInt("userStatus"));
            // Only a denied approval carries its date: 2025-02-01 UTC.
            assertEquals(state.getValue() == 3 ? 1738368000000L : 0L, result.getLong("mostRecentApprovalDate"));
        }
        // null, the text NULL and ADULT are not fixed states, so each one goes to the live API and
        // must end in OnErr.
        String[] live = {null, "NULL", "ADULT"};
        for (int i = 0; i < live.length; i++) {
            AgeSignalsBridge.request("Live" + i, "OnOk", "OnErr", live[i]);
            assertTrue(answer("Live" + i).startsWith("Live" + i + ".OnErr("));
        }
    }

    @Test
    public void connectionTypeNamesTheDataNetworkOnlyWithPhoneStatePermission() {
        // A null context gives lower-case "unknown", which differs from the "Unknown" returned
        // without permission.
        assertEquals("unknown", deviceInfo.getConnectionType(null));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("Unknown", deviceInfo.getConnectionType(activity));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With permission LTE maps to 4G, EDGE to 2G and HSPA to 3G, while NR is not mapped and
        // gives Unknown.
        assertEquals("4G", deviceInfo.getConnectionType(activity));
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", deviceInfo.getConnectionType(activity));
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals("3G", deviceInfo.getConnectionType(activity));
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("Unknown", deviceInfo.getConnectionType(activity));
    }

    @Test
    public void consentIsGrantedWhenTheAdditionalConsentNamesGoogle() throws Exception {
        GoogleCmpHandler handler = new GoogleCmpHandler();
        handler.init(activity);
        // The first string must yield grant status 1 and the second 2.
        String[] addtlConsent = {"2~2878.89~dv.", "2~89~dv."};
        for (int i = 0; i < addtlConsent.length; i++) {
            // commit writes the value before returning, so the fetch that follows reads it.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_AddtlConsent", addtlConsent[i]).commit();
            handler.fetchConsentStatus(activity);
            // Message i is read with no await, so each fetch must send its one answer before it
            // returns.
            String message = unityMessages().get(i);
            JSONObject status = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
            assertEquals(i + 1, status.getInt("consentGrantStatus"));
        }
    }

    /**
     * Every call uses id 1. getNextScheduledAlarm removes the alarm it returns, so each call
     * inspects the alarm just set.
     */
    private static ShadowAlarmManager.ScheduledAlarm scheduleWith(int alarmMode) {
        AndroidBackgroundThread.SetNotification("N", 1, 1000, "t", "m", "", 0, "", 0, 0, "", "", "", 0, "", null,
                new ArrayList<>(), "msg", "", alarmMode);
        return shadowOf(UnityPlayer.currentActivity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    @Test
    public void exactAlarmsWhenAllowedElseTheAlarmModeChoosesTheKind() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // When exact alarms are allowed, an alarm-clock alarm is set even with mode 3.
        assertTrue(scheduleWith(3).getAlarmClockInfo() != null);

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ShadowAlarmManager.ScheduledAlarm plain = scheduleWith(1);
        assertNull(plain.getAlarmClockInfo());
        // Without exact-alarm permission, mode 1 gives a plain RTC_WAKEUP alarm that may not fire
        // while idle, and mode 2 allows it while idle.
        assertEquals(AlarmManager.RTC_WAKEUP, plain.getType());
        assertFalse(plain.isAllowWhileIdle());
        assertTrue(scheduleWith(2).isAllowWhileIdle());
        // Mode 3 without exact permission gets a window of 1800000 ms, that is 30 minutes.
        assertEquals(1800000L, scheduleWith(3).getWindowLengthMs());
    }
}
