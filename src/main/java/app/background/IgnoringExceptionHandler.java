package app.background;

/**
 * Drops every uncaught exception without logging it; the single shared instance serves all
 * threads.
 */
public final class IgnoringExceptionHandler implements Thread.UncaughtExceptionHandler {

  public static final IgnoringExceptionHandler instance = new IgnoringExceptionHandler();

  @Override
  public void uncaughtException(Thread thread, Throwable crash) {
    // The exception is not handled further.
  }
}
