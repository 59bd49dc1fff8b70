package net.rim.ide.core;

import java.io.File;

import net.rim.ide.IDEProperties;

/**
 * What the debugger core (BaseDebugAPI and its helpers) needs from the program hosting it: its
 * settings and folders, the break and profile options the user chose, and a place to report errors
 * and messages. The IDE implements it; a headless host (JDWP bridge, tests) can too.
 */
public interface DebugAPIHost
{
  IDEProperties getProperties();

  /**
   * The host returns the debugger core it hosts.
   */
  BaseDebugAPI getBaseDebugAPI();

  String getHomePath();

  String getTempPath();

  String getDeviceDirectory();

  String getNetworkCachePath();

  String[] getSharedBundleDirectories();

  String[] getSharedJarCacheDirectories();

  String getDebugMirrorName();

  boolean getEnforceMirror();

  boolean getInRIMMode();

  /** Values are shown in hex (the DebugDefaultHex setting). */
  boolean getDefaultHex();

  boolean isWorkOffline();

  boolean needsDebugJarFiles();

  // break and run options
  boolean getBreakOnException();

  /**
   * These are per-class forms of the switches; the forms without an argument take no class.
   */
  boolean getBreakOnException(String className);

  boolean getBreakOnAnyException();

  boolean getBreakOnNew();

  boolean getBreakOnNew(String className);

  boolean getBreakOnAnyNew();

  boolean getBreakBeforeGC();

  boolean getBreakAfterGC();

  boolean getIgnoreAllExceptions();

  boolean getIgnoreAllDebugEvents();

  boolean getIgnoreAllDebugInfoEvents();

  boolean getDebugPrintStrings();

  boolean getShowWholeStrings();

  boolean getProfileEnabled();

  int getProfileWhat();

  /** Asked at a stop: true if the program should run on (a conditional or counted break). */
  boolean continueFromBreak(int status);

  void breakMoved();

  void breakLost();

  // files the user is asked for
  File findDebugFile(String debugFileName, int tryNumber);

  File promptForDebugFile(String debugFileName);

  /**
   * The password is returned as bytes, not as a String; the method is declared to throw IDEError.
   */
  byte[] promptForPassword(int maxAttempts, int attemptsLeft) throws IDEError;

  // errors and messages
  void printDebugMessage(String message);

  void printDebugMessage(String message, long time);

  /**
   * Unlike the error methods below, comError is declared to throw IDEError back to its caller.
   */
  void comError(Throwable t) throws IDEError;

  void error(Throwable t);

  void error(String resource);

  void error(String resource, Object word);

  void errorDialog(Object message);

  /**
   * dontTellSetting names a setting, and resource names the message text.
   */
  void errorDontTell(String dontTellSetting, String resource);

  /**
   * Declared to throw IDEError, so the call can end the load that found the bad debug information.
   */
  void errorBadDebugInfo(String path, int debugTime, String moduleName, int moduleTime) throws IDEError;

  void fatal(Throwable t);

  void logError(Throwable t);

  void logError(Throwable t, String detail);
}
