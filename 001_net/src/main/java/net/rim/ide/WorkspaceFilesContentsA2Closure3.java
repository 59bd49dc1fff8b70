/*
 * Runnable that has the owning window's debugger launch the simulator, then parses build errors;
 * an IDEError from either call is reported through the IDE instead of propagating.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

class WorkspaceFilesContentsA2Closure3 implements Runnable
{
  WorkspaceFilesContentsA2Closure3(final WorkspaceFilesContents.BuildThread buildTask)
  {
    task = buildTask;
  }

  public void run()
  {
    // If launchSimulator throws, parseErrors is skipped.
    try
    {
      ((WindowContents) task.owner)._ide.getDebugger().launchSimulator();
      ((WindowContents) task.owner)._ide.getBuildMessages().parseErrors();
    }
    catch (IDEError error)
    {
      ((WindowContents) task.owner)._ide.reportError(error);
    }
  }

  private final WorkspaceFilesContents.BuildThread task;
}
