/*
 * Schedules one background job, with id 0, that targets NetworkSchedulerService and may run once
 * any network is available. It also keeps the Unity object name in a static field that GetGameObj
 * exposes.
 */
package com.prilefen.eventlistener;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class JobSchedulerEventListener {
    /**
     * Static, so the name stays reachable through GetGameObj without holding an instance.
     */
    private static String gameObj;
    private static JobSchedulerEventListener instance;
    private final String JobTag = "MFEventListener";
    /**
     * Job id 0; scheduling again with the same id replaces any pending job that has it.
     */
    private final int JOB_SCHEDULER_VALUE = 0;
    private Context unityContext;

    private JobSchedulerEventListener(Context activityContext, String gameObject) {
        gameObj = gameObject;
        Log.d(JobTag, "Inside NetworkSchedulerService");

            unityContext = activityContext;
            ComponentName jobService = new ComponentName(unityContext, NetworkSchedulerService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_SCHEDULER_VALUE, jobService);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Zero latency plus the any-network constraint lets the job run as soon as a network
            // exists.
            builder.setMinimumLatency(0);
            JobScheduler scheduler = (JobScheduler) unityContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            Log.d(JobTag, "Inside EventListenerNew scheduler");

            scheduler.schedule(builder.build());
            Log.d(JobTag, "Inside EventListenerNew schedule");
    }

    /**
     * Guarded by the static instance, so scheduling happens once per process; later calls keep the
     * first game object name.
     */
    public static void initialize(Context context, String gameObject) throws Exception {
        Log.d("MFEventListener", "Inside initialize");
        if (instance == null) {
            instance = new JobSchedulerEventListener(context, gameObject);
        }
    }

    public static String GetGameObj() { return gameObj;}
}
