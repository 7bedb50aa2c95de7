/*
 * Bridges a Unity caller to the Play Age Signals API and reports the outcome back through
 * UnitySendMessage. request checks for a current Activity, then runs the check on the main looper
 * with a manager from createManager. createManager returns a FakeAgeSignalsManager loaded with a
 * canned result when buildFakeResult recognises the override string, and the live manager
 * otherwise. Success is sent as a JSON string to the success method. Failures go through sendError
 * to the error method as a decimal error code.
 */
package com.prilefen.agesignals;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class AgeSignalsBridge {

    private static final String LOG_TAG = "AgeSignalsBridge";
    /**
     * Bound to the main looper, so every posted check starts on the UI thread whatever thread
     * Unity calls request from.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private AgeSignalsBridge() { }

    /**
     * @param verificationState Optional debug override: NULL, UNKNOWN, VERIFIED, SUPERVISED,
     *                          SUPERVISED_APPROVAL_PENDING, SUPERVISED_APPROVAL_DENIED.
     *                          Empty string = live Play API (default).
     */
    public static void request(String gameObject, String successMethod, String errorMethod, String verificationState) {
        final String go = gameObject;
        final String okMethod = successMethod;
        final String badMethod = errorMethod;
        // Read once, before posting, so the lambda and both listeners use the same Activity even
        // if Unity's current Activity changes later.
        final Activity activity = UnityPlayer.currentActivity;

        if (activity == null) {
            Log.w(LOG_TAG, "AgeSignals request: no current Activity");
            // With no Activity there is nothing to scope listeners to, so the caller gets the
            // INTERNAL_ERROR code as text at once, provided sendError accepts the target names.
            sendError(go, badMethod, String.valueOf(AgeSignalsErrorCode.INTERNAL_ERROR));
            return;
        }

        Log.d(LOG_TAG, "AgeSignals request started for gameObject=" + go);
        MAIN_HANDLER.post(() -> {
            Context context = activity.getApplicationContext();
            AgeSignalsRequest request = AgeSignalsRequest.builder().build();
            // A blank, null, "NULL" or unrecognised override gives the live Play manager; only the
            // five named states give a fake.
            AgeSignalsManager ageSignalsManager = createManager(context, verificationState);

            Log.d(LOG_TAG, "AgeSignals manager created, invoking checkAgeSignals");
            ageSignalsManager.checkAgeSignals(request)
                    .addOnSuccessListener(activity, result -> {
                        try {
                            Log.d(LOG_TAG, "AgeSignals success userStatus=" + result.userStatus()
                                    + " ageLower=" + result.ageLower()
                                    + " ageUpper=" + result.ageUpper()
                                    + " installId=" + result.installId());
                            JSONObject payload = new JSONObject();
                            payload.put("ageLower", result.ageLower());
                            payload.put("ageUpper", result.ageUpper());
                            payload.put("userStatus", result.userStatus());
                            payload.put("installId", result.installId());
                            // A missing approval date is sent as 0 rather than omitted, so the
                            // receiver always finds this key; otherwise the value is epoch
                            // milliseconds.
                            payload.put(
                                    "mostRecentApprovalDate",
                                    result.mostRecentApprovalDate() == null
                                            ? 0L
                                            : result.mostRecentApprovalDate().getTime());
                            UnityPlayer.UnitySendMessage(go, okMethod, payload.toString());
                        } catch (Exception e) {
                            sendError(go, badMethod, String.valueOf(AgeSignalsErrorCode.INTERNAL_ERROR));
                        }
                    })
                    .addOnFailureListener(activity, e -> {
                        // Defaults to INTERNAL_ERROR for failures that carry no Age Signals code;
                        // an AgeSignalsException supplies its own.
                        int code = AgeSignalsErrorCode.INTERNAL_ERROR;
                        if (e instanceof AgeSignalsException) {
                            code = ((AgeSignalsException) e).getErrorCode();
                        }
                        Log.w(LOG_TAG, "AgeSignals failure code=" + code, e);
                        sendError(go, badMethod, String.valueOf(code));
                    });
        });
    }

    private static AgeSignalsManager createManager(Context context, String verificationState) {
        // A null result means "no override", which is why the NULL case and unknown strings both
        // lead to the live factory.
        AgeSignalsResult fakeResult = buildFakeResult(verificationState);
        if (fakeResult != null) {
            FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
            fake.setNextAgeSignalsResult(fakeResult);
            Log.d(LOG_TAG, "AgeSignals using FakeAgeSignalsManager for override state="
                    + verificationState);
            return fake;
        }
        return AgeSignalsManagerFactory.create(context);
    }

    private static AgeSignalsResult buildFakeResult(String verificationState) {
        if (verificationState == null) {
            return null;
        }
        // Trimming and upper-casing with Locale.US make the match tolerant, e.g. " supervised "
        // becomes "SUPERVISED" and selects the 13–17 fake.
        String normalized = verificationState.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        switch (normalized.toUpperCase(Locale.US)) {
            case "VERIFIED":
                return AgeSignalsResult.builder()
                        .setUserStatus(AgeSignalsVerificationStatus.VERIFIED)
                        .build();
            // The three supervised states share an age band of 13 to 17 and a fixed install id;
            // only the denied state also carries an approval date.
            case "SUPERVISED":
                return AgeSignalsResult.builder()
                        .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setInstallId("fake_install_id")
                        .build();
            case "SUPERVISED_APPROVAL_PENDING":
                return AgeSignalsResult.builder()
                        .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setInstallId("fake_install_id")
                        .build();
            case "SUPERVISED_APPROVAL_DENIED":
                return AgeSignalsResult.builder()
                        .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setInstallId("fake_install_id")
                        .setMostRecentApprovalDate(sampleMostRecentApprovalDate())
                        .build();
            case "UNKNOWN":
                return AgeSignalsResult.builder()
                        .setUserStatus(AgeSignalsVerificationStatus.UNKNOWN)
                        .build();
            case "NULL":
                // Although listed as an override, "NULL" returns null here, so the live API is
                // used.
                return null;
            default:
                // Unrecognised values are only logged and fall back to the live API, so a typo
                // does not stop the check.
                Log.w(LOG_TAG, "AgeSignals override ignored (unrecognized verificationState="
                        + verificationState + ")");
                return null;
        }
    }

    private static Date sampleMostRecentApprovalDate() {
        // Fixed UTC fields with milliseconds cleared give the same instant on every device and
        // time zone, so the fake payload is reproducible. Calendar months are zero-based, so field
        // value 1 is February.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(2025, 1, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static void sendError(String gameObject, String errorMethod, String reason) {
        // With no target object or method there is nowhere to send, so the error is dropped
        // silently.
        if (gameObject == null || gameObject.isEmpty() || errorMethod == null || errorMethod.isEmpty()) {
            return;
        }
        UnityPlayer.UnitySendMessage(gameObject, errorMethod, reason == null ? "" : reason);
    }
}
