/*
 * Runs one of eight deferred actions behind a single Runnable: the constructor used fixes kind and
 * stores the one object the action needs in target, and run() casts target back and acts on it.
 * The actions queue checkpoint tasks, store catFuture, show the login page, launch the home screen
 * and finish the session-end activity, call updateAfterInit or onConnect, or drain a process's
 * error stream. Both fields are final, so an instance repeats the same action each time it runs.
 */
package app.background;

import android.content.Context;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointService;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.SSOSessionEndActivity;
import com.ixravio.scanning.api.HoneywellSetup;
import com.google.gson.JsonArray;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import barcode.DataCollectionConnection;

public final class TaskRunner implements Runnable {
  // Selects which action run() performs; set by the constructor used.
  public final int kind;
  /**
   * Each constructor stores here an object of the type that run() casts it to for that kind.
   */
  public final Object target;

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        JsonArray checkpoints = (JsonArray) this.target;
        AsyncTaskInstrumentation.execute(new CheckpointService.RequeueCheckpointsTask(),
            new JsonArray[]{checkpoints});
        break;
      case 1:
        Context context = (Context) this.target;
        AsyncTaskInstrumentation.execute(
            new CheckpointService.ArchivePendingCheckpointsTask(context.getFilesDir()),
            new Void[0]);
        break;
      case 2:
        IonAuthnApplication application = (IonAuthnApplication) this.target;
        // The result goes into a static field, so all code reading IonAuthnApplication.catFuture
        // shares it, and each run replaces it.
        IonAuthnApplication.catFuture = application.retrieveCat();
        break;
      case 3:
        LoginActivity loginActivity = (LoginActivity) this.target;
        loginActivity.initialized = true;
        loginActivity.showLoginPage(loginActivity.pageUrl);
        break;
      case 4:
        IonActivity sessionEndActivity = (SSOSessionEndActivity) this.target;
        // Throws NullPointerException here if target is null, before any screen is launched.
        Objects.requireNonNull(sessionEndActivity);
        IonAuthnHelper.launchHomeScreen(
            ((IonAuthnApplication) IonApplication.instance).getApplicationContext(), false);
        sessionEndActivity.finish();
        break;
      case 5:
        ((HoneywellSetup) this.target).updateAfterInit();
        break;
      case 6:
        ((DataCollectionConnection.ConnectionListener) this.target).onConnect();
        break;
      default:
        // Reached for kind 7 and for any other value; only the Process constructor sets 7.
        Process process = (Process) this.target;
        try {
          // Drain the process's error stream until it ends.
          InputStream inputStream = process.getErrorStream();
          byte[] buffer = new byte[8192];
          // read returns -1 at end of stream, which ends the loop; the bytes read are discarded.
          // Reading the stream keeps the child process from blocking on a full error pipe.
          int len = inputStream.read(buffer);
          while (len >= 0) {
            len = inputStream.read(buffer);
          }
        } catch (IOException e) {
          Logger.log(Log.ERROR, "LogCatCollector", "Error reading error stream: ", e);
        }
        break;
    }
  }

  /**
   * Java picks the most specific overload for the argument's static type, so an object matching
   * several constructors gets the kind of the most specific one.
   */
  public TaskRunner(Context context) {
    kind = 1;
    this.target = context;
  }

  public TaskRunner(IonAuthnApplication application) {
    kind = 2;
    this.target = application;
  }

  public TaskRunner(LoginActivity activity) {
    kind = 3;
    this.target = activity;
  }

  public TaskRunner(SSOSessionEndActivity activity) {
    kind = 4;
    this.target = activity;
  }

  public TaskRunner(HoneywellSetup setup) {
    kind = 5;
    this.target = setup;
  }

  public TaskRunner(DataCollectionConnection.ConnectionListener setup) {
    kind = 6;
    this.target = setup;
  }

  public TaskRunner(JsonArray checkpoints) {
    kind = 0;
    this.target = checkpoints;
  }

  public TaskRunner(Process process) {
    kind = 7;
    this.target = process;
  }
}
