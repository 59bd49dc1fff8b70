package net.rim.ide.core;

/**
 * Windows helpers of the debugger core. getLocker gives the one object that file readers
 * synchronize on, so a .debug file is not read by two threads at once.
 */
public class Win32Util
{
  private static final Object locker = new Object();

  /**
   * Every caller gets this one shared monitor, so readers that synchronize on it never overlap.
   */
  public static Object getLocker() {
    return locker;
  }
}
