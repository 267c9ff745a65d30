package com.ixravio.ion.reporting;

import android.app.ActivityManager;
import android.content.Context;

import com.ixravio.ion.log.Logger;

import java.util.List;

/**
 * Provides a method to retrieve the application's process name.
 *
 */
public final class ProcessUtil
{
    /**
     * Returns the name of the process.
     *
     * @param context the Android context
     * @return the name of the process
     */
    public static String getProcessName(Context context)
    {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager != null ? manager.getRunningAppProcesses()
                : null;
        String processName = context.getPackageName();

        if (runningAppProcesses != null)
        {
            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses)
            {
                if (pid == info.pid)
                {
                    processName = info.processName;
                    break;
                }
            }
        }

        Logger.i("ProcessUtil", "getProcessName found " + processName);

        return processName;
    }

    /**
     * Returns whether or not the calling process is a sub-process of the package.
     *
     * @param context the context of the calling application
     * @return true if the calling process is a sub-process of the package
     */
    public static boolean isSubProcess(Context context)
    {
        String processName = getProcessName(context);
        return processName != null && processName.contains(":");
    }
}
