package net.rim.ide;

import net.rim.ide.core.IDEError;

/**
 * Work that DebugAPI must do while the target is interrupted (e.g. planting a breakpoint while
 * the program runs): the hook is queued, the transport interrupts the target, and the hook runs
 * when the interrupt event arrives.
 */
interface ExecutionInterruptHook
{
  /**
   * Called when the interrupt event arrives; an error is thrown as IDEError.
   */
  void onInterrupt() throws IDEError;
}
