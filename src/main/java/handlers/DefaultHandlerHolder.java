package handlers;

/**
 * The uncaught-exception handler that was in place before the app installed its own.
 */
public final class DefaultHandlerHolder {
    public static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
}
