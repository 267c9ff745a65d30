/*
 * Captures one log call's arguments together with the calling thread's identity and the wall-clock
 * time, all at construction, so the fields are fixed once built. The two renderings build on
 * threadInfo: formatMessage prefixes it to the message, and toString adds a timestamp, level
 * letter, tag, process id and any stack trace. The timestamp pattern is one shared static
 * instance, so toString locks it before formatting.
 */
package com.ixravio.ion.log;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * POJO of the arguments passed to a log call, plus current thread information.
 */
public class LogMessage
{
    /**
     * Read once when the class loads, so every message carries the same process id.
     */
    public static final int processId = android.os.Process.myPid();
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside the
     * synchronized block in toString.
     */
    public static final @SuppressLint("SimpleDateFormat") DateFormat timestampFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss.SSS z");

    public final int priority;
    public final String tag;
    public final String message;
    public final Throwable throwable;

    // Thread info.
    public final long timeMillis;
    public final long threadId;
    public final int threadPriority;
    public final String threadName;
    public final String threadGroupName;

    /**
     * Thread details come from whichever thread runs the constructor, so the message must be built
     * on the thread that made the log call.
     */
    public LogMessage(final String tag, final String message, final int priority, final Throwable throwable)
    {
        this.priority = priority;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;

        final Thread t = Thread.currentThread();
        this.timeMillis = System.currentTimeMillis();
        this.threadId = t.getId();
        this.threadPriority = t.getPriority();
        this.threadName = t.getName();
        // getThreadGroup returns null once a thread has terminated, so the group name falls back
        // to an empty string.
        this.threadGroupName = t.getThreadGroup() != null ? t.getThreadGroup().getName() : "";
    }

    @SuppressLint("DefaultLocale")
    public final String threadInfo()
    {
        // For example, thread 12 named "main" at priority 5 in group "main" gives
        // "Thread-12[main,5,main] ", with a trailing space before the message.
        return String.format("Thread-%d[%s,%s,%s] ",
            this.threadId, this.threadName, this.threadPriority, this.threadGroupName);
    }

    @SuppressLint("DefaultLocale")
    public String formatMessage()
    {
        return String.format("%s%s", this.threadInfo(), this.message);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        String stacktrace = "";
        if (throwable != null)
        {
            // The leading newline puts the stack trace on its own lines after the message.
            stacktrace += "\n" + Log.getStackTraceString(throwable);
        }

        String timestamp;
        final DateFormat format = LogMessage.timestampFormat;
        // Locking on the shared formatter keeps concurrent toString calls from corrupting its
        // internal calendar state.
        synchronized (format)
        {
            timestamp = format.format(new Date(this.timeMillis));
        }

        final String level;
        switch (priority)
        {
        case Log.VERBOSE:
        {
            level = "V/";
            break;
        }
        case Log.DEBUG:
        {
            level = "D/";
            break;
        }
        case Log.INFO:
        {
            level = "I/";
            break;
        }
        case Log.WARN:
        {
            level = "W/";
            break;
        }
        case Log.ERROR:
        {
            level = "E/";
            break;
        }
        case Log.ASSERT:
        {
            level = "A/";
            break;
        }
        default:
        {
            // A priority outside the six android.util.Log levels gets no level prefix.
            level = "";
            break;
        }
        }

        // %5d right-pads the process id to five characters, so 812 prints as "  812".
        return String.format("%s %s %s (%5d): %s %s %s",
            timestamp, level, this.tag, LogMessage.processId, this.threadInfo(), this.message, stacktrace);
    }
}
