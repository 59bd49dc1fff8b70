package net.rim.ide;

/**
 * Hands any Throwable raised on the AWT thread to Util.reportException.
 */
public class AwtExceptionHandler {
/**
 * Handle an exception caught in the AWT thread.
 */
  public void handle(Throwable th) {
    Util.reportException(th);
  }
}
