/*
 * Declares reading a long or an int and a write, each given a name, data and positions arrays, and
 * an index.
 */
package net.rim.c.c;

interface ValueAccessor {
   long readLong(String name, int[] data, int[] positions, int index) throws Exception;

   int readInt(String name, int[] data, int[] positions, int index) throws Exception;

   void write(String name, int[] data, int[] positions, int index) throws Exception;
}
