/*
 * Runnable that logs the "InfoBuildStopped" resource to the build messages of the build task's
 * owning window, then parses errors there.
 */
package net.rim.ide;

class WorkspaceFilesContentsA2Closure implements Runnable
{
  WorkspaceFilesContentsA2Closure(final WorkspaceFilesContents.BuildThread buildTask)
  {
    task = buildTask;
  }

  /**
   * The task's owner must be a WindowContents, or this cast throws.
   */
  public void run()
  {
    ((WindowContents) task.owner)._ide.getBuildMessages().logResource("InfoBuildStopped");
    ((WindowContents) task.owner)._ide.getBuildMessages().parseErrors();
  }

  private final WorkspaceFilesContents.BuildThread task;
}
