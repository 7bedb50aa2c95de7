/*
 * Answers on the main thread whether this app's process is in the foreground. doInBackground looks
 * through the running processes for one with foreground importance whose name is exactly the
 * package name, and it returns false when the list is null or nothing matches. onPostExecute
 * passes that Boolean to the callback given at construction. Only the first Context passed to
 * execute is read.
 */
package com.prilefen.notificationandroidhandler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Finds, off the main thread, whether this app's process is in the foreground, and reports it on
 * the main thread.
 */
public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

    public interface ForegroundCheckTaskCallback {
        void onCheckComplete(boolean bResult);
    }

    private final ForegroundCheckTaskCallback callback;

    public ForegroundCheckTask(ForegroundCheckTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        Context context = params[0].getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean inForeground) {
        callback.onCheckComplete(inForeground);
    }
}
