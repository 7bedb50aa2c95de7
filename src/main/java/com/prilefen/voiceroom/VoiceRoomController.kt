/*
 * Wires the voice-room pieces together and is the entry point for the host app. Construction
 * builds the permission, utility, payment and voice-chat controllers and subscribes to JS_ERROR.
 * Initialize then stores the host activity and registers the modules and game data with the shared
 * JsNativeBridge. Most other public methods just forward to the bridge or to the payment
 * controller. ShowWebView depends on Initialize having run, since it reads rootActivity and
 * voiceAppId.
 */
package com.prilefen.voiceroom

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.prilefen.voiceroom.eventmanager.EventManager
import com.prilefen.voiceroom.eventmanager.EventTypes
import com.prilefen.voiceroom.jsnativedbridge.JsNativeBridge
import com.prilefen.voiceroom.voicechatmodule.VoiceChatController
import com.prilefen.voiceroom.voicechatmodule.VoiceChatProviderType
import java.lang.ref.WeakReference

class VoiceRoomController
{
    private lateinit var voiceAppId : String
    private lateinit var rootActivity: WeakReference<Activity>
    private var intializationCallbacks: SDKBridgeInitializationCallbacks? = null
    private var permissionController: PermissionController
    private var voiceChatController: VoiceChatController
    private var paymentController : PaymentController
    private var utilityController : UtilityController
    companion object
    {
        private var instance: VoiceRoomController? = null
    }
    init
    {
        voiceAppId = ""
        instance = this
        permissionController = PermissionController()
        utilityController = UtilityController()
        // The payment controller gets the same UtilityController instance that later receives the
        // activity and lifecycle callbacks, so both work on that one shared state.
        paymentController = PaymentController(utilityController)
        voiceChatController = VoiceChatController()


        EventManager.Instance.RegisterListener(EventTypes.JS_ERROR, this::OnJSError)


    }

    fun Initialize(activity: Activity, gameData: GameData)
    {
        Log.d("Init","Initializing Voice Room Controller ......")
        rootActivity = WeakReference(activity)
        this.voiceAppId = gameData.voiceAppId
        JsNativeBridge.Instance.RegisterVoiceChatModule(voiceChatController)
        utilityController.setActivity(activity)
        JsNativeBridge.Instance.RegisterPermissionModule(permissionController)

        JsNativeBridge.Instance.RegisterGame(gameData)
        // OnInitialized fires only if SetInitializationCallbacks was called beforehand; callbacks
        // registered afterwards miss this notification.
        intializationCallbacks?.OnInitialized()
    }

    fun SetWebUrl(weburl : String)
    {
        JsNativeBridge.Instance.webViewLink = weburl
    }

    fun SetInitializationCallbacks(initializationCallbacks: SDKBridgeInitializationCallbacks)
    {
        this.intializationCallbacks = initializationCallbacks
    }

    fun SetPaymentCallbacks(paymenyCallbacks: SDKBridgePaymentCallbacks)
    {
        paymentController.SetPaymenyCallbacks(paymenyCallbacks)
    }

    fun SetLifeCycleCallbacks(lifecycleCallbacks: SDKBridgeLifecycleCallbacks)
    {
        utilityController.SetLifeCycleCallbacks(lifecycleCallbacks)
    }

    fun OpenDeepLink(link: String)
    {
        JsNativeBridge.Instance.OpenDeepLink(link)
    }

    fun ShowWebView(anim: Boolean, resetState: Boolean)
    {
        val gameData = JsNativeBridge.Instance.GetGameData()
        // With a null gameData the JSON extra becomes the text null, while pid and clientVersion
        // below fall back to none.
        val gsonData = Gson().toJson(gameData) ?: "none"
        val playerId = gameData?.pid ?: "none"
        val clientVersion = gameData?.gameVersion ?: "none"


        val intent = Intent(rootActivity.get()!!, WebViewController::class.java)
        intent.putExtra("gameData", gsonData)
        intent.putExtra("pid", playerId)
        intent.putExtra("clientVersion", clientVersion)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) // used for not destroying the current activity
        rootActivity.get()!!.startActivity(intent)
        if(!anim)
        {
            rootActivity.get()!!.overridePendingTransition(0,0)
        }
        if(resetState)
        {
            // When resetState is false, the bridge keeps whatever web view state it already had,
            // so a reopened page can resume.
            JsNativeBridge.Instance.ResetWebViewState()
        }
        // Runs on every ShowWebView call, not once, always with the Agora provider and the app id
        // stored by Initialize.
        voiceChatController.Initialize(VoiceChatProviderType.Agora, voiceAppId, this.rootActivity.get()!!)
    }


    fun PurchaseSuccessful(pkg_id: String)
    {
        paymentController.PurchaseSuccessful(pkg_id)
    }

    fun PurchaseFailed(pkg_id: String, returnCode : String, errorMessage : String)
    {
       paymentController.PurchaseFailed(pkg_id, returnCode, errorMessage)
    }

    fun SetPaymentConfig(paymentConfig: String, isUpdate: Boolean)
    {
        paymentController.SetPaymentConfig(paymentConfig, isUpdate)
    }

    fun ChangeLanguage(lang: String)
    {
        JsNativeBridge.Instance.ChangeLanguage(lang)
    }

    fun OnJSError(eventData: Any?) : Boolean
    {
        // Any payload that is not a String, null included, is reported as none.
        val error = eventData as? String ?: "none"
        intializationCallbacks?.OnNativeError(error)
        return true
    }
}
