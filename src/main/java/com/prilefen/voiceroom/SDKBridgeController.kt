/*
 * Passes each SDK call on to a single VoiceRoomController, adding log output only for
 * initialization and the web URL. The VoiceRoomController is built on the first call of any method
 * rather than when this controller is created, so nothing behind it exists until the host first
 * calls in.
 */
package com.prilefen.voiceroom

import android.app.Activity
import android.util.Log

class SDKBridgeController {
    companion object{
        private var instance: SDKBridgeController? = null
    }

    /**
     * by lazy uses the default synchronized mode, so concurrent first calls still create only one
     * VoiceRoomController.
     */
    private val voiceRoomController: VoiceRoomController by lazy {
        VoiceRoomController()
    }


    /**
     * Each construction overwrites the stored instance; SDKBridge creates one of these in its
     * companion object.
     */
    init {
        instance = this
    }

    fun Initialize(activity: Activity, gameData: GameData){
        Log.d("Init", "Initializing sdk ......")
        voiceRoomController.Initialize(activity, gameData)
    }

    fun SetPaymentConfig(paymentConfig: String, isUpdate: Boolean) {
        voiceRoomController.SetPaymentConfig(paymentConfig, isUpdate)
    }

    fun SetWebUrl(weburl: String){
        println("SetWebUrl ${weburl}")
        voiceRoomController.SetWebUrl(weburl)
    }

    fun ShowWebView(anim : Boolean, resetState: Boolean){
        voiceRoomController.ShowWebView(anim, resetState);
    }

    fun PurchaseSuccessful(pkg_id: String){
        voiceRoomController.PurchaseSuccessful(pkg_id)
    }

    fun PurchaseFailed(pkg_id: String, returnCode: String, errorMessage: String){
        voiceRoomController.PurchaseFailed(pkg_id, returnCode, errorMessage)
    }

    fun SetInitializationCallbacks(initializationCallbacks: SDKBridgeInitializationCallbacks){
        voiceRoomController.SetInitializationCallbacks(initializationCallbacks)
    }

    fun SetPaymentCallbacks(paymenyCallbacks: SDKBridgePaymentCallbacks){
        voiceRoomController.SetPaymentCallbacks(paymenyCallbacks)
    }

    fun SetLifeCycleCallbacks(lifecycleCallbacks: SDKBridgeLifecycleCallbacks){
        voiceRoomController.SetLifeCycleCallbacks(lifecycleCallbacks)
    }

    fun OpenDeepLink(link: String){
        voiceRoomController.OpenDeepLink(link)
    }

    fun ChangeLanguage(lang: String){
        voiceRoomController.ChangeLanguage(lang)
    }
}
