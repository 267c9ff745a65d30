/*
 * Keeps process-wide static authentication state and a single scheduler that polls session status.
 * setState updates the static field and the application together and requires
 * IonApplication.instance to be an IonAuthnApplication.
 */
package com.ixravio.ion.security;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SSOAuthnStateTracker {
    public static ScheduledExecutorService executor;
    public static AuthnState state = AuthnState.AUTH_PENDING;
    public static boolean statusReceived = false;
    public static boolean enabled = true;

    public static void setState(AuthnState newState) {
        IonAuthnApplication app = (IonAuthnApplication)IonApplication.instance;
        state = newState;
        app.setAuthnState(newState);
    }

    /** Starts or stops the periodic session status polling (every 30 seconds). */
    public static void setStatusPolling(boolean enable) {
        if (enable) {
            synchronized(SSOAuthnStateTracker.class) {
                // Checking under the class lock means repeated enable calls create only one
                // scheduler; the first poll runs after 30 seconds.
                if (executor == null) {
                    executor = Executors.newSingleThreadScheduledExecutor();
                    executor.scheduleAtFixedRate(SessionStatusPoller.INSTANCE, 30, 30, TimeUnit.SECONDS);
                }
            }
        } else {
            synchronized (SSOAuthnStateTracker.class) {
                if (executor != null) {
                    // Shutdown stops later runs, and clearing the field lets a later enable build
                    // a new executor.
                    executor.shutdown();
                    executor = null;
                    return;
                }
                return;
            }
        }
    }
}
