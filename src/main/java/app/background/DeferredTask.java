/*
 * Wraps one of two deferred jobs as a Runnable: archiving a report string with an async task in
 * the app's files directory, or refreshing a scanner setup's symbology list. The constructor used
 * sets kind, which run() switches on to cast payload back.
 */
package app.background;

import android.content.Context;

import com.ixravio.ion.operations.ReportingService;
import com.ixravio.scanning.api.FauxScannerSetup;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public final class DeferredTask implements Runnable {
  /**
   * 0 from the String constructor and 1 from the FauxScannerSetup one; run() takes any value other
   * than 0 as the scanner case.
   */
  public final int kind;

  public final Context context;
  public final Object payload;

  public DeferredTask(Context context, String payload) {
    kind = 0;

    this.context = context;
    this.payload = payload;
  }

  public DeferredTask(FauxScannerSetup payload, Context context) {
    kind = 1;

    this.payload = payload;
    this.context = context;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        AsyncTaskInstrumentation.execute(
            new ReportingService.ArchiveReportTask(context.getFilesDir()),
            new String[]{(String) payload});
        break;
      default:
        ((FauxScannerSetup) payload).updateSymbologyList(context);
        break;
    }
  }
}
