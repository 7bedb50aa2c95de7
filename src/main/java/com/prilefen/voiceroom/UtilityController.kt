/*
 * Returns the user from the web view screen to the host activity when a GO_BACK_TO_GAME event
 * fires: it notifies the lifecycle callbacks first, then relaunches the stored activity by class
 * name with reorder-to-front. setActivity and SetLifeCycleCallbacks must both run before any such
 * event arrives, because both fields are lateinit.
 */
package com.prilefen.voiceroom

import android.app.Activity
import android.content.Intent
import com.prilefen.voiceroom.eventmanager.EventManager
import com.prilefen.voiceroom.eventmanager.EventTypes
import java.lang.ref.WeakReference

class UtilityController
{
    companion object
    {
        private var instance: UtilityController? = null
    }

    // Held weakly so this controller does not keep the host activity alive; each get()!! below
    // throws if the activity has been collected.
    private lateinit var rootActivity: WeakReference<Activity>
    private lateinit var lifecycleCallbacks: SDKBridgeLifecycleCallbacks

    init
    {
        instance = this
        // Registration happens during construction, so the listener is live even before the
        // activity and callbacks are set.
        EventManager.Instance.RegisterListener(EventTypes.GO_BACK_TO_GAME, this::GoBackToGame)
    }

    fun GoBackToGame(eventData: Any?): Boolean
    {
        // Passes true here, while the no-animation variant below passes false.
        lifecycleCallbacks.CloseCallback(true)
        val intent = Intent()
        intent.setClassName(rootActivity.get()!!.applicationContext.packageName, rootActivity.get()!!.javaClass.name) // go to same activity from where we open webview controller
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) // used for not destroying the current activity
        rootActivity.get()!!.startActivity(intent)
        return true
    }

    fun GoBackToGameWOAnim(eventData: Any?): Boolean
    {
        lifecycleCallbacks.CloseCallback(false)
        val intent = Intent()
        intent.setClassName(rootActivity.get()!!.applicationContext.packageName, rootActivity.get()!!.javaClass.name) // go to same activity from where we open webview controller
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) // used for not destroying the current activity
        rootActivity.get()!!.startActivity(intent)
        // Zero for both the enter and exit animation ids suppresses the transition for this
        // switch.
        rootActivity.get()!!.overridePendingTransition(0,0)
        return true
    }

    fun setActivity(activity: Activity)
    {
        rootActivity = WeakReference(activity)
    }

    fun SetLifeCycleCallbacks(lifecycleCallbacks: SDKBridgeLifecycleCallbacks)
    {
        this.lifecycleCallbacks = lifecycleCallbacks
    }
}
