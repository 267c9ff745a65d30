package com.ixravio.ion.operations;

import android.content.Context;

import com.ixravio.ion.log.Logger;

import handlers.DefaultHandlerHolder;

import android.util.Log;

/**
 * Uncaught exception handler which reports crashes in the app to remote services
 * and then passes the exception on to the default handler.
 */
public class IonExceptionReporter implements Thread.UncaughtExceptionHandler
{
    public RemoteErrorLog errorLog;
    public final Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;
    
    public IonExceptionReporter(final Context context)
    {
        this.errorLog = new RemoteErrorLog();
        this.context = context;
        this.defaultHandler = DefaultHandlerHolder.defaultHandler;
    }

    /**
     * The uncaughtException method is called when there is an uncaught exception
     * on a thread.
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable)
    {
        Logger.log(Log.ERROR, "IonExceptionReporter", "uncaughtException", throwable);

        try
        {
            if (RemoteErrorLog.isNoSpaceError(throwable))
            {
                Logger.log(Log.ERROR, "IonExceptionReporter", "Encountered End of Space Error: ", throwable);
                errorLog.createAndSendReport(context, "IonExceptionReporter", thread, throwable, false);
            }
            else
            {
                errorLog.createAndSendReport(context, null, thread, throwable, true);
                CheckpointService.flush(context);
            }
        }
        catch (Throwable internalThrowable)
        {
            Logger.log(Log.ERROR, "IonExceptionReporter", "Exception reporting exception: ", internalThrowable);
        }
        finally
        {
            // Pass the exception on to the default handler.
            this.defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
