package com.ixravio.ion.operations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.LogMessage;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import app.background.TaskRunner;

@Instrumented
public class RemoteErrorLog {
    /**
     * Current webview version
     */
    public static String webviewVersion = "None Available";

    public final Gson gson;

    public RemoteErrorLog() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.disableHtmlEscaping();
        gson = gsonBuilder.create();
    }

    public static void addLines(final JsonArray jsonArray, final String str) {
        // Tabs become two spaces, and each run of line breaks splits once. For example,
        // "a\r\n\r\nb" gives ["a", "b"]. Trailing breaks leave no empty entry, and an empty string
        // adds one empty entry.
        String[] lines = str.replaceAll("\t", "  ").split("[\\n\\r\\f]+");
        for (String line : lines) {
            JsonPrimitive jsonLine = new JsonPrimitive(line);
            jsonArray.add(jsonLine);
        }
    }

    public static void addAllLines(final JsonArray jsonArray, final Collection<String> strCollection) {
        for (String str : strCollection) {
            addLines(jsonArray, str);
        }
    }

    /**
     * Is this Throwable a NoSpaceLeft error
     *
     * @param ex exception being tested
     * @return true if this is a no space error false otherwise
     */
    public static boolean isNoSpaceError(Throwable ex) {
        // Only a direct ErrnoException is matched. An ENOSPC wrapped as the cause of another
        // exception returns false, and null returns false.
        if (ex instanceof ErrnoException) {
            ErrnoException error = (ErrnoException) ex;
            return error.errno == OsConstants.ENOSPC;
        }
        return false;
    }

    /**
     * Creates a report and either archives it or hands it to the reporting service.
     *
     * @param context   The context to work with
     * @param reason    The reason for this error
     * @param thread    The thread that this error is associated with
     * @param exception The throwable that accompanies this error
     * @param isCrash   Whether or not this is a crash or error
     */
    public final void createAndSendReport(Context context, String reason, Thread thread, Throwable exception, boolean isCrash) {
        Logger.v("RemoteErrorLog", "createAndSendReport start");
        // With no thread given, the report names the caller's thread.
        if (thread == null) {
            thread = Thread.currentThread();
        }
        JsonArray jsonLog = createReport(context, reason, thread, exception, isCrash);

        if (isCrash) {
            // When crashing, persist the report to disk instead of starting a service.
            ReportingService.ArchiveReportTask.archive(context.getFilesDir(), gson.toJson(jsonLog));
        } else if (isNoSpaceError(exception)) {
            // On ENOSPC, let the reporting service post the error
            Logger.v("RemoteErrorLog", "reportData start");
            Intent reportIntent = new Intent(ReportingService.REPORT_ACTION);
            JsonArray jsonEnospcLog = createReport(context, "ENOSPC_ERROR_ENCOUNTERED", Thread.currentThread(), null, false);
            reportIntent.putExtra("ENOSPC_ERROR_ENCOUNTERED", gson.toJson(jsonEnospcLog));
            reportIntent.setPackage(context.getPackageName());
            try {
                // startService throws IllegalStateException when the app is in the background on
                // newer Android releases. The failure is only logged and the report is not resent.
                context.startService(reportIntent);
            } catch (IllegalStateException e) {
                Logger.d2("RemoteErrorLog", "Reporting service called from backgrounded app.");
            }
            Logger.v("RemoteErrorLog", "reportData finish");
        } else {
            sendReport(context, jsonLog);
        }
        Logger.v("RemoteErrorLog", "createAndSendReport finish");
    }

    /**
     * Creates a report for use with a service.
     *
     * @param context   The context to work with
     * @param reason    The reason for this error
     * @param thread    The thread that this error is associated with
     * @param exception The throwable that accompanies this error
     * @param isCrash   Whether or not this is a crash or error
     * @return A JSonArray that encapsulates the body of a report.
     */
    @SuppressLint("HardwareIds")
    public JsonArray createReport(Context context, String reason, Thread thread,
                                  Throwable exception, boolean isCrash) {

        JsonArray jsonLogArray = new JsonArray();

        // ExceptionInfoSegment
        JsonObject jsonExceptionInfo = new JsonObject();
        jsonLogArray.add(jsonExceptionInfo);
        if (isCrash) {
            // CrashReportVersion appears only in crash reports.
            jsonExceptionInfo.addProperty("CrashReportVersion", "2.1");
            jsonExceptionInfo.addProperty("MessageType", "CrashReport");
        } else {
            jsonExceptionInfo.addProperty("MessageType", "ErrorReport");
        }
        // The caller's reason takes precedence over the exception message. An empty string is used
        // so the key is always present.
        if (reason != null) {
            jsonExceptionInfo.addProperty("ExceptionReason", reason);
        } else if (exception != null && exception.getMessage() != null) {
            jsonExceptionInfo.addProperty("ExceptionReason", exception.getMessage());
        } else {
            jsonExceptionInfo.addProperty("ExceptionReason", "");
        }
        jsonExceptionInfo.addProperty("DeviceModel", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        jsonExceptionInfo.addProperty("DeviceName", String.format("%s %s %s", Build.USER, Build.SERIAL, Build.PRODUCT));
        jsonExceptionInfo.addProperty("DeviceOS", String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
        jsonExceptionInfo.addProperty("IpAddress", new NetworkUtil().getIpAddress());
        jsonExceptionInfo.addProperty("ThreadId", thread.toString());
        jsonExceptionInfo.addProperty("WebviewVersion", webviewVersion);
        jsonExceptionInfo.addProperty("EventIdentifier", UUID.randomUUID().toString());
        // A null context skips app, process and network fields, but the device fields above are
        // still filled.
        if (null != context) {
            jsonExceptionInfo.addProperty("AppVersion", AppUtils.getVersionName(context));
            jsonExceptionInfo.addProperty("BuildDateTime", AppUtils.getBuildDate(context));
            jsonExceptionInfo.addProperty("AppName", AppUtils.getAppLabel(context));
            jsonExceptionInfo.addProperty("PID", ProcessUtil.getProcessName(context));

            final ConnectivityManager connectionManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connectionManager) {
                final NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
                // NetworkStatus is added only when a ConnectivityManager is available. A null
                // NetworkInfo, meaning no active network, is passed through as is.
                jsonExceptionInfo.addProperty("NetworkStatus", CheckpointService.getNetworkStatus(networkInfo));
            }
        }
        DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        // In the Etc/GMT zone the "Z" pattern always prints +0000, so all timestamps are UTC
        // whatever the device zone is.
        jsonExceptionInfo.addProperty("TimeStamp", ZonedDateTime.now(ZoneId.of("Etc/GMT")).format(formatter));

        // StackTraceSegment
        JsonObject jsonStackTraceContainer = new JsonObject();
        jsonLogArray.add(jsonStackTraceContainer);
        JsonArray jsonStackTrace = new JsonArray();
        jsonStackTraceContainer.add("StackTrace", jsonStackTrace);
        if (null != exception) {
            jsonExceptionInfo.addProperty("ExceptionName", exception.getClass().getName());
            addLines(jsonStackTrace, android.util.Log.getStackTraceString(exception));
        } else {
            // Report the current thread's stack trace
            for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
                JsonPrimitive jElem = new JsonPrimitive(elem.toString());
                jsonStackTrace.add(jElem);
            }
        }

        // DebugStatementsSegment
        JsonObject jsonDebugStatementsContainer = new JsonObject();
        ArrayList<String> debugStr;
        // The matching messages are copied under Logger's lock and turned into JSON only after the
        // lock is released. Only DEBUG priority and above is kept, so VERBOSE messages are left
        // out.
        synchronized (Logger.queueLock) {
            debugStr = new ArrayList<>();
            for (LogMessage msg : Logger.recentMessages) {
                if (msg.priority >= Log.DEBUG) {
                    debugStr.add(msg.toString());
                }
            }
        }
        JsonArray jsonDebugStatements = new JsonArray();
        addAllLines(jsonDebugStatements, debugStr);
        jsonDebugStatementsContainer.add("DebugStatements", jsonDebugStatements);
        jsonLogArray.add(jsonDebugStatementsContainer);

        // LogCatSegment
        JsonObject jsonLogCatContainer = new JsonObject();
        jsonLogArray.add(jsonLogCatContainer);
        JsonArray jsonLogCat = new JsonArray();
        jsonLogCatContainer.add("LogcatStatements", jsonLogCat);

        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("logcat");
        // With "-t 100", logcat prints the last 100 lines and exits, so the read loop below
        // reaches end of stream instead of blocking. "-v time" adds a timestamp to each line.
        ArrayList<String> params = new ArrayList<>(Arrays.asList("-t", Integer.toString(100), "-v", "time"));
        ArrayList<String> logOutput = new ArrayList<>();
        cmd.addAll(params);

        // Collect recent logcat output to include in the report.
        Process process;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8 * 1024);

            String line;
            Logger.v("LogCatCollector", "Retrieving logcat output...");
            // Wait for the logcat process on a separate thread
            Thread waitHandler = new Thread(new TaskRunner(process));
            waitHandler.start();
            while ((line = reader.readLine()) != null) {
                logOutput.add(line);
            }
        } catch (IOException e) {
            Logger.log(Log.ERROR, "LogCatCollector", "collectLogCat could not retrieve data.", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.log(Log.ERROR, "LogCatCollector", "Error closing reader: ", e);
            }
        }
        addAllLines(jsonLogCat, logOutput);

        JsonArray jsonLog = new JsonArray();
        // The four segments are wrapped in one more array, so the result has the shape [[info,
        // stack, debug, logcat]].
        jsonLog.add(jsonLogArray);

        return jsonLog;
    }

    /**
     * Puts a report into the reporting service queue for upload.
     *
     * @param context The context to work with
     * @param log     The log message to upload
     */
    public void sendReport(Context context, JsonArray log) {
        Logger.v("RemoteErrorLog", "reportData start");
        Intent reportIntent = new Intent(ReportingService.REPORT_ACTION);
        // A null or empty log only starts the service; flush relies on this. A built report always
        // has size 1 here because of the outer wrapper array.
        if (null != log && log.size() > 0) {
            ReportingService.storeReport(context, gson.toJson(log));
        }
        reportIntent.setPackage(context.getPackageName());
        try {
            // If the app is backgrounded, the service does not start, but a report stored above
            // stays queued for the next sendReport or flush.
            context.startService(reportIntent);
        } catch (IllegalStateException e) {
            Logger.d2("RemoteErrorLog", "Reporting service called from backgrounded app.");
        }
        Logger.v("RemoteErrorLog", "reportData finish");
    }

    /**
     * Reports a non-fatal error
     *
     * @param context Context
     * @param reason  The reason for this error
     */
    public void reportError(Context context, String reason) {
        this.createAndSendReport(context, reason, null, null, false);
    }

    /**
     * Starts the reporting service without adding a new report
     *
     * @param context Context
     */
    public void flush(Context context) {
        Logger.i("RemoteErrorLog", "flush");
        sendReport(context, null);
    }
}
