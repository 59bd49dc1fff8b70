package net.rim.ide;

/**
 * Hands any Throwable raised on the AWT thread to Util.reportException, except while the IDE
 * suppresses errors.
 */
public class AwtExceptionHandler {
/**
 * Handle an exception caught in the AWT thread.
 */
  public void handle(Throwable th) {
    // Errors the event thread throws while a file chooser is open are not reported.
    if (IDE.instance != null && IDE.instance.isErrorSuppressed()) return;
    Util.reportException(th);
  }
}
