/*
 * Schedules local notifications for a Unity game through AlarmManager and receives them back as
 * broadcasts. SetNotification and SetRepeatingNotification pack the notification data into extras
 * of an Intent aimed at this receiver, wrap it in a broadcast PendingIntent keyed by an integer
 * id, and register the alarm. CancelPendingNotification rebuilds a matching PendingIntent to
 * remove that alarm. When an alarm fires, onReceive either hands the message to a Unity object or
 * starts building a tray notification. The scheduling, cancel and clear methods all read
 * UnityPlayer.currentActivity.
 */
package com.prilefen.notificationandroidhandler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AndroidBackgroundThread extends BroadcastReceiver {

    private static final String JobTag = "MFLocalNotif";
    /**
     * Ids of channels created in this process. The set starts empty after every process start, so
     * each channel is created again on first use.
     */
    private static Set<String> channels = new HashSet<String>();

    private static final String MyPREFERENCES = "MyPrefs";

    /**
     * channelDescription becomes the user-visible channel name, urgency the importance, and the
     * description is built from the id. For example, channel "promo" with title "Sale" creates a
     * channel named "Sale" with description "promo notifications". Later calls for "promo" return
     * early, so a different title does not rename it.
     */
    public static void CreateChannel(String channelId, String channelDescription, String soundFileName, boolean isLight, boolean isVibration, String appUnityPlayerPath, int urgency)
    {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return; //android O or above required for this
        if(channels.contains(channelId))
        {
            //This channel is already created
            return;
        }

        // The id is recorded before creation, so a later call skips it even if this creation
        // throws.
        channels.add(channelId);
        String description = channelId + " notifications";

        Activity activity = UnityPlayer.currentActivity;
        NotificationManager notifManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(
                channelId,
                channelDescription,
                urgency
        );
        notificationChannel.setDescription(description);
        notifManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Parameters go into differently named extras. ticker becomes "name", which onReceive uses as
     * the Unity object for foreground delivery. largeIconString becomes "ticker", inTime becomes
     * "id" and the request code, and inFromHours becomes "color". delay is in milliseconds from
     * now.
     */
    public static void SetNotification(String ticker, int inTime, long delay, String title, String message, String largeIconString, int sound, String soundFileName, int vibration, int light, String largeIcon, String largeIconUrl, String smallIcon, int inFromHours, String bundle, String channel, ArrayList<NotificationAction> actions
                                    , String notifMsg, String notifMetaData, int alarmMode
    ) {
        Log.d(JobTag,"Received a local notification ");

        String channelId;
        // On API 26 and above a null channel falls back to "default", created with default
        // importance. Below 26 the channel is passed through unchanged, even when null.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {//For android 8.0 or higher API 26
            if(channel == null)
                channelId = "default";
            else
                channelId = channel;

            CreateChannel(channelId,title, soundFileName, light==1, vibration == 1, bundle, NotificationManager.IMPORTANCE_DEFAULT);
        } else {
            channelId = channel;
        }

        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent _in = new Intent(activity,AndroidBackgroundThread.class);
        //new intent every time to have new one for each pending notification intent
        _in.putExtra("name",ticker);
        _in.putExtra("ticker",largeIconString);//This is the useful ticker message. :)
        _in.putExtra("title",title);
        _in.putExtra("message",message);
        _in.putExtra("id",inTime);
        _in.putExtra("color",inFromHours);
        _in.putExtra("sound",sound == 1);
        _in.putExtra("soundName",soundFileName);
        _in.putExtra("vibrate",vibration == 1);
        _in.putExtra("lights",light == 1);
        _in.putExtra("l_icon",largeIcon);
        _in.putExtra("l_icon_url",largeIconUrl);
        _in.putExtra("s_icon",smallIcon);
        _in.putExtra("bundle",bundle);
        _in.putExtra("channel",channelId);
        _in.putExtra("notifMsg", notifMsg);
        _in.putExtra("notifMetaData", notifMetaData);

        Bundle _inb = new Bundle();
        _inb.putParcelableArrayList("actions", actions);
        _in.putExtra("actionsBundle", _inb);

        // inTime is the request code. Scheduling again with the same inTime matches the same
        // PendingIntent, so FLAG_UPDATE_CURRENT brings in the new extras and the new alarm
        // replaces the earlier one. FLAG_IMMUTABLE satisfies the mutability flag that API 31 and
        // above require.
        PendingIntent pintent = PendingIntent.getBroadcast(activity, inTime, _in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An exact alarm clock is used on API 31 and above when exact alarms are allowed, and
        // always below 31. Otherwise alarmMode decides. For example, alarmMode 2 on API 33 without
        // exact-alarm permission uses setAndAllowWhileIdle, 0 or less uses set, and 5 uses
        // setWindow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()){
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+delay, pintent);
            alarmManager.setAlarmClock(ac, pintent);
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+delay, pintent);
            alarmManager.setAlarmClock(ac, pintent);
        }else if(alarmMode <= 1){
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pintent);
        } else if(alarmMode <= 2){
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pintent);
        } else {
            // The alarm may fire at any time within half an hour after the target time.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, AlarmManager.INTERVAL_HALF_HOUR, pintent);
        }
        Log.d(JobTag,"set the alarm");
    }

    /**
     * Returns true once the alarm is registered and false on any exception, such as when there is
     * no current activity. No "name" extra is set here.
     */
    public static boolean SetRepeatingNotification(int inTime, long delay, String title, String message, String largeIconString, long inRepeatFrequency, int sound, String soundFileName, int vibration, int light, String largeIcon, String largeIconUrl, String smallIcon, int inFromHours, String bundle, String channel, ArrayList<NotificationAction> actions,String notifMsg, String notifMetaData) {
        String channelId;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {//For android 8.0 or higher API 26
            if(channel == null)
                channelId = "default";
            else
                channelId = channel;
            CreateChannel(channelId,title, soundFileName, light==1, vibration == 1, bundle, NotificationManager.IMPORTANCE_DEFAULT);
        } else {
            channelId = channel;
        }

        try {
            Activity activity = UnityPlayer.currentActivity;

            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Intent _in = new Intent(activity,AndroidBackgroundThread.class);
            //new intent every time to have new one for each pending notification intent

            _in.putExtra("ticker",largeIconString);//This is the useful ticker message. :)
            _in.putExtra("title",title);
            _in.putExtra("message",message);
            _in.putExtra("id",inTime);
            _in.putExtra("color",inFromHours);
            _in.putExtra("sound",sound == 1);
            _in.putExtra("soundName",soundFileName);
            _in.putExtra("vibrate",vibration == 1);
            _in.putExtra("lights",light == 1);
            _in.putExtra("l_icon",largeIcon);
            _in.putExtra("l_icon_url",largeIconUrl);
            _in.putExtra("s_icon",smallIcon);
            _in.putExtra("bundle",bundle);
            _in.putExtra("channel",channelId);
            _in.putExtra("notifMsg", notifMsg);
            _in.putExtra("notifMetaData", notifMetaData);

            Bundle _inb = new Bundle();
            _inb.putParcelableArrayList("actions", actions);
            _in.putExtra("actionsBundle", _inb);

            // The first alarm fires at now plus delay, then every inRepeatFrequency milliseconds.
            // It uses the same request-code space as SetNotification, so a shared id replaces the
            // other alarm.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, inRepeatFrequency, PendingIntent.getBroadcast(activity, inTime, _in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * PendingIntent matching ignores extras, so a bare Intent to this class with request code
     * inTime matches an alarm set by either scheduling method. A notification already on screen
     * stays.
     */
    public static void CancelPendingNotification(int inTime){
        try {
            Activity activity = UnityPlayer.currentActivity;
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Intent _in = new Intent(activity, AndroidBackgroundThread.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, inTime, _in, flags);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ClearShowingNotifications(){
        try {
            Activity activity = UnityPlayer.currentActivity;
            NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes this app's notifications that are already posted. Alarms still pending will
            // fire.
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method and the Update and Set methods below it each store one string under a fixed key
     * in the MyPrefs file.
     */
    public static void UpdatePid(Context context, String pid){
        Log.d(JobTag,"pid is found to be " + pid);
        setPrefData(context, "pid", pid);
    }

    public static void UpdateOs(Context context, String os){
        Log.d(JobTag,"os is found to be " + os);
        setPrefData(context, "os", os);
    }

    public static void UpdateCountry(Context context, String country){
        Log.d(JobTag,"country is found to be " + country);
        setPrefData(context, "country", country);
    }

    public static void UpdateCity(Context context, String val){
        Log.d(JobTag,"city is found to be " + val);
        setPrefData(context, "city", val);
    }

    public static void UpdateIsp(Context context, String val){
        Log.d(JobTag,"isp is found to be " + val);
        setPrefData(context, "isp", val);
    }

    public static void UpdateClientVersion(Context context, String val){
        Log.d(JobTag,"Server UpdateClientVersion is found to be " + val);
        setPrefData(context, "clientVersion", val);
    }

    public static void UpdateSessionId(Context context, String val){
        Log.d(JobTag,"Server UpdateSessionId is found to be " + val);
        setPrefData(context, "sessionId", val);
    }

    public static void SetStatsURL(Context context, String url){
        Log.d(JobTag,"Server URL is found to be " + url);
        setPrefData(context, "STATS_SERVER_ADDRESS", url);
    }

    /**
     * commit writes synchronously. Passing a null value to putString leaves the key absent.
     */
    private static void setPrefData(Context context, String key, String value){
        SharedPreferences.Editor editor = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The id is read only for the log line below.
        int id = intent.getIntExtra("id",0);

        final String name = intent.getStringExtra("name");
        final String notifMsg = intent.getStringExtra("notifMsg");

        Log.d(JobTag,"ASH: Recived the alarm message "+ id +", "+ name + ", "+ notifMsg);

        try {
            // Intents without notifMsg are dropped, with no notification and no Unity message.
            if (notifMsg == null) {
                Log.e(JobTag, "notifMsg is null. Cannot proceed.");
                return;
            }

            // Which path runs is decided in the callback, from the boolean result of the check.
            new ForegroundCheckTask(new ForegroundCheckTask.ForegroundCheckTaskCallback()
            {
                @Override
                public void onCheckComplete(boolean bResult)
                {
                    // In the foreground, the message goes to the Unity object named by "name" and
                    // nothing is posted to the tray. Repeating alarms name no object, so they
                    // always go to the tray.
                    if(bResult && name != null)
                    {
                        //calls a unity function in isrunning in foreground.
                        UnityPlayer.UnitySendMessage(name,"OnFGMsgReceive",notifMsg);
                    }
                    else {
                        //creates and shows a notification at the device notification tray
                        String largeIconUrl = intent.getStringExtra("l_icon_url");
                        // A notification scheduled without a large icon URL never reaches the
                        // tray. The whole intent is passed on, so the other extras travel with it.
                        if (largeIconUrl != null) {
                            new createNotification(context, intent).execute(largeIconUrl);
                        } else {
                            Log.e(JobTag, "l_icon_url is null. Cannot create notification.");
                        }
                    }
                }
            }).execute(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
