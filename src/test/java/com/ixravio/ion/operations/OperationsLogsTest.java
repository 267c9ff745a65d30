package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixravio.ion.security.AuthTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J15: error reports and checkpoints reach the operations logs of the signed-in user's server. */
@RunWith(RobolectricTestRunner.class)
public class OperationsLogsTest extends AuthTestSupport {

    @Test
    public void reportsAndCheckpointsAreUploaded() throws Exception {
        signIn();
        // The server already holds batches after sign-in. New batches are counted from this index.
        int batches = server.logBatches().size();
        File reports = ReportingService.ArchiveReportTask.getDirectory(app.getFilesDir());

        new IonAuthnRemoteErrorLog().reportError(app, "scanner jammed");
        // The error is first written as a report file. It is uploaded only when the reporting
        // service runs.
        await(() -> reports.list() != null && reports.list().length == 1);
        // The service starts with the intent the app itself asked for, so its action matches.
        Robolectric.buildService(IonAuthnReportingService.class, next(ReportingService.serviceAction)).create().startCommand(0, 1);
        await(() -> reports.list().length == 0);
        assertTrue(server.logBatches().get(batches).contains("scanner jammed"));

        IonAuthnCheckpointLogger.logSimpleEvent(app, "FIRST_EVENT");
        IonAuthnCheckpointLogger.logSimpleEvent(app, "SECOND_EVENT");
        Robolectric.buildService(IonAuthnCheckpointService.class, next(CheckpointService.serviceAction)).create().startCommand(0, 1);
        // Two new batches, the report first and then the checkpoints, so the checkpoints sit at
        // batches + 1.
        await(() -> server.logBatches().size() == batches + 2);
        String batch = server.logBatches().get(batches + 1);
        // Both events go in one batch, together with the signed-in user.
        assertTrue(batch.contains("FIRST_EVENT") && batch.contains("SECOND_EVENT") && batch.contains("\"UserId\":\"alice\""));
        assertEquals(0, CheckpointService.pendingCheckpoints.size());
    }

    @Test
    public void aCrashIsKeptUntilASessionCanTakeIt() throws Exception {
        File reports = ReportingService.ArchiveReportTask.getDirectory(app.getFilesDir());
        IonAuthnCheckpointLogger.logSimpleEvent(app, "BEFORE_CRASH");
        // The crash writes its report at once. The pending checkpoints reach disk only later.
        app.exceptionReporter.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals(1, reports.list().length);
        await(() -> CheckpointService.pendingCheckpoints.size() == 0); // archived to disk

        IonAuthnCheckpointService checkpoints = Robolectric.buildService(IonAuthnCheckpointService.class).create().get();
        // Without a session the checkpoints are not sent; they go back into the queue.
        checkpoints.onHandleIntent(null); // no session: queued again
        await(() -> CheckpointService.pendingCheckpoints.toString().contains("BEFORE_CRASH"));

        signIn();
        checkpoints.onHandleIntent(null);
        // After sign-in, both the queued checkpoints and the crash report reach the server, and
        // the report directory ends empty.
        new IonAuthnRemoteErrorLog().flush(app);
        Robolectric.buildService(IonAuthnReportingService.class, next(ReportingService.serviceAction)).create().startCommand(0, 1);
        await(() -> String.join("", server.logBatches()).contains("BEFORE_CRASH"));
        await(() -> String.join("", server.logBatches()).contains("boom") && reports.list().length == 0);
    }

    /** The next service start of that action, as the app asked Android for it. */
    private Intent next(String action) {
        // Consumes started services until one has the action. Earlier ones are dropped, so
        // successive calls take the starts in order.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no service started for " + action);
    }
}
