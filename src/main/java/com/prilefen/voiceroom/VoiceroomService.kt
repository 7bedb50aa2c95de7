/*
 * Runs a foreground service that shows an ongoing low-priority notification, which reopens
 * WebViewController, while voice-room audio is active. Intent actions drive it: START builds the
 * notification and calls startForeground, STOP removes it and stops the service, and a missing or
 * unknown action does nothing. The companion flag isRunning is true between onCreate and
 * onDestroy. When the task is removed or the service is destroyed, it tells the shared
 * JsNativeBridge to leave the voice channel.
 */
package com.prilefen.voiceroom

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.prilefen.voiceroom.jsnativedbridge.JsNativeBridge

class VoiceroomService : Service()
{
    companion object
    {
        // Lives in the companion so it can be read without a service instance; onCreate sets it
        // and onDestroy clears it.
        var isRunning = false
    }
    private val channelId = "VoiceRoomAudioService"

    override fun onCreate()
    {
        super.onCreate()
        isRunning = true
        System.out.println("voice room service onCreate")
        createNotificationChannel()
    }

    fun getDrawableIdByName(drawableName: String): Int
    {
        val resources = applicationContext.resources
        val packageName = applicationContext.packageName
        // getIdentifier returns 0 when no drawable of that name exists, and getNotificationIconId
        // treats that 0 as not found.
        return resources.getIdentifier(drawableName, "drawable", packageName)
    }

    private fun createNotificationChannel()
    {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            val serviceChannel = NotificationChannel(
                channelId,
                "Voice Club",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    private fun startVoiceRoomForegroundService()
    {
        val gameName = JsNativeBridge.Instance.GetGameName()
       val notificationIntent = Intent(this, WebViewController::class.java).apply()
       {
           // NEW_TASK is needed because the launch starts from a service context; SINGLE_TOP
           // reuses a WebViewController already on top instead of stacking another.
           flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
       }
        val pendingIntent = PendingIntent.getActivity(
            this  ,0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        Log.d("Voice room", "before notification build")
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(gameName)
            .setContentText("Audio is active in clubs.")
            .setSmallIcon(getNotificationIconId())
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pendingIntent)
            .build()
        Log.d("Voice room", "After notification build")

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
        {
            Log.d("Voice room", "before service start call")
            // The notification id passed to startForeground must be non-zero; the microphone and
            // media-playback types are combined as bit flags.
            startForeground(1,notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        }
        else
        {
            Log.d("Voice room", "before service start call")
            startForeground(1, notification)
        }
        Log.d("Voice room", "last line of service start call")
    }

    fun getNotificationIconId(): Int
    {
        // Example: if voice_club_icon_monochrome resolves to 0 but icon-monochrome exists, that
        // second id is returned; if both are 0, the system default app icon is used.
        var iconId = getDrawableIdByName("voice_club_icon_monochrome")
        if (iconId == 0)
        {
            iconId = getDrawableIdByName("icon-monochrome")
        }
        if (iconId == 0)
        {
            iconId = android.R.drawable.sym_def_app_icon
        }
        return iconId
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("VoiceRoom","voice room service onTaskRemoved")
        super.onTaskRemoved(rootIntent)
        // The channel is left before Reset and stopService, so audio ends when the user swipes the
        // app away.
        JsNativeBridge.Instance.LeaveChannel()
        JsNativeBridge.Instance.Reset()
        stopService()
    }

    fun stopService()
    {
        // STOP_FOREGROUND_REMOVE also dismisses the notification before the service stops itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
            System.out.println("voice room service onStartCommand ${intent?.action}")
            when (intent?.action)
            {
                Actions.START.toString() -> startVoiceRoomForegroundService()
                Actions.STOP.toString() -> stopService()
            }
        // START_NOT_STICKY keeps the system from recreating the service after it kills it.
        return START_NOT_STICKY
    }

    enum class Actions
    {
        START, STOP
    }

    override fun onDestroy()
    {
        System.out.println("voice room service onDestroy")
        isRunning = false
        JsNativeBridge.Instance.LeaveChannel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder?
    {
        return  null
    }
}
