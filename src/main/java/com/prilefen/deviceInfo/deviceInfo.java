/*
 * Gathers device, app and network facts for a Unity caller, mostly from
 * UnityPlayer.currentActivity. getDeviceInfoArray packs them into a fixed seven-slot array. Each
 * getter returns an empty string when there is no current Activity. getConnectionType maps the
 * telephony network type to a coarse generation label.
 */
package com.prilefen.deviceInfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class deviceInfo {

    /**
     * Slot order is fixed for the caller: 0 version code, 1 locale, 2 language, 3 Android release,
     * 4 model, 5 phone number or "", 6 connection type.
     */
    public static String[] getDeviceInfoArray(boolean collectPhoneNumber){
        Log.d("eagle", "getDeviceInfoArray collectPhoneNumber is " + collectPhoneNumber  );

        String[] arr = new String[7];

        // May be null; getConnectionType then returns "unknown", and each other getter returns "".
        Context context = UnityPlayer.currentActivity;
        String connectionType = getConnectionType(context);
        Log.d("eagle", "getDeviceInfoArray connection type is " + connectionType  );
        arr[6] = connectionType;

        // The phone number is read only on request, so callers that pass false never touch the
        // READ_PHONE_STATE path.
        if (collectPhoneNumber) {
            arr[5] = getPhoneNumber();
        } else {
            arr[5] = "";
        }

        arr[0] = getBuildVersion();
        arr[1] = getDeviceLocale();
        arr[2] = getLanguage();
        arr[3] = getAndroidVersion();
        arr[4] = getModel();
        return  arr;
    }

    public static String getBuildVersion(){
        if (UnityPlayer.currentActivity == null)
        {
            Log.d("eagle", "getBuildVersion cannot find unity activity"  );
            return "";
        }

        // Stays 0 when the package lookup fails, so the caller gets "0" rather than an empty
        // string.
        int versionCode = 0;
        try {
            PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.d("eagle", "getBuildVersion cannot find version"  );
        }

        Log.d("eagle", "getBuildVersion is " + Integer.toString(versionCode)  );
        return Integer.toString(versionCode);
    }

    public static String getDeviceLocale(){
        if (UnityPlayer.currentActivity == null)
        {
            return "";
        }

        Locale devloc = UnityPlayer.currentActivity.getResources().getConfiguration().locale;
        Log.d("eagle","getDeviceLocale is " + devloc.getCountry() + "  "+ devloc.toString());
        // Joins the country with the full locale text, e.g. Locale en_US gives "US-en_US".
        return devloc.getCountry()+ "-"+devloc.toString();
    }

    public static String getLanguage(){
        if (UnityPlayer.currentActivity == null)
        {
            return "";
        }

        Log.d("eagle","getLanguage is " + UnityPlayer.currentActivity.getResources().getConfiguration().locale.getLanguage());
        return UnityPlayer.currentActivity.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getAndroidVersion(){
        if (UnityPlayer.currentActivity == null)
        {
            return "";
        }

        Log.d("eagle","getAndroidVersion is " + android.os.Build.VERSION.RELEASE);
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getModel(){
        if (UnityPlayer.currentActivity == null)
        {
            return "";
        }

        Log.d("eagle","getModel is " + android.os.Build.MODEL);
        return android.os.Build.MODEL;
    }

    public static String getPhoneNumber(){
        if (UnityPlayer.currentActivity == null)
        {
            return "";
        }

        String phone = null;
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null)
        {
            // Without READ_PHONE_STATE the number is not queried, and phone stays null and becomes
            // "".
            if ( ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
                Log.d("eagle","phone number is without permission");
            }
            else {
                // From Android 11 the number also needs READ_PHONE_NUMBERS; without it "" is
                // returned.
                try {
                    phone = mTelephonyMgr.getLine1Number();
                    Log.d("eagle", "phone number is " + phone);
                } catch (SecurityException e) {
                    Log.d("eagle","phone number is without permission");
                }
            }
        }
        else
        {
            Log.d("eagle","phone number no telephony");
        }

        // Every path returns a non-null string: no telephony, no permission, a SecurityException
        // or a null from the platform all end as "".
        if (phone == null){
            phone = "";
        }

        return phone;
    }

    public static String getConnectionType(Context context) {
        // The lowercase "unknown" is returned only for a null context; every other path uses
        // "Unknown".
        String result = "unknown";
        if (context == null) {
            return result;
        }

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        int networkType;
        try {
            // Above S_V2 with READ_PHONE_STATE granted, the data network type is read. Above Q in
            // any other case, including newer releases without the permission, the method returns
            // "Unknown" without querying.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 &&
                    PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                networkType = telephonyManager.getDataNetworkType();
            } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                result = "Unknown";
                return result;
            } else {
                // Reached only at Q or below, where the older getNetworkType call is used.
                networkType = telephonyManager.getNetworkType();
            }

            // Groups radio types into 2G, 3G and 4G; any type not listed, including newer ones,
            // falls to "Unknown".
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    result = "Unknown";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    result = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    result = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    result = "4G";
                    break;
                default:
                    result = "Unknown";
            }    } catch(Exception e ) {
            // A missing TelephonyManager (null dereference) or any other thrown exception yields
            // "Unknown" rather than propagating to Unity.
            result = "Unknown";
        }

        return result;
    }
}
