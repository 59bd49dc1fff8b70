/*
 * Resets the debugger UI of the watcher's owner and discards any Throwable that call throws.
 */
package net.rim.ide;

class ResetDebuggerRunnable implements Runnable {
  ResetDebuggerRunnable(Debugger.ProcessWatcher watcher) {
    this.watcher = watcher;
  }

  public void run() {
    try {
      watcher.owner.resetDebuggerUi();
    } catch (Throwable e) {
    }
  }

  private final Debugger.ProcessWatcher watcher;
}
