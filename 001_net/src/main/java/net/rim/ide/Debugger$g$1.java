/*
 * Runnable that tells the outer debugger its connection broke.
 */
package net.rim.ide;

class Debugger$g$1 implements Runnable {
  private final Debugger.g this$0;

  Debugger$g$1(Debugger.g this$0) {
    this.this$0 = this$0;
  }

  public void run() {
    try {
      // Any throwable from the notification is swallowed, so nothing propagates out of run.
      this.this$0.this$0.connectionBroken();
    } catch (Throwable throwable) {}
  }
}
