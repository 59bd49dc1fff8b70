/*
 * Runnable that logs the "InfoBuildDone" resource to the build messages of the build task's owning
 * window, then parses errors there.
 */
package net.rim.ide;

class WorkspaceFilesContentsA2Closure4 implements Runnable
{
  WorkspaceFilesContentsA2Closure4(final WorkspaceFilesContents.BuildThread buildTask)
  {
    task = buildTask;
  }

  /**
   * The task's owner must be a WindowContents, or this cast throws.
   */
  public void run()
  {
    ((WindowContents) task.owner)._ide.getBuildMessages().logResource("InfoBuildDone");
    ((WindowContents) task.owner)._ide.getBuildMessages().parseErrors();
  }

  private final WorkspaceFilesContents.BuildThread task;
}
