/*
 * Connects a WebView page to native voice chat, microphone permissions, payments and app events in
 * both directions. Native code calls SendMessageToWebView, which turns a message into a call to
 * JsNativeBridge.OnMessageReceived and runs it on the main thread. The page calls the
 * @JavascriptInterface methods exposed as AndroidBridge, which forward to the voice chat
 * controller, the permission controller or EventManager. The one shared instance expects
 * RegisterGame, RegisterPaymentBundles and the module registrations before RegisterWebView and
 * OnWebViewLoaded. Purchase results wait in a queue until the page has answered its payment info,
 * and webViewState holds a page-supplied string that is echoed back with outgoing messages.
 */
package com.prilefen.voiceroom.jsnativedbridge

import android.Manifest
import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView

import com.google.gson.Gson
import com.prilefen.voiceroom.Constants
import com.prilefen.voiceroom.GameData
import com.prilefen.voiceroom.PaymentBundleWrapper
import com.prilefen.voiceroom.PermissionController
import com.prilefen.voiceroom.eventmanager.EventManager
import com.prilefen.voiceroom.eventmanager.EventTypes
import com.prilefen.voiceroom.voicechatmodule.IChannelCallbacks
import com.prilefen.voiceroom.voicechatmodule.PlayerAudioState
import com.prilefen.voiceroom.voicechatmodule.PlayerAudioStateV2
import com.prilefen.voiceroom.voicechatmodule.VoiceChatController

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JsNativeBridge private constructor(): IPermissionBridge, IVoiceChatBridge, IChannelCallbacks {
    /**
     * Held weakly so this process-wide singleton does not keep the WebView, or the Activity behind
     * its context, alive.
     */
    internal lateinit var webView: WeakReference<WebView>
    private var webViewInitialized = false
    private lateinit var gameData: GameData
    /**
     * While true, outgoing messages carry an empty state; ProcessPayment sets it and the queued
     * purchase result clears it.
     */
    private var paymentInProgress = false
    private lateinit var paymentBundleWrapper: PaymentBundleWrapper

    private lateinit var voiceChatModule: WeakReference<VoiceChatController>
    private lateinit var permissionModule: WeakReference<PermissionController>
    private var deepLink : DeepLink? = null

    /**
     * Holds purchase results until the page returns its answer to the payment-info message sent by
     * OnWebViewLoaded.
     */
    private val functionQueue = FunctionQueue()

    var webViewLink: String = ""
    /**
     * A string supplied by the page through JoinChannel or ProcessPayment and sent back as the
     * third argument of OnMessageReceived.
     */
    var webViewState: String = ""

    fun ResetWebViewState() {
        webViewState = ""
    }

    fun GetGameData(): GameData? {
        return if (this::gameData.isInitialized) gameData else null
    }

    fun GetGameName(): String {
        return GetGameData()?.gameName ?: "Voice Clubs"
    }

    fun ExecuteJSFunc(script: String, callback: ValueCallback<String>?) {
        // evaluateJavascript must run on the main thread; launching and then switching lets
        // callers on any thread, including the JavaScript interface thread, post a script and
        // return at once.
        GlobalScope.launch (Dispatchers.Default) {
            withContext(Dispatchers.Main) {
                val webViewLocalRef = webView.get()
                if (webViewLocalRef == null) {
                    // The script is the event data, so listeners can tell which message could not
                    // be delivered.
                    EventManager.Instance.TriggerEvent(EventTypes.JS_ERROR, script)
                } else {
                    try {
                        webViewLocalRef.evaluateJavascript(script, callback)
                    } catch (e: Exception) {
                        EventManager.Instance.TriggerEvent(EventTypes.JS_ERROR, e.message)
                    }
                }
            }
        }
    }

    fun SendMessageToWebView(nativetoWebBridgeFunction: String, dataObj: Any, callback: ((String) -> Unit)? = null) {
        val callbackFromJS: (String) -> Unit = { message ->
            println("Callback received: $message")
            callback?.invoke(message)
        }

        // The state is read now, at call time, so callers may clear webViewState straight after
        // sending.
        val state = if (paymentInProgress) "" else webViewState
        val gson = Gson()
        // dataObj is encoded twice so the page receives a string it parses itself: "p1" becomes
        // "\"p1\"", then the literal "\"\\\"p1\\\"\"". The name and state are quoted once, so
        // quotes inside them cannot break the script.
        ExecuteJSFunc(
            "JsNativeBridge.OnMessageReceived(${gson.toJson(nativetoWebBridgeFunction)},${gson.toJson(gson.toJson(dataObj))},${gson.toJson(state)})")
        {result -> callbackFromJS.invoke(result)}
    }

    fun RegisterWebView(webView: WebView): Boolean {
        this.webView = WeakReference(webView)
        // Only methods marked @JavascriptInterface can be called by the page under the name
        // AndroidBridge.
        webView.addJavascriptInterface(this, BridgeName)
        // Set before the gameData check, so OpenDeepLink treats the WebView as ready even when
        // this returns false.
        webViewInitialized = true
        // RegisterGame must run first; otherwise an error is reported and the app is asked to
        // return to the game.
        if(!this::gameData.isInitialized) {
            EventManager.Instance.TriggerEvent(EventTypes.JS_ERROR, "empty gameData")
            EventManager.Instance.TriggerEvent(EventTypes.GO_BACK_TO_GAME)
            return false
        }
        gameData.launchTimeStamp = System.currentTimeMillis()
        return true
    }

    fun OnAppForeground() {
        SendMessageToWebView(NativetoWebBridgeFunctions.APP_FOREGROUND,"")
    }

    fun OnAppBackground() {
        SendMessageToWebView(NativetoWebBridgeFunctions.APP_BACKGROUND,"")
    }

    fun KeyboardStateChanged(data: Any){
        SendMessageToWebView(NativetoWebBridgeFunctions.KEYBOARD_STATE_CHANGE,data)
    }

    fun RegisterVoiceChatModule(voiceChatModule: VoiceChatController) {
        this.voiceChatModule = WeakReference(voiceChatModule)
    }

    fun RegisterPermissionModule(permissionModule: PermissionController) {
        this.permissionModule = WeakReference(permissionModule)
    }

    fun GetPermissionModule(): PermissionController {
        return this.permissionModule.get()!!
    }

    fun RegisterGame(gameData: GameData) {
        this.gameData = gameData
    }

    fun RegisterPaymentBundles(paymentBudnles: PaymentBundleWrapper) {
        this.paymentBundleWrapper = paymentBudnles
    }

    fun OpenDeepLink(link: String){
        // The link is kept until a page answers, so OnWebViewLoaded can deliver it if no WebView is
        // ready yet.
        this.deepLink = DeepLink(link)

        if(!webViewInitialized || webView.get()==null) {
            return
        }

        // The callback clears the link once the page has answered, so OnWebViewLoaded does not
        // send it again.
        SendMessageToWebView(NativetoWebBridgeFunctions.OPEN_DEEP_LINK,this.deepLink!!) { deepLink = null }
    }

    fun PurchaseSuccessful(pkg_id: String){
        println("In Queue Purchase successfull : $pkg_id")
        // Deferred until OnWebViewLoaded drains the queue.
        this.functionQueue.enqueueFunction(){
            // Cleared before sending so the message carries the state saved by ProcessPayment
            // rather than an empty one; webViewState is reset afterwards.
            this.paymentInProgress = false
            SendMessageToWebView(NativetoWebBridgeFunctions.PURCHASE_SUCCESSFUL,pkg_id)
            webViewState= ""
        }
    }

    fun PurchaseFailed(pkg_id: String, returnCode: String, errorMessage: String){
        println("Purchase successfull : $pkg_id" + "return code " + returnCode + " error message : "+errorMessage)
        this.functionQueue.enqueueFunction(){
            this.paymentInProgress = false
            println("In Queue Purchase successfull : $pkg_id" + "return code " + returnCode + " error message : "+errorMessage)
            SendMessageToWebView(NativetoWebBridgeFunctions.PURCHASE_FAILED,PurchaseFailedData(pkg_id,returnCode,errorMessage))
            webViewState= ""
        }
    }

    fun UpdateUserAudioState(playerAudioStateV2: PlayerAudioStateV2){
        // toInt throws NumberFormatException when the version is not a whole number.
        var vcrVersion = gameData.vcrURLVersion.toInt();
        if(Constants.CanSendMicStateData(vcrVersion, gameData.isDebug)) {
            SendMessageToWebView(NativetoWebBridgeFunctions.UPDATE_USER_AUDIO_STATE, playerAudioStateV2)
        } else {
            // Pages that get the older format see only a boolean: a speakingState of 1 or 2 gives
            // true, 0 or less gives false.
            val isSpeaking = playerAudioStateV2.speakingState > 0;
            val audioState = PlayerAudioState(playerAudioStateV2.vid, isSpeaking)
            SendMessageToWebView(NativetoWebBridgeFunctions.UPDATE_USER_AUDIO_STATE, audioState)
        }
    }

    fun OnWebViewLoaded() {
        println("VC#: OnWebViewLoaded called")

        val callback: (String) -> Unit = {resultString: String ->
            functionQueue.executeAll()
        }

        // gameData and paymentBundleWrapper are lateinit, so RegisterGame and
        // RegisterPaymentBundles must have run before the page loads.
        SendMessageToWebView(NativetoWebBridgeFunctions.REGISTER_APP,gameData)
        // Only the result of this call runs the queued purchase results, so they reach the page
        // after its payment info.
        SendMessageToWebView(NativetoWebBridgeFunctions.REGISTER_PAYMENT_INFO,paymentBundleWrapper,callback)

        if(deepLink!=null){
            SendMessageToWebView(NativetoWebBridgeFunctions.OPEN_DEEP_LINK,deepLink!!)
            // Cleared at once, without waiting for the page's answer as OpenDeepLink does.
            deepLink = null
        }
    }

    fun GetCloudFrontURL() : String{
        // With vcrURLVersion "12" this gives the base URL followed by /build/V12/index.html.
        return gameData.baseCloudFrontURL+"/build/V"+gameData.vcrURLVersion+"/index.html"
    }

    fun hasServiceRelatedPermission(): Boolean {
        // The WebView's context must be an Activity or the cast throws.
        var activity = webView.get()!!.context as Activity
        return permissionModule.get()!!.HasPermission(Manifest.permission.RECORD_AUDIO,activity)
    }

    ////// JS facing interfaces ///////////////

    @JavascriptInterface
    fun ShareInvite(link: String) {
        // Like the other AndroidBridge methods, this runs on the WebView's JavaScript thread, not
        // the main thread; the link goes unchanged to EventManager listeners.
        EventManager.Instance.TriggerEvent(EventTypes.SHARE_INVITE, link)
    }

    @JavascriptInterface
    override fun StartService() {
        EventManager.Instance.TriggerEvent(EventTypes.START_SERVICE, null)
    }

    @JavascriptInterface
    override fun StopService() {
        EventManager.Instance.TriggerEvent(EventTypes.STOP_SERVICE, null)
    }

    @JavascriptInterface
    override fun JoinChannel(vid: Int, channelId: String, token: String, state: String) {
        val vcModule = this.voiceChatModule.get()
        // Passing this as the channel callbacks routes speaking changes back through
        // OnPlayerActivity to the page.
        vcModule!!.JoinChannel(vid, channelId, token, this)
        // Saved so later messages to the page carry the state it supplied when joining.
        webViewState = state
        println("Join channel $vid $channelId")
    }

    @JavascriptInterface
    override fun LeaveChannel() {
        webViewState = ""
        // The check lets the page leave before any voice chat module is registered.
        if(this::voiceChatModule.isInitialized) {
            this.voiceChatModule.get()!!.LeaveChannel()
        }
    }

    /**
     * Not annotated, so the page cannot call it; it passes false where GoBackToGame passes true.
     */
    override fun Reset() {
        if (this::voiceChatModule.isInitialized) {
            this.voiceChatModule.get()!!.Reset(false)
        }
    }


    @JavascriptInterface
    override fun Mute(pid: Int) {
        this.voiceChatModule.get()!!.Mute(pid)
    }

    @JavascriptInterface
    override fun Unmute(pid: Int) {
        this.voiceChatModule.get()!!.Unmute(pid)
    }

    @JavascriptInterface
    override fun ChangeClientRole(role: Int) {
        this.voiceChatModule.get()!!.ChangeClientRole(role)
    }

    @JavascriptInterface
    override fun MuteAllRemoteStream(state: Boolean) {
        this.voiceChatModule.get()!!.MuteAllRemoteStream(state)
    }

    @JavascriptInterface
    fun ProcessPayment(pkg_id: String,state: String){
        // webViewState keeps the page's value for the purchase result, while paymentInProgress
        // blanks the state in messages sent meanwhile.
        webViewState = state
        this.paymentInProgress = true
        EventManager.Instance.TriggerEvent(EventTypes.PROCESS_PAYMENT,pkg_id)
    }

    @JavascriptInterface
    fun GoBackToGame(){
        voiceChatModule.get()!!.Reset(true)
        EventManager.Instance.TriggerEvent(EventTypes.GO_BACK_TO_GAME)
    }

    @JavascriptInterface
    override fun RequestVoicePermission(micId: String) {
        println("requesting permission ------------- ")
        var activity = webView.get()!!.context as Activity
        permissionModule.get()!!.CheckAndRequestMicPermissions(activity,micId)
    }

    @JavascriptInterface
    override fun HasGivenVoicePermission(): Boolean {
        println("checking permission ------------- ")
        return permissionModule.get()!!.HasPermission(Manifest.permission.RECORD_AUDIO,webView.get()!!.context)
    }

    override fun OnPlayerActivity(pid: Int, newSpeakingState: Int) {
        UpdateUserAudioState(PlayerAudioStateV2(pid, newSpeakingState))
    }

    companion object {
        const val BridgeName = "AndroidBridge"
        /**
         * lazy builds the instance on first access; the private constructor makes this the only
         * way to get one.
         */
        val Instance by lazy { JsNativeBridge() }
    }

    fun ChangeLanguage(lang : String){
        // gameData is sent whole in REGISTER_APP, so the new language reaches the page with the
        // next registration.
        gameData.lang = lang
    }
}
