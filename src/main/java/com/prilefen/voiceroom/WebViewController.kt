/*
 * Hosts a full-screen, portrait WebView that first loads a static loader page and, once that page
 * finishes, loads the real URL supplied by JsNativeBridge. onCreate registers the WebView with the
 * bridge. If the bridge has no game data yet, it posts a diagnostic JSON report and finishes
 * before any page loads. Otherwise it registers share and audio-service event listeners, and
 * onDestroy unregisters them with the same function references. Lifecycle changes, permission
 * results and keyboard open/close with its height are all forwarded to the bridge, and the system
 * bars are re-hidden on resume and on focus.
 */
package com.prilefen.voiceroom

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.prilefen.voiceroom.eventmanager.EventManager
import com.prilefen.voiceroom.eventmanager.EventTypes
import com.prilefen.voiceroom.jsnativedbridge.JsNativeBridge
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class WebViewController : AppCompatActivity() {
    private lateinit var webView: WebView

    /**
     * Runs on a new thread so the network call stays off the main thread; callers get nothing
     * back, the status is only printed, exceptions are printed, and the connection is always
     * disconnected in finally.
     */
    fun postToServer(urlString: String, postData: String) {
        Thread {
            val url = URL(urlString)
            val con = url.openConnection() as HttpURLConnection
            try {
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")

                // Send the data
                con.outputStream.use { os ->
                    OutputStreamWriter(os).use { writer ->
                        writer.write(postData)
                        writer.flush()
                    }
                }
                // Get the response
                val responseCode = con.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    println("Response from server: $responseCode")
                } else {
                    println("Error: " + con.responseMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                con.disconnect()
            }
        }.start()
    }

    /**
     * Passed to JsNativeBridge.KeyboardStateChanged on every layout pass; height can be non-zero
     * even when isOpen is false, because it is the raw gap below the visible frame.
     */
    data class KeyboardStateData(
        val isOpen: Boolean,
        val height: Int,
    )

    /**
     * Keeps every navigation inside this WebView and detects when the loader page finishes, so the
     * real URL can replace it.
     */
    private inner class VoiceRoomWebViewClient : WebViewClient() {
        // Makes sure the web view load is reported only once
        private var hasLoaded = false

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            // Returning true after loading the URL ourselves stops the system from handing the
            // link to another app.
            view?.loadUrl(request?.url.toString())
            return true
        }

        override fun onPageFinished(
            view: WebView?,
            url: String?,
        ) {
            super.onPageFinished(view, url)
            // The loader page loaded in onCreate has "static-loader" in its path, so finishing it
            // is the cue to load the real content.
            if (url?.contains("static-loader") == true) {
                loadActualUrl()
            } else if (url != null && !hasLoaded && view != null) {
                // onPageFinished can fire before progress reaches 100; in that case nothing is
                // reported, and a later callback for the same view can still report it once.
                if (view.progress == 100) {
                    JsNativeBridge.Instance.OnWebViewLoaded()
                    hasLoaded = true
                }
            }
        }
    }

    /**
     * Builds one text line describing each task of this app, for the mismatch report sent from
     * onCreate. The counter is incremented first, so i - 1 numbers the tasks from 0; two tasks
     * give "Counter : 0" and "Counter : 1".
     */
    fun getActivityLog(): String {
        val activityManager: ActivityManager =
            this.getApplication().getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var i = 0
        var log = ""
        for (appTask in activityManager.getAppTasks()) {
            i++
            val taskInfo = appTask.getTaskInfo()
            log =
                log + " : Counter : " + (i - 1) + " : Original activity : " + taskInfo.origActivity

            // taskId is only read on API 29 and above; older entries simply lack it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                log += " : Task Id: " + taskInfo.taskId
            }

            log =
                (log + " : base activity : " + taskInfo.baseActivity?.className
                    .toString() + "  : top activity : " + taskInfo.topActivity?.className
                    .toString() + "  : total activities : " + taskInfo.numActivities)
        }
        return log
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        println("Creating Activity web view........................")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_layout)
        // Keeping the screen awake whenever the application is in foreground
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Making the orientation portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        webView = findViewById(R.id.webView)
        webView.setBackgroundColor(Color.BLACK)
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER)
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false)
        webView.getSettings().setJavaScriptEnabled(true)
        webView.getSettings().setDomStorageEnabled(true)
        // Fallbacks "none" and "none_intent" mark missing extras in the diagnostic report, so
        // absence is visible server-side.
        val gameData: String = intent?.getStringExtra("gameData") ?: "none"
        val pid: String = intent?.getStringExtra("pid") ?: "none_intent"
        val ver: String = intent?.getStringExtra("clientVersion") ?: "none_intent"
        val extraData: String = intent?.extras.toString()
        val action: String = intent?.action.toString()
        val savedInstance: String = savedInstanceState?.toString() ?: "none"
        val activityLog = getActivityLog()
        val log =
            "gameData: $gameData" + "  extraData: $extraData" + " action: $action" + " savedInstance: $savedInstance" + " activityLog: $activityLog"
        // The client and the bridge registration happen before the game-data check, so the bridge
        // holds this WebView even on the early-finish path.
        webView.setWebViewClient(VoiceRoomWebViewClient())
        JsNativeBridge.Instance.RegisterWebView(webView)
        // With no game data the values are escaped by JSONObject.quote, so quotes or newlines in
        // the log cannot break the JSON body, and the report is posted.
        if (JsNativeBridge.Instance.GetGameData() == null) {
            val jsonData = """
            {
                 "pid": ${JSONObject.quote(pid)},
                 "clientVersion": ${JSONObject.quote(ver)},
                "data": ${JSONObject.quote(log)}
            }
            """.trimIndent()
            postToServer("https://lb.game.example/user/unity_logmismatch", jsonData)

            // finish plus return skips loading, immersive mode and listener registration;
            // onDestroy still runs its cleanup afterwards.
            finish()
            return
        }

        hideSystemUi()
        // Only the loader is loaded here; VoiceRoomWebViewClient.onPageFinished calls
        // loadActualUrl when it completes.
        webView.loadUrl("https://assets.game.example/static-loader/loader.html")
        // Create helpful events
        EventManager.Instance.RegisterListener(EventTypes.SHARE_INVITE, ::OpenInviteShare)
        EventManager.Instance.RegisterListener(EventTypes.START_SERVICE, ::startAudioService)
        EventManager.Instance.RegisterListener(EventTypes.STOP_SERVICE, ::stopAudioService)
        // An enabled callback with an empty body consumes every back press, so back neither
        // navigates the WebView nor closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        })
    }

    fun loadActualUrl() {
        // A non-blank webViewLink from the bridge takes priority over the CloudFront URL.
        var url = JsNativeBridge.Instance.GetCloudFrontURL()
        if (!JsNativeBridge.Instance.webViewLink.isBlank()) {
            url = JsNativeBridge.Instance.webViewLink
        }
        webView.loadUrl(url)
        // Creating keyboard listener
        webView.getViewTreeObserver().addOnGlobalLayoutListener {
            val r = Rect()
            webView.getWindowVisibleDisplayFrame(r)

            val screenHeight = webView.getRootView().height
            // The keyboard height is the root view height minus the bottom of the visible frame;
            // with a root of 2000 and r.bottom 1200 the gap is 800, which is above 300 (15%), so
            // the keyboard counts as open. With r.bottom 1950 the gap is 50, which reports closed
            // with height 50.
            val keyPadHeight = screenHeight - r.bottom
            val screenWidth = webView.getRootView().width
            if (keyPadHeight > screenHeight * 0.15) { // Keyboard is opened
                print(
                    "Keyboard height changed: ScreenWidth " + screenWidth + " ScreenHeight: " + screenHeight + ", keyPadHeight: " + keyPadHeight + " ",
                )
                JsNativeBridge.Instance.KeyboardStateChanged(
                    KeyboardStateData(true, keyPadHeight),
                )
            } else {
                println("Keyboard closed")
                JsNativeBridge.Instance.KeyboardStateChanged(
                    KeyboardStateData(false, keyPadHeight),
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Lets the web content react to the app leaving the foreground.
        JsNativeBridge.Instance.OnAppBackground()
    }

    override fun onResume() {
        super.onResume()
        // System bars can reappear while paused, so immersive mode is reapplied before the bridge
        // is told the app is in the foreground.
        hideSystemUi()
        JsNativeBridge.Instance.OnAppForeground()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog or the share chooser, can bring back the
        // bars, so they are hidden again.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Event data must be the referral text as a String; any other type or null makes the cast
     * throw. The text is offered through the system chooser.
     */
    fun OpenInviteShare(evenData: Any?): Boolean {
        val referralURL = evenData as String
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.setType("text/plain")
        sharingIntent.putExtra(Intent.EXTRA_TEXT, referralURL)
        val chooserIntent = Intent.createChooser(sharingIntent, "Share via")
        startActivity(chooserIntent)
        return true
    }

    /**
     * Checks in order: background restriction (API 28+), process at least STARTED, service
     * permission, then service not already running. Each blocked case raises a JS_ERROR event
     * instead of failing, and the method always returns true.
     */
    fun startAudioService(evenData: Any?): Boolean {
        Log.d("Voice room","startAudioService called before permission check")

        Log.d("Voice room","startAudioService called after permission check")
        try {
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (activityManager.isBackgroundRestricted) {
                    EventManager.Instance.TriggerEvent(
                        EventTypes.JS_ERROR,
                        "voicerooms start service background restriction is on for this user"
                    )
                    return true
                }
            }
            // This is the whole process's lifecycle, not this activity's, so a visible app passes
            // even while this activity is paused.
            if (!ProcessLifecycleOwner
                    .get()
                    .lifecycle
                    .currentState
                    .isAtLeast(Lifecycle.State.STARTED)
            ) {
                EventManager.Instance.TriggerEvent(
                    EventTypes.JS_ERROR,
                    "voicerooms start service, can not start because app in background"
                )
                return true
            }
            if (JsNativeBridge.Instance.hasServiceRelatedPermission()) {
                if (!VoiceroomService.isRunning) {
                    val startIntent = Intent(this, VoiceroomService::class.java)
                    startIntent.setAction(VoiceroomService.Actions.START.toString())

                    Log.d("Voice room","startAudioService called inside intent")

                    // From API 26 a service started for foreground work must go through
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d("Voice room","startAudioService called before start service")
                        startForegroundService(startIntent)
                    } else {
                        Log.d("Voice room","startAudioService called before start service")
                        startService(startIntent)
                    }
                }
            }
        } catch (e: Exception) {
            EventManager.Instance.TriggerEvent(
                EventTypes.JS_ERROR,
                "voicerooms start service exception : " + e.message
            )
        }

        return true
    }

    /**
     * Stopping is done by sending a STOP action through the same start calls, and only when the
     * permission is held and the service reports it is running; any exception becomes a JS_ERROR
     * event.
     */
    fun stopAudioService(evenData: Any?): Boolean {
        try {
            if (JsNativeBridge.Instance.hasServiceRelatedPermission()) {
                if (VoiceroomService.isRunning) {
                    println("voice room service stopped from voice room activity")
                    val stopIntent = Intent(this, VoiceroomService::class.java)
                    stopIntent.setAction(VoiceroomService.Actions.STOP.toString())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d("Voice room","stopAudioService called before start service")
                        startForegroundService(stopIntent)
                    } else {
                        Log.d("Voice room","stopAudioService called before start service")
                        startService(stopIntent)
                    }
                }
            }
        } catch (e: Exception) {
            EventManager.Instance.TriggerEvent(
                EventTypes.JS_ERROR,
                "voicerooms stop service exception : " + e.message
            )
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results go to the bridge's permission module, which receives the WebView's context.
        JsNativeBridge.Instance.GetPermissionModule()
            .HandleRequestPermissionsResult(requestCode, permissions, grantResults, webView.context)
    }

    override fun onDestroy() {
        // Uses the same function references as onCreate, so the listeners registered there are
        // removed.
        EventManager.Instance.UnregisterListener(EventTypes.SHARE_INVITE, ::OpenInviteShare)
        EventManager.Instance.UnregisterListener(EventTypes.START_SERVICE, ::startAudioService)
        EventManager.Instance.UnregisterListener(EventTypes.STOP_SERVICE, ::stopAudioService)
        // History is cleared before destroy, because the WebView cannot be used once destroyed.
        webView.clearHistory()
        webView.destroy()
        super.onDestroy()
        println("Destroy web view........................")
    }

    // Hide the system bars
    // Content is laid out into the short-edge display cutout
    private fun hideSystemUi() {
        // Short-edge cutout mode exists only from API 28 and lets content extend into the notch
        // area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val layoutParams = window.attributes
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Turning off decor fitting lets content draw behind the hidden bars instead of being
        // inset by them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)

        // Hide the system bars.
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.hide(WindowInsetsCompat.Type.navigationBars())

        // To keep the app in sticky immersive mode
        // The hidden bars are shown temporarily when the user swipes
        // from the screen edge and hide again automatically
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
