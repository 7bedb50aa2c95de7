package com.prilefen.eventlistener;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * The job that JobSchedulerEventListener schedules; it runs once a network is connected and tells
 * the game object, as EventListener does.
 */
public class NetworkSchedulerService extends JobService {
    private static final String JobTag = "MFEventListener";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(JobTag, "Network job started");
        UnityPlayer.UnitySendMessage(JobSchedulerEventListener.GetGameObj(), "EventListenerCallback", "1");
        // Nothing is left running, so the job is finished here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
