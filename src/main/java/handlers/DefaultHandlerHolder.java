package handlers;

import app.background.IgnoringExceptionHandler;

/**
 * The uncaught-exception handler that was in place before the app installed its own; where there was
 * none, a handler that takes the exception no further.
 */
public final class DefaultHandlerHolder {
    /**
     * Read once, when the class initialises. It must load before the app installs its own handler,
     * or it would hold that one.
     */
    public static final Thread.UncaughtExceptionHandler defaultHandler =
            Thread.getDefaultUncaughtExceptionHandler() != null ? Thread.getDefaultUncaughtExceptionHandler() : IgnoringExceptionHandler.instance;
}
