package com.ixravio.ion.log;

/**
 * Class capable of delivering the given log entry to some external channel.
 */
public interface LogHandler
{
    /**
     * Submits the given LogMessage to the handler instance's destination.
     *
     * @param priority the log level as defined in {@code android.util.Log}, such as, {@code android.util.Log.INFO}.
     * @param tag  An identifier for the portion of the application that is logging the message.
     * @param message  The message to be written to the log.
     * @param throwable  The throwable associated with the message, or null.
     * @throws Exception if there is an error delivering the log message.
     */
    public void deliver(int priority, String tag, String message, Throwable throwable) throws Exception;
}
