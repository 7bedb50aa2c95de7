/*
 * Stand-in for the consent service's SDK (not served here); there is no consent server. The
 * consent state is kept in this app's preferences: an update succeeds, and consent is required
 * (with a form available and privacy options required) only under the EEA debug geography, until
 * a form obtains it; reset forgets it all.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final String STATUS = "consentStatus";
    private static final String PRIVACY = "privacyOptionsRequired";
    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    /**
     * onSuccess runs before this call returns and onFailure is never called; the real SDK asks the
     * consent server and reports back later, possibly through onFailure.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        boolean eea = params.debugSettings != null
                && params.debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        int status = getConsentStatus();
        if (status != ConsentStatus.OBTAINED || !eea) {
            status = eea ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        }
        prefs.edit().putInt(STATUS, status).putBoolean(PRIVACY, eea).commit();
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return prefs.getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!prefs.contains(PRIVACY)) {
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        }
        return prefs.getBoolean(PRIVACY, false)
                ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /**
     * Here a form is available exactly when privacy options are required; the real SDK answers
     * from the server's configuration.
     */
    public boolean isConsentFormAvailable() {
        return getPrivacyOptionsRequirementStatus() == PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
    }

    public void reset() {
        prefs.edit().clear().commit();
    }

    void obtain() {
        prefs.edit().putInt(STATUS, ConsentStatus.OBTAINED).commit();
    }
}
