package com.ixravio.ion.security;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Records the time of the last user activity and runs the [SessionActivityPinger] task every 30 seconds.
 *
 * The task is scheduled at a fixed rate only once; the scheduling is skipped if an [executor] already exists,
 * so later calls only update the last activity time.
 */
public final class SSOActivityTransmitter {

   public static ScheduledExecutorService executor = null;
   public static long lastActivityTime = System.currentTimeMillis();

    /**
     * Call to start the SessionActivityPinger task.
     */
    public static void start() {
        lastActivityTime = System.currentTimeMillis();
        if (executor == null) {
            synchronized (SSOActivityTransmitter.class) {
                if (executor == null) {
                    executor = Executors.newSingleThreadScheduledExecutor();
                    executor.scheduleAtFixedRate(ActivityHeartbeatTask.instance, 0, 30, TimeUnit.SECONDS);
                }
            }
        }
    }

}
