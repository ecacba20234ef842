/*
 * Kills the app's own process once no tracked activity has been resumed for a set number of
 * seconds. The constructor seeds both lists with the main activity and registers lifecycle
 * callbacks on its Application. Each resume cancels the pending kill, and each pause restarts the
 * countdown from the full delay. When the delayed task finally runs and no activity is active, it
 * finishes every alive activity and then kills the process. The static instance field points at
 * the most recently constructed object.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SFLProcessKiller
{
    public static SFLProcessKiller instance = null;

    private Activity mainActivity;
    private int processKillTimeSeconds;
    private Handler processKillHandler;
    private boolean enableLogging;

    /**
     * Activities created and not yet destroyed; these are the ones finished before the process is
     * killed.
     */
    private List<Activity> aliveActivityList = new ArrayList<>();
    /**
     * Activities currently resumed; a non-empty list stops the kill task from proceeding.
     */
    private List<Activity> activeActivityList = new ArrayList<>();

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            aliveActivityList.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity)
        {

        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // The main activity is already in the list from the constructor, so its own resume
            // event must not add it a second time.
            if (!activeActivityList.contains(activity))
            {
                activeActivityList.add(activity);

            }

            clearProcessKillTimer();
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            activeActivityList.remove(activity);

            // Restarting rather than just starting means a pause always waits the full delay, even
            // if an earlier countdown was already running.
            startProcessKillTimer();
        }

        @Override
        public void onActivityStopped(Activity activity)
        {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {

        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            aliveActivityList.remove(activity);
        }
    };

    private Runnable processKillTask = new Runnable() {
        @Override
        public void run()
        {
            try
            {
                if (enableLogging)
                {
                    for (Activity activity : aliveActivityList)
                    {
                        Log.i("SFLProcessKiller", "Process kill task, alive activity = " + activity.toString());
                    }
                }

                // An activity resumed without cancelling the timer, so the countdown is scheduled
                // again instead of killing the process.
                if(activeActivityList.size() > 0)
                {
                    startProcessKillTimer();
                    return;
                }

                // Finishing every activity before killing the process lets each one run its normal
                // teardown first.
                for (Activity activity : aliveActivityList)
                {
                    activity.finish();
                }

                die();
            }
            catch (Throwable t)
            {
                if (enableLogging)
                {
                    Log.e("SFLProcessKiller", "Exception", t);
                }
            }
        }
    };

    public SFLProcessKiller(Activity mainActivity, int processKillTimeSeconds, boolean enableLogging)
    {
        instance = this;

        this.mainActivity = mainActivity;
        this.processKillTimeSeconds = processKillTimeSeconds;
        this.enableLogging = enableLogging;

        if(mainActivity != null)
        {
            aliveActivityList.add(mainActivity);

            // Counted as active because it already exists before the callbacks are registered.
            activeActivityList.add(mainActivity);

            Application application = mainActivity.getApplication();

            if (application != null)
            {
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    private void startProcessKillTimer()
    {
        if(enableLogging)
        {
            Log.i("SFLProcessKiller", "Starting process kill timer");
        }

        try
        {
            // A delay of zero or less disables the timer entirely, so the process is never killed.
            if(processKillTimeSeconds > 0)
            {
                if (processKillHandler == null)
                {
                    // With no Looper argument, the Handler binds to the calling thread's Looper,
                    // which here is the thread delivering the lifecycle callbacks.
                    processKillHandler = new Handler();
                }

                // Dropping anything still queued keeps at most one kill task pending.
                processKillHandler.removeCallbacksAndMessages(null);
                // Converts seconds to milliseconds; for example, 30 becomes 30000.
                processKillHandler.postDelayed(processKillTask, processKillTimeSeconds * 1000);
            }
        }
        catch (Throwable t)
        {
            if(enableLogging)
            {
                Log.e("SFLProcessKiller", "Exception", t);
            }
        }
    }

    private void clearProcessKillTimer()
    {
        if(enableLogging)
        {
            Log.i("SFLProcessKiller", "Clearing process kill timer");
        }

        try
        {
            if (processKillHandler != null)
            {
                processKillHandler.removeCallbacksAndMessages(null);
            }
        }
        catch (Throwable t)
        {
            if(enableLogging)
            {
                Log.e("SFLProcessKiller", "Exception", t);
            }
        }
    }

    private void die()
    {
        try
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Throwable t)
        {

        }
    }
}
