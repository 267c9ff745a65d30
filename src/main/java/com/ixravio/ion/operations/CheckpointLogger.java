package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Validate;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is to be used to create a rest log request that works with the
 * checkpoints logging service.
 */
@Instrumented
public class CheckpointLogger
{
    /**
     * Builds a checkpoint json object event, using the given values and device info, ready to be sent off.
     */
    public static JsonObject buildEventJson(Checkpoint checkpoint, Context context)
    {
        final JsonObject json = new JsonObject();

        // addProperty stores JSON null for a null string, so EventName and SubEventName are always
        // present, possibly as null.
        json.addProperty("EventName", checkpoint.eventName);
        json.addProperty("SubEventName", checkpoint.subEventName);

        // MetaData, unlike the two names, is left out entirely when null.
        if (checkpoint.metaData != null)
        {
            json.addProperty("MetaData", checkpoint.metaData);
        }

        // How long from the start of the application to when this log entry is made.
        json.addProperty("Offset", checkpoint.offsetNanos);
        json.addProperty("ProcessStartTime", CheckpointService.processStartTime);

        // Wall clock time for the event.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. With UTC,
        // the Z suffix always renders as +0000, e.g. 14:05:09.123+0000.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.addProperty("EventTime", sdf.format(checkpoint.timestamp));

        // Application info.
        json.addProperty("AppName", AppUtils.getAppLabel(context));
        json.addProperty("Version", AppUtils.getVersionName(context));
        json.addProperty("ProcessId", android.os.Process.myPid());
        json.addProperty("ProcessName", ProcessUtil.getProcessName(context));
        // Thread.toString gives the thread's name, priority and group, not a numeric id.
        json.addProperty("ThreadId", Thread.currentThread().toString());

        // Device info & network info.
        json.addProperty("DeviceOS", String.format(Locale.getDefault(), "Android %d",
            Build.VERSION.SDK_INT));
        json.addProperty("DeviceModel", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        json.addProperty("IpAddress", new NetworkUtil().getIpAddress());

        // Network status.
        ConnectivityManager connMgr = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager the NetworkStatus key is omitted.
        if (connMgr != null)
        {
            json.addProperty("NetworkStatus", CheckpointService.getNetworkStatus(connMgr.getActiveNetworkInfo()));
        }

        return json;
    }

    /**
     * Logs a checkpoint event
     *
     * @param context The application context
     * @param checkpoint The checkpoint to log
     */
    public static void logEvent(final Context context, final Checkpoint checkpoint)
    {
        // Checks that context is not null
        Validate.checkNotNull(context, "Context passed to logEvent");
        // Checks that EventName is not empty
        Validate.checkNotEmpty(checkpoint.eventName, "EventName passed to logEvent");

        Intent intent = new Intent(CheckpointService.serviceAction);
        // Restrict the intent to this application's package.
        intent.setPackage(context.getPackageName());

        final JsonObject json = buildEventJson(checkpoint, context);

        // The event is queued before the service start, so it stays queued even if startService
        // throws below.
        CheckpointService.enqueue(json);

        try
        {
            // On API 26 and later, starting a service from the background throws
            // IllegalStateException. The event remains in the queue.
            context.startService(intent);
        }
        catch (IllegalStateException ex)
        {
            // This fails because we called this from a backgrounded context.
            Logger.d2("CheckpointLogger", "Checkpoint service called from backgrounded app.");
        }
    }

    /**
     * Logs a checkpoint event
     *
     * @param context The application context
     * @param eventName The name of the event
     */
    public static void logSimpleEvent(final Context context, final String eventName)
    {
        logEvent(context, new Checkpoint(eventName, null, null));
    }
}
