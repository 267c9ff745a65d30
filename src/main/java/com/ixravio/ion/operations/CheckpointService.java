/*
 * Collects checkpoint events in a shared in-memory JSON array and sends them as one batch when the
 * service handles an intent. Each batch first takes every archived file, then the live queue, so
 * older events come first. A batch that cannot be sent, or that the server rejects, is handed to a
 * TaskRunner on the main thread. Every read and write of the shared array is synchronized on it,
 * because enqueue, the service and the tasks run on different threads. Subclasses choose the
 * transport through createTransmitter.
 */
package com.ixravio.ion.operations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.google.common.base.Charsets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import app.background.TaskRunner;

/**
 * Sends the queued checkpoint events to the server in one batch. Events that can't be sent are
 * queued again; on a crash the queue is archived to disk and sent with the next batch.
 */
public abstract class CheckpointService extends IntentService {
    public static final String TAG = "CheckpointService";
    public static final String serviceAction = "com.ixravio.ion.operations.CHECKPOINT";
    /**
     * Both process-start values are taken once, when the class loads, and then stay fixed for the
     * life of the process.
     */
    public static final long processStartElapsedRealtime = SystemClock.elapsedRealtime();
    public static final String processStartTime =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
    /**
     * The one queue shared by enqueue, the service and both tasks; it is guarded by synchronizing
     * on itself.
     */
    public static final JsonArray pendingCheckpoints = new JsonArray();

    public CheckpointService() {
        super("CheckpointService");
    }

    /**
     * Called once for each batch that is not empty, so a new transmitter is made per send.
     */
    public abstract ServerTransmitter createTransmitter();

    /**
     * @return the type name of the active network, or NONE when there is no connection
     */
    public static String getNetworkStatus(NetworkInfo networkInfo) {
        // For example, a connected Wi-Fi network gives its type name, such as "WIFI"; a null or
        // disconnected network gives "NONE".
        return networkInfo != null && networkInfo.isConnected() ? networkInfo.getTypeName() : "NONE";
    }

    public static void enqueue(JsonElement checkpoint) {
        synchronized (pendingCheckpoints) {
            pendingCheckpoints.add(checkpoint);
        }
    }

    /**
     * Archives the queued checkpoints to disk, for a process that is about to end.
     */
    public static void flush(Context context) {
        // Only the context is handed over here; the work happens inside TaskRunner.
        new TaskRunner(context).run();
    }

    public static File getArchiveDirectory(File filesDir) {
        return new File(filesDir, "checkpoints");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final JsonArray batch = new JsonArray();
        // listFiles returns null when the directory does not exist yet, for example before
        // anything was ever archived.
        File[] archived = getArchiveDirectory(getFilesDir()).listFiles();
        if (archived != null) {
            for (File file : archived) {
                try {
                    // Each file holds one JSON array, and its elements are appended in turn, so
                    // three events in a file add three elements to the batch.
                    batch.addAll(JsonParser.parseString(FileUtils.readFileToString(file, Charsets.UTF_8)).getAsJsonArray());
                } catch (IOException | RuntimeException e) {
                    Logger.log(Log.WARN, TAG, "Unreadable checkpoint archive " + file.getName(), e);
                }
                // Each file is deleted whether it parsed or not, so its events are now only in
                // this batch and an unreadable file is not read again.
                FileUtils.deleteQuietly(file);
            }
        }
        synchronized (pendingCheckpoints) {
            batch.addAll(pendingCheckpoints);
            // Copying and clearing happen under the same lock, so an event enqueued meanwhile
            // lands either in this batch or in the next one, never in both and never nowhere.
            pendingCheckpoints.asList().clear();
        }
        // With nothing archived and nothing queued, no transmitter is created and nothing is sent.
        if (batch.size() == 0) {
            return;
        }

        // The handler is created on this worker thread but posts to the main looper, which is
        // where the error callback's work is sent.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        ServerTransmitter transmitter = createTransmitter();
        // When isReadyToSend is false, sendBatch is not called at all because of the
        // short-circuit, and the batch goes straight to the not-sent branch.
        boolean sent = transmitter.isReadyToSend() && transmitter.sendBatch(batch.toString(),
                new CernResponseListenerImpl<CernResponse<String>>() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.w(TAG, "Checkpoint batch failed, queued again");
                        // This runs when the server answers with an error, after onHandleIntent
                        // may already have returned; the batch is kept alive by the closure.
                        mainHandler.post(new TaskRunner(batch));
                    }
                });
        if (!sent) {
            mainHandler.post(new TaskRunner(batch));
        }
    }

    /**
     * Puts checkpoints back in the queue.
     */
    public static class RequeueCheckpointsTask extends AsyncTask<JsonArray, Void, Void> {
        @Override
        protected Void doInBackground(JsonArray... batches) {
            // Several batches can arrive in one call; they are appended in order under the queue's
            // lock.
            synchronized (pendingCheckpoints) {
                for (JsonArray batch : batches) {
                    pendingCheckpoints.addAll(batch);
                }
            }
            return null;
        }
    }

    /**
     * Writes the queued checkpoints to a file of the archive directory and empties the queue.
     */
    public static class ArchivePendingCheckpointsTask extends AsyncTask<Void, Void, Void> {
        public final File directory;

        public ArchivePendingCheckpointsTask(File filesDir) {
            // The directory is worked out once from the files dir that was passed in.
            this.directory = getArchiveDirectory(filesDir);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String json;
            synchronized (pendingCheckpoints) {
                // Nothing is written when the queue is empty, so no empty archive files appear.
                if (pendingCheckpoints.size() == 0) {
                    return null;
                }
                json = pendingCheckpoints.toString();
                // The queue is emptied inside the lock, but the write happens outside it, so other
                // threads are not held up while the file is written.
                pendingCheckpoints.asList().clear();
            }
            try {
                // A random UUID name keeps each archive separate. If the write fails the events
                // are lost, because the queue was already cleared.
                FileUtils.writeStringToFile(new File(directory, UUID.randomUUID().toString()), json, Charsets.UTF_8);
            } catch (IOException e) {
                Logger.log(Log.ERROR, TAG, "Could not archive the checkpoints", e);
            }
            return null;
        }
    }
}
