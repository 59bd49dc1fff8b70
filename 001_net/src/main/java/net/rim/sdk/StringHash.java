package net.rim.sdk;

/**
 * A 64-bit hash of a string (FNV-1a over its chars), stable from run to run, used to tell
 * stack traces apart.
 */
public class StringHash
{
  public static long hash( String s )
  {
    // The multiplication below wraps modulo 2^64.
    long h = 0xcbf29ce484222325L;
    for ( int i = 0; i < s.length(); i++ )
    {
      // Each step XORs a whole 16-bit char, not a byte of an encoding.
      h ^= s.charAt( i );
      h *= 0x100000001b3L;
    }
    return h;
  }
}
