/*
 * Handles the microphone permission behind a web-side mic request. CheckAndRequestMicPermissions
 * asks the system for RECORD_AUDIO when it is missing and stores the mic id. The host must then
 * pass the system's result to HandleRequestPermissionsResult. That method either sends
 * AUDIO_PERMISSION_GRANTED with the stored id to the web view or shows an alert that can open the
 * app's settings page.
 */
package com.prilefen.voiceroom

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.prilefen.voiceroom.jsnativedbridge.JsNativeBridge
import com.prilefen.voiceroom.jsnativedbridge.MicData
import com.prilefen.voiceroom.jsnativedbridge.NativetoWebBridgeFunctions

class PermissionController {
    companion object {
        private var instance: PermissionController? = null
        const val RECORD_AUDIO_PERMISSION = "android.permission.RECORD_AUDIO"
    }

    /**
     * The same code is used when requesting and when matching results, so a result carrying any
     * other request code is ignored.
     */
    private var RECORD_AUDIO_REQUEST_CODE = 0
    /**
     * "-1" means no mic id has been stored yet, and the granted message is sent only when some
     * other id is held.
     */
    private var RequestedMicID: String = "-1"

    init {
        instance = this
    }

    fun HasPermission(permission: String, context: Context): Boolean {
        val permissionCheck =
            ContextCompat.checkSelfPermission(context, permission)
        return permissionCheck == PackageManager.PERMISSION_GRANTED
    }

    fun RequestPermissions(permissions: Array<String>, activity: Activity) {
        ActivityCompat.requestPermissions(activity, permissions, RECORD_AUDIO_REQUEST_CODE)
    }

    /**
     * When the permission is already granted no request is made, so no result comes back and this
     * call only stores the id.
     */
    fun CheckAndRequestMicPermissions(activity: Activity, micId: String) {
        val permissions: Array<String> = arrayOf(RECORD_AUDIO_PERMISSION)
        if (!HasPermission(RECORD_AUDIO_PERMISSION, activity))
            RequestPermissions(permissions, activity)
        RequestedMicID = micId
    }

    fun HandleRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        context: Context
    ) {
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            // Only the first result is checked, matching the single permission requested; an empty
            // result array counts as a denial and shows the alert.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (RequestedMicID != "-1") {
                    val requestedMicData: MicData = MicData(RequestedMicID)
                    JsNativeBridge.Instance.SendMessageToWebView(NativetoWebBridgeFunctions.AUDIO_PERMISSION_GRANTED, requestedMicData)
                }
            } else {
                ShowMicPermissionAlert(context)
            }
        }
    }

    fun ShowMicPermissionAlert(appContext: Context){
        val alertDialog = AlertDialog.Builder(appContext)
            .setTitle("Microphone Permission Required")
            .setMessage("This app requires access to the microphone. Please enable it in the app settings.")
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                // This will take the user to the app's settings page
                val intent =  Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Builds a package URI from this app's package name so the settings screen opens
                // on this app's own details.
                val uri = Uri.fromParts("package", appContext.packageName, null)
                intent.data = uri
                ContextCompat.startActivity(appContext, intent, null)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        alertDialog.show()
    }
}
