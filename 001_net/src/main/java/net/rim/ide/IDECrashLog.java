package net.rim.ide;

import java.io.File;

/**
 * Crash logs of errors that are only logged (not fatal) are written while the control file
 * exists; creating it in the user's home folder turns them on.
 */
class IDECrashLog {
  /**
   * Computed once, when the class is loaded.
   */
  static File controlFile = new File(System.getProperty("user.home"), "IDECrashLog.ctl");
}
