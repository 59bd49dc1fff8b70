package net.rim.ide.core;

/**
 * Told by the debugger API about a run of the target: programRanForAWhile once a run has gone on
 * for a while (one second), programStopped when the target stops (breakpoint, step, interrupt).
 */
public interface DebugNotifier
{
  void programStopped();

  /**
   * Called once a run has gone on for about a second.
   */
  void programRanForAWhile();
}
