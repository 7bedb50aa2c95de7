/*
 * Collects bridge function names as compile-time string constants, which are inlined wherever they
 * are used.
 */
package com.prilefen.voiceroom.jsnativedbridge

class NativetoWebBridgeFunctions {
    companion object {
        const val REGISTER_APP = "RegisterNativeApp"
        const val KEYBOARD_STATE_CHANGE = "KeyboardStateChange"
        const val PURCHASE_SUCCESSFUL = "PurchaseSuccessful"
        const val PURCHASE_FAILED = "PurchaseFailed"
        const val REGISTER_PAYMENT_INFO = "RegisterPaymentInfo"
        const val OPEN_DEEP_LINK = "OpenDeepLink"
        /**
         * Some values differ from their constant names, such as "OnAppBackground" and
         * "UpdateAudioState", so the string value is what matters.
         */
        const val APP_BACKGROUND = "OnAppBackground"
        const val APP_FOREGROUND = "OnAppForeground"
        const val AUDIO_PERMISSION_GRANTED = "AudioPermissionGranted"
        const val UPDATE_USER_AUDIO_STATE = "UpdateAudioState"
    }
}
