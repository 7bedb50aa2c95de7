/*
 * Wraps the Google User Messaging Platform consent flow for a Unity game and reports each result
 * back to a Unity object as a JSON message. init must run first: it builds the debug settings and
 * request parameters and gets the ConsentInformation that later calls use, and setDebugDevices
 * rebuilds the settings and parameters. fetchConsentStatus asks the platform for an update and,
 * only on success, sets consentInfoGathered, which the form methods and status helpers check
 * before doing anything. Each reply is built either from the current consent state or from a
 * FormError.
 */
package com.prilefen.googleump;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCmpHandler {

    private String TAG                        = "ConsentManagementController_AndroidPlugin";
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage here, so it has to match
     * the object's name in the scene.
     */
    private String UnityCallbackHandler       = "ConsentManagementController";
    /**
     * Set to true only in the fetchConsentStatus success callback. Until then isConsentGranted
     * returns 0, isPrivacyOptionsRequired returns false and both show methods return without doing
     * anything.
     */
    private boolean consentInfoGathered       = false;
    private boolean initDone                  = false;

    private ConsentInformation consentInformation;
    private ConsentRequestParameters consentRequestParameters;
    private ConsentDebugSettings debugSettings;
    /**
     * The builder is kept after init so that setDebugDevices can add to it and build new settings
     * later.
     */
    private ConsentDebugSettings.Builder debugSettingsBuilder;

    public void init(Activity unityActivity)
    {
        Log.d(TAG,  "init::called") ;
        debugSettingsBuilder = new ConsentDebugSettings.Builder(unityActivity);
        debugSettings = debugSettingsBuilder.build();
        consentRequestParameters = buildConsentRequestParameters();
        consentInformation = UserMessagingPlatform.getConsentInformation(unityActivity);
        initDone = true;
    }

    /**
     * init must have run first, because the builder is created there. Each call adds one hashed
     * device id and forces the EEA debug geography. The rebuilt parameters only affect
     * fetchConsentStatus calls made afterwards.
     */
    public void setDebugDevices(String devices)
    {
        Log.d(TAG,  String.format("setDebugDevices::%s", devices)) ;
        debugSettingsBuilder.addTestDeviceHashedId(devices);
        debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
        debugSettings = debugSettingsBuilder.build();
        consentRequestParameters = buildConsentRequestParameters();
    }

    private ConsentRequestParameters buildConsentRequestParameters()
    {
        // Combines the current debugSettings with a not-under-age tag. It is called again after
        // any change to debugSettings so that later requests use the new settings.
        return new ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build();
    }

    public void resetConsent()
    {
        Log.d(TAG,  "resetConsent::") ;
        consentInformation.reset();
    }

    public void fetchConsentStatus(Activity unityActivity)
    {
        Log.d(TAG,  String.format("fetchConsentStatus::%s", initDone)) ;

        // Before init this returns without sending anything to Unity.
        if(!initDone) return;
        consentInformation.requestConsentInfoUpdate(unityActivity, consentRequestParameters,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    consentInfoGathered = true;
                    // The flag is set just before this line so that isConsentGranted and
                    // isPrivacyOptionsRequired, called while building the payload, see the fetch
                    // as done.
                    String data = getSuccessResponseToUnity(unityActivity);
                    Log.d(TAG,  String.format("OnConsentInfoUpdateSuccessListener:: %s", data)) ;
                    UnityPlayer.UnitySendMessage(UnityCallbackHandler, "OnConsentStatusFetchedCallback", data);
                },
                requestConsentError -> {
                    // Handle the error.
                    // Failures go to the same Unity method as success; the payload then has
                    // errorCode and errorMsg instead of the status keys.
                    String data = getErrorResponseToUnity(requestConsentError);
                    Log.d(TAG,  String.format("OnConsentInfoUpdateFailureListener:: %s", data)) ;
                    UnityPlayer.UnitySendMessage(UnityCallbackHandler, "OnConsentStatusFetchedCallback", data);
                });
    }

    private int isConsentGranted(Activity unityActivity)
    {
        // Returns 0 for unknown, 1 or 2. For example, a stored IABTCF_AddtlConsent value
        // containing "2878" gives 1, a stored value without it gives 2, and a missing key gives 0.
        if(!initDone || !consentInfoGathered) return 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(unityActivity);
        if(!prefs.contains("IABTCF_AddtlConsent")) return 0;
        boolean isConsentString = prefs.getString("IABTCF_AddtlConsent", "").contains("2878");

        Log.d(TAG,  "isConsentGranted:: " + isConsentString);
        return isConsentString ? 1 : 2;
    }

    private boolean isPrivacyOptionsRequired() {
        // True only after init, a successful fetch and a status of REQUIRED.
        return  initDone && consentInfoGathered &&
                consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    private boolean shouldRequestConsent() {
        return  initDone && consentInfoGathered &&
                consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showConsentForm(Activity unityActivity)
    {
        // When any check fails, the method returns and Unity gets no callback at all.
        if(!initDone || !consentInfoGathered || !consentInformation.isConsentFormAvailable()) { return; }

        // Posts to the activity's UI thread, where the form is loaded and shown.
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadForm(unityActivity);
            }
        });
    }

    private void loadForm(Activity unityActivity)
    {
        // The form is shown only when consent is required. The callback also runs with a null
        // error when no form was needed, so Unity then gets the success payload as well.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(unityActivity,
                loadAndShowError -> {
                    if (loadAndShowError != null) {
                        // Consent gathering failed.
                        String data = getErrorResponseToUnity(loadAndShowError);
                        Log.d(TAG,  String.format("OnConsentFormDismissedListener::Error %s", data)) ;
                        // Both outcomes go to the same Unity method. The receiver tells them apart
                        // by the errorCode key.
                        UnityPlayer.UnitySendMessage(UnityCallbackHandler, "OnConsentFormShowSuccess", data);
                    } else {
                        String data = getSuccessResponseToUnity(unityActivity);
                        Log.d(TAG,  String.format("OnConsentFormDismissedListener:: %s", data)) ;
                        UnityPlayer.UnitySendMessage(UnityCallbackHandler, "OnConsentFormShowSuccess", data);
                    }
                });
    }

    public void showPrivacyConsentForm(Activity unityActivity)
    {
        // The gate is whether a consent form is available, not privacyOptionRequired.
        if(!initDone || !consentInfoGathered  || !consentInformation.isConsentFormAvailable()) {
            return;
        }
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadPrivacyConsentForm(unityActivity);
            }
        });
    }

    private void loadPrivacyConsentForm(Activity unityActivity)
    {
        UserMessagingPlatform.showPrivacyOptionsForm(unityActivity,
                loadAndShowError -> {
                    if (loadAndShowError != null) {
                        // Showing the privacy options form failed.
                        String data = getErrorResponseToUnity(loadAndShowError);
                        Log.d(TAG,  String.format("OnPrivacyConsentFormDismissedListener::Error %s", data)) ;
                        UnityPlayer.UnitySendMessage(UnityCallbackHandler, "OnPrivacyConsentFormShowSuccess", data);
                    } else {
                        String data = getSuccessResponseToUnity(unityActivity);
                        Log.d(TAG,  String.format("OnPrivacyConsentFormDismissedListener:: %s", data)) ;
                        UnityPlayer.UnitySendMessage(UnityCallbackHandler, "OnPrivacyConsentFormShowSuccess", data);
                    }
                });
    }

    /**
     * Builds a payload such as
     * {"consentGrantStatus":1,"privacyOptionRequired":false,"canRequestAds":true,...}. The last
     * two keys hold the platform's status values as returned. If a put throws, the method returns
     * null.
     */
    private String getSuccessResponseToUnity(Activity unityActivity)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("consentGrantStatus", isConsentGranted(unityActivity));
            obj.put("privacyOptionRequired", isPrivacyOptionsRequired());
            obj.put("canRequestAds",consentInformation.canRequestAds());
            obj.put("consentStatusCode",consentInformation.getConsentStatus());
            obj.put("privacyConsentCode",consentInformation.getPrivacyOptionsRequirementStatus());
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a payload such as {"errorCode":…,"errorMsg":…}. It returns null if a put throws.
     */
    private String getErrorResponseToUnity(FormError error)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorCode", error.getErrorCode());
            obj.put("errorMsg", error.getMessage());
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
