package app.background;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {

  public static final CrashReporter instance = new CrashReporter();

  @Override
  public void uncaughtException(Thread thread, Throwable crash) {
    // The exception is not handled further.
  }
}
