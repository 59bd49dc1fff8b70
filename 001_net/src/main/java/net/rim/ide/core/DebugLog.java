package net.rim.ide.core;

/**
 * The debugger core's log switches: "request" logs the requests and replies, "debug" the core's
 * own tracing, "modules" the search for debug files. They are turned on with the IDE's -debug
 * option (net.rim.ide.DebugLog.configure), and log() writes to the console.
 */
public class DebugLog
{
  private static boolean request;
  private static boolean debug;
  private static boolean modules;

  public static void configure(String id) {
    // Null and unknown ids are ignored; a switch can be turned on but never off.
    if (id == null) return;
    if (id.equals("request")) request = true;
    else if (id.equals("debug")) debug = true;
    else if (id.equals("modules")) modules = true;
  }

  public static boolean want_request() {
    return request;
  }

  public static boolean want_debug() {
    return debug;
  }

  public static boolean want_modules() {
    return modules;
  }

  public static void log(Object x) {
    // E.g. log("start") prints "[core]: start".
    System.out.println("[core]: " + x);
  }
}
