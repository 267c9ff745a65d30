package com.ixravio.ion.operations;

import android.app.IntentService;
import android.content.Intent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.UUID;

import app.background.DeferredTask;

/**
 * Uploads the error and crash reports that are stored on disk, one request a report; a report is
 * deleted once the server took it.
 */
public abstract class ReportingService extends IntentService {
    public static final String TAG = "ReportingService";
    public static final String serviceAction = "com.ixravio.ion.operations.REPORT";
    /**
     * Same action string as serviceAction.
     */
    public static final String REPORT_ACTION = serviceAction;
    public static final String appSessionExtra = "com.ixravio.ion.operations.APP_SESSION";

    public ReportingService() {
        super("ReportingService");
    }

    /**
     * Subclasses supply the transmitter; a new one is made for each handled intent.
     */
    public abstract ServerTransmitter createTransmitter();

    /**
     * Stores a report on disk, to be sent by the service.
     */
    public static void storeReport(Context context, String json) {
        // Posting to the main looper makes DeferredTask run on the main thread, whichever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(new DeferredTask(context, json));
    }

    /**
     * Restores the session cookie of the app that sent the intent ("appId;sessionId").
     */
    public static void prepareIntent(Intent intent) {
        String appSession = intent.getStringExtra(appSessionExtra);
        // Without the extra or a default cookie handler there is nothing to restore.
        if (appSession == null || CookieHandler.getDefault() == null) {
            return;
        }
        String[] parts = appSession.split(";", 2);
        // A literal "null" in either part means nothing is restored.
        if (parts.length < 2 || "null".equals(parts[0]) || "null".equals(parts[1])) {
            return;
        }
        try {
            // Stored as if the server had sent Set-Cookie for that URI.
            CookieHandler.getDefault().put(new URI(parts[0]), Collections.singletonMap("Set-Cookie",
                    Collections.singletonList("_ion_server_session=" + parts[1])));
        } catch (Exception e) {
            // Any failure, including a malformed URI, is logged and not rethrown.
            Logger.log(Log.ERROR, TAG, "Could not restore the session cookie", e);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        ServerTransmitter transmitter = createTransmitter();
        // A null intent is treated as a plain upload run.
        String enospcReport = intent != null ? intent.getStringExtra("ENOSPC_ERROR_ENCOUNTERED") : null;
        // An out-of-space report is sent on its own; the stored reports wait for a later intent.
        if (enospcReport != null) {
            transmitter.sendBatch(enospcReport, new ReportSendListener(this));
            return;
        }
        // Until the transmitter is ready, the files stay on disk for the next intent.
        if (!transmitter.isReadyToSend()) {
            return;
        }
        File[] reports = ArchiveReportTask.getDirectory(getFilesDir()).listFiles();
        // listFiles gives null when the directory is missing or unreadable, e.g. before any report
        // was stored.
        if (reports == null) {
            return;
        }
        // One request per file; each listener holds its own file and deletes it on success.
        for (File report : reports) {
            try {
                ReportFileSendListener listener = new ReportFileSendListener(this);
                listener.file = report;
                transmitter.sendBatch(FileUtils.readFileToString(report, Charsets.UTF_8), listener);
            } catch (IOException e) {
                // An unreadable file is skipped and left on disk, and the rest are still sent.
                Logger.log(Log.ERROR, TAG, "Could not read report " + report.getName(), e);
            }
        }
    }

    /**
     * Writes a report to a new file of the report directory.
     */
    public static class ArchiveReportTask extends AsyncTask<String, Void, Void> {
        public final File filesDir;

        public ArchiveReportTask(File filesDir) {
            this.filesDir = filesDir;
        }

        public static File getDirectory(File filesDir) {
            return new File(filesDir, "reports");
        }

        public static void archive(File filesDir, String json) {
            try {
                // Random UUID names keep reports from overwriting each other; FileUtils creates
                // the reports directory if it is missing.
                FileUtils.writeStringToFile(new File(getDirectory(filesDir), UUID.randomUUID().toString()), json,
                        Charsets.UTF_8);
            } catch (IOException e) {
                // On a write failure the report is only logged and not kept.
                Logger.log(Log.ERROR, TAG, "Could not store the report", e);
            }
        }

        @Override
        protected Void doInBackground(String... reports) {
            // Each report gets its own file; a call without reports writes nothing.
            for (String report : reports) {
                archive(filesDir, report);
            }
            return null;
        }
    }
}
