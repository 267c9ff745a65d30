package com.ixravio.ion.log;

import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * The single public logging API.
 * <p>
 * Every log message is passed to each {@link LogHandler} in {@link Logger#handlers}.
 */
public final class Logger
{
    public static final String tag = "Logger";

    /**
     * The maximum number of the most recent log messages which will be kept
     * before the oldest messages get removed.
     */
    private static final int MAX_STORED_MESSAGES = 100;

    /**
     * Sets whether messages are also written to the Android log. Off by default.
     */
    public static boolean enabled = false;

    /**
     * List for caching the most recent log messages, as they are logged, up to a
     * certain extent. The size is {@link Logger#MAX_STORED_MESSAGES}.
     */
    public static final Queue<LogMessage> recentMessages = new LinkedList<LogMessage>();

    /**
     * Mutex for access to the recent messages list.
     */
    public static final Object queueLock = new Object();

    /**
     * List of handlers which {@link Logger#log(int, String, String, Throwable)} will invoke
     * {@link LogHandler#deliver(int, String, String, Throwable)} after optionally publishing to Android's
     * in-application logging subsystem.
     */
    public static final Set<LogHandler> handlers = new HashSet<LogHandler>();

    /**
     * Logs a verbose message
     *
     * @param tag An identifier for the portion of the application that is logging the message.
     * @param message The message to be written to the log.
     */
    public static void v(final String tag, final String message)
    {
        log(Log.VERBOSE, tag, message, null);
    }

    /**
     * Logs an informational message
     *
     * @param tag An identifier for the portion of the application that is logging the message.
     * @param message The message to be written to the log.
     */
    public static void i(final String tag, final String message)
    {
        log(Log.INFO, tag, message, null);
    }

    /**
     * Logs a debug message
     *
     * @param tag An identifier for the portion of the application that is logging the message.
     * @param message The message to be written to the log.
     */
    public static void d2(final String tag, final String message)
    {
        log(Log.DEBUG, tag, message, null);
    }

    /**
     * Logs a warning message
     *
     * @param tag An identifier for the portion of the application that is logging the message.
     * @param message The message to be written to the log.
     */
    public static void w(final String tag, final String message)
    {
        log(Log.WARN, tag, message, null);
    }

    /**
     * Logs an error message
     *
     * @param tag An identifier for the portion of the application that is logging the message.
     * @param message The message to be written to the log.
     */
    public static void e2(final String tag, final String message)
    {
        log(Log.ERROR, tag, message, null);
    }

    // The call forms used across the code base, each the same as the level it names.
    public static void d(final String tag, final String message)
    {
        log(Log.DEBUG, tag, message, null);
    }

    public static void debug(final String tag, final String message)
    {
        log(Log.DEBUG, tag, message, null);
    }

    public static void logMessage(final String tag, final String message)
    {
        log(Log.DEBUG, tag, message, null);
    }

    public static void e(final String tag, final String message)
    {
        log(Log.ERROR, tag, message, null);
    }

    public static void error(final String tag, final String message)
    {
        log(Log.ERROR, tag, message, null);
    }

    public static void info(final String tag, final String message)
    {
        log(Log.INFO, tag, message, null);
    }

    public static void verbose(final String tag, final String message)
    {
        log(Log.VERBOSE, tag, message, null);
    }

    public static void e(final int level, final String tag, final String message, final Throwable throwable)
    {
        log(level, tag, message, throwable);
    }

    public static void l(final int level, final String tag, final String message, final Throwable throwable)
    {
        log(level, tag, message, throwable);
    }

    /**
     * Records the given message. If enabled, the logging call is forwarded to
     * the Android Log.
     *
     * @param level  Log level, such as, {@code Log.VERBOSE}.
     * @param tag  An identifier for the portion of the application that is logging the message.
     * @param message  The message to be written to the log.
     * @param throwable Throwable (stack trace), or null.
     */
    public static void log(final int level, final String tag, final String message, final Throwable throwable)
    {
        if ((message == null) || (tag == null))
        {
            return;
        }

        final LogMessage logMessage = new LogMessage(tag, message, level, throwable);

        if (enabled)
        {
            switch (level)
            {
            case Log.VERBOSE:
                Log.v(tag, logMessage.formatMessage(), throwable);
                break;

            case Log.DEBUG:
                Log.d(tag, logMessage.formatMessage(), throwable);
                break;

            case Log.INFO:
                Log.i(tag, logMessage.formatMessage(), throwable);
                break;

            case Log.WARN:
                Log.w(tag, logMessage.formatMessage(), throwable);
                break;

            case Log.ERROR:
            default:
                Log.e(tag, logMessage.formatMessage(), throwable);
                break;
            }
        }

        synchronized (Logger.queueLock)
        {
            if (Logger.recentMessages.size() >= MAX_STORED_MESSAGES)
            {
                Logger.recentMessages.poll();
            }

            Logger.recentMessages.add(logMessage);

            for (final LogHandler nextHandler : Logger.handlers)
            {
                try
                {
                    nextHandler.deliver(level, tag, message, throwable);
                }
                catch (final Exception exception)
                {
                    if (enabled)
                    {
                        Log.e(Logger.tag, String.format("Error submitting log to %1$s.",
                            nextHandler.getClass().getSimpleName()), exception);
                    }
                }
            }
        }
    }
}
