package net.rim.ide.core;

import java.io.InputStream;
import java.util.Properties;

/**
 * Names of handhelds by hardware id, for the simulator's file system and the remote control
 * window. The table is the resource /hwid.properties ("<hex id>=<handheld name>" lines) when the
 * installation provides one; an id not in it has no name (null), and callers keep the name they
 * had.
 */
public class HWID
{
  private static Properties names;

  /**
   * synchronized so the table is loaded only once when several threads ask.
   */
  public static synchronized String getHandheldName(int hwid) {
    if (names == null) {
      names = new Properties();
      try {
        InputStream in = HWID.class.getResourceAsStream("/hwid.properties");
        if (in != null) {
          // A missing resource or a read error leaves the table empty for good, and every name is
          // then null.
          names.load(in);
          in.close();
        }
      } catch (java.io.IOException e) {
        // no table
      }
    }
    // The key is upper-case hex with no leading zeros, e.g. 0x1a2b becomes "1A2B" and -1 becomes
    // "FFFFFFFF".
    return names.getProperty(Integer.toHexString(hwid).toUpperCase());
  }
}
