/*
 * Gives the host app a static entry point into the voice room SDK, callable from Java through
 * @JvmStatic. Every call is forwarded to one SDKBridgeController created in the companion object.
 * The host supplies its callbacks, web URL, payment config and game data through this class. It
 * also reports purchase results back here, after which the web view is shown again without
 * animation.
 */
package com.prilefen.voiceroom

import android.app.Activity

class SDKBridge {

    companion object {
        private val sdkBridgeController = SDKBridgeController()

        /**
         * Arguments are passed to GameData by position, so their order here must match its
         * constructor.
         */
        @JvmStatic
        fun  Initialize(activity: Activity,gameName: String, pid: String, appAuthToken: String,
                        gameId: String, os: String, voiceAppId: String, lang: String, gameVersion: String,
                        country: String, baseDeepLinkURL: String, baseCloudFrontURL: String, vcrURLVersion: String, isDebug: Boolean){
            // The ninth GameData argument is always Constants.VERSION; the host cannot set it.
            sdkBridgeController.Initialize(activity, GameData(gameName,
                pid,
                appAuthToken,
                gameId,
                os,
                voiceAppId,
                lang,
                gameVersion,
                Constants.VERSION,
                country,
                baseDeepLinkURL,
                baseCloudFrontURL,
                vcrURLVersion,
                isDebug))
        }
        @JvmStatic
        fun SetPaymentConfig(paymentConfig: String, isUpdate: Boolean) {
            sdkBridgeController.SetPaymentConfig(paymentConfig, isUpdate)
        }

        @JvmStatic
        fun SetWebUrl(weburl: String){
            sdkBridgeController.SetWebUrl(weburl)
        }

        @JvmStatic
        fun ShowWebView(anim : Boolean, resetState: Boolean = false){
            sdkBridgeController.ShowWebView(anim, resetState)
        }

        /**
         * Forwards the result first and then re-shows the web view, which ProcessPayment left
         * through GoBackToGameWOAnim before the purchase began.
         */
        @JvmStatic
        fun PurchaseSuccessful(pkg_id: String){
            sdkBridgeController.PurchaseSuccessful(pkg_id)
            ShowWebView(false)
        }

        @JvmStatic
        fun PurchaseFailed(pkg_id: String, returnCode: String, errorMessage: String){
            sdkBridgeController.PurchaseFailed(pkg_id, returnCode, errorMessage)
            ShowWebView(false)
        }

        @JvmStatic
        fun SetInitializationCallbacks(initializationCallbacks: SDKBridgeInitializationCallbacks){
            sdkBridgeController.SetInitializationCallbacks(initializationCallbacks)
        }

        @JvmStatic
        fun SetLifeCycleCallbacks(lifecycleCallbacks: SDKBridgeLifecycleCallbacks){
            sdkBridgeController.SetLifeCycleCallbacks(lifecycleCallbacks)
        }

        @JvmStatic
        fun SetPaymentCallbacks(paymenyCallbacks: SDKBridgePaymentCallbacks){
            sdkBridgeController.SetPaymentCallbacks(paymenyCallbacks)
        }

        @JvmStatic
        fun OpenDeepLink(link: String){
            sdkBridgeController.OpenDeepLink(link)
        }

        @JvmStatic
        fun SetLanguage(lang:String){
            sdkBridgeController.ChangeLanguage(lang)
        }

    }

}
