/*
 * Runnable that logs the "ErrorInBuild" resource to the build messages of the build task's owning
 * window, then parses errors there.
 */
package net.rim.ide;

class WorkspaceFilesContentsA2Closure2 implements Runnable
{
  WorkspaceFilesContentsA2Closure2(final WorkspaceFilesContents.BuildThread buildTask)
  {
    task = buildTask;
  }

  /**
   * The task's owner must be a WindowContents, or this cast throws.
   */
  public void run()
  {
    ((WindowContents) task.owner)._ide.getBuildMessages().logResource("ErrorInBuild");
    ((WindowContents) task.owner)._ide.getBuildMessages().parseErrors();
  }

  private final WorkspaceFilesContents.BuildThread task;
}
