/*
 * Works in two steps. doInBackground downloads the first URL passed to execute and decodes it to a
 * Bitmap, returning null on any failure. onPostExecute, on the main thread, then builds and posts
 * the notification from the extras of the intent given at construction. The id extra is both the
 * notification id and the request code of every PendingIntent made here: getOpenIntent makes the
 * content intent and one intent per button, and getIconId turns drawable names into resource ids
 * with fallbacks. The sound, vibrate and lights extras are merged into one defaults mask.
 */
package com.prilefen.notificationandroidhandler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the large icon from the URL given to execute, then posts the notification that the alarm
 * intent's extras (written by AndroidBackgroundThread.SetNotification) describe.
 */
public class createNotification extends AsyncTask<String, Void, Bitmap> {

    private static final String JobTag = "MFLocalNotif";
    private final Context context;
    private final Intent intent;

    public createNotification(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // A missing or malformed URL throws here and ends in the catch below, the same as a
            // failed download.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for bytes that are not an image, which is then treated
                // as no icon fetched.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed by the try-with-resources before this finally disconnects
                // the connection.
                connection.disconnect();
            }
        } catch (Exception e) {
            // The notification is still posted, with the bundled large icon if there is one.
            Log.e(JobTag, "Large icon not fetched: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap largeIcon) {
        // A missing id extra gives 0, which is then both the notification id and the request code.
        int id = intent.getIntExtra("id", 0);
        String channel = intent.getStringExtra("channel");
        // A missing channel extra falls back to the channel id "default".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel == null ? "default" : channel)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setTicker(intent.getStringExtra("ticker"))
                .setSmallIcon(getIconId(intent.getStringExtra("s_icon")))
                .setColor(intent.getIntExtra("color", 0))
                .setAutoCancel(true)
                .setContentIntent(getOpenIntent(id, null));

        String largeIconName = intent.getStringExtra("l_icon");
        // A downloaded icon wins; the l_icon resource is decoded only when the download gave
        // nothing and a name is set. An unknown name resolves through getIconId to the app icon.
        if (largeIcon == null && largeIconName != null && !largeIconName.isEmpty()) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), getIconId(largeIconName));
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // Example: sound set with no soundName, plus vibrate, gives DEFAULT_SOUND |
        // DEFAULT_VIBRATE = 1 | 2 = 3. A named sound is set with setSound and is kept out of the
        // mask.
        int defaults = 0;
        if (intent.getBooleanExtra("sound", false)) {
            String soundName = intent.getStringExtra("soundName");
            if (soundName != null && !soundName.isEmpty()) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName));
            } else {
                defaults |= NotificationCompat.DEFAULT_SOUND;
            }
        }
        if (intent.getBooleanExtra("vibrate", false)) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        if (intent.getBooleanExtra("lights", false)) {
            defaults |= NotificationCompat.DEFAULT_LIGHTS;
        }
        builder.setDefaults(defaults);

        Bundle actionsBundle = intent.getBundleExtra("actionsBundle");
        // The buttons sit under the "actions" key inside the bundle; a missing bundle or list
        // means no buttons.
        ArrayList<NotificationAction> actions = actionsBundle == null ? null : actionsBundle.getParcelableArrayList("actions");
        if (actions != null) {
            for (NotificationAction action : actions) {
                // Every button shares the request code id and differs only by its identifier, so
                // two buttons with the same identifier share one PendingIntent.
                builder.addAction(getIconId(action.getIcon()), action.getTitle(), getOpenIntent(id, action.getIdentifier()));
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notify with an id that is already showing replaces that notification.
        notificationManager.notify(id, builder.build());
        Log.d(JobTag, "Notification " + id + " posted");
    }

    /**
     * Opens the activity named by "bundle" (else the app's launch activity) with notifMsg and
     * notifMetaData; a button's intent carries its identifier as the action, which keeps the
     * pending intents apart.
     */
    private PendingIntent getOpenIntent(int requestCode, String action) {
        String activityName = intent.getStringExtra("bundle");
        Intent open = activityName == null || activityName.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, activityName);
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so a
        // bare intent is used instead.
        if (open == null) {
            open = new Intent();
        }
        // The content intent gets a null action, which sets it apart from every button intent that
        // has an identifier.
        open.setAction(action);
        open.putExtra("notifMsg", intent.getStringExtra("notifMsg"));
        open.putExtra("notifMetaData", intent.getStringExtra("notifMetaData"));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT puts these extras into an equal PendingIntent that already exists,
        // and FLAG_IMMUTABLE is what newer Android versions require for such intents.
        return PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Lookup order is the named drawable, then the app icon, then the system default;
     * getIdentifier returns 0 for an unknown name, so a missing ic_play falls back to the app
     * icon.
     */
    private int getIconId(String name) {
        int iconId = name == null || name.isEmpty() ? 0
                : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (iconId == 0) {
            iconId = context.getApplicationInfo().icon;
        }
        return iconId != 0 ? iconId : android.R.drawable.sym_def_app_icon;
    }
}
