/*
 * Reads a RandomAccessFile from a given offset onward and passes every read straight to the file,
 * so reads move the shared file pointer and continue to the end of the file.
 */
package net.rim.bigjar;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
* Opens an input stream that represents a chunk
* of the Jar file corresponding to an individual 
* GZIP'd Jar entry.
*/
class RangeInputStream extends InputStream {      
   RandomAccessFile file;
   long start;
   long end;

   public RangeInputStream(RandomAccessFile file, long offset) throws IOException {
      this.file = file;
      this.file.seek(offset);
   }
   
   public int available() throws IOException {
      // Counts bytes up to the end of the file, capped at Integer.MAX_VALUE.
      long remaining = file.length() - file.getFilePointer();
      if(remaining > Integer.MAX_VALUE)
      {
         return Integer.MAX_VALUE;
      }
      return (int)remaining;
   }
   
   /**
    * Does nothing, so the underlying file stays open for whoever owns it.
    */
   public void close() throws IOException {
   }
   
   public void mark(int readlimit) {
   }
   
   public boolean markSupported() {
      return false;
   }

   public int read() throws IOException {
      return file.read();
   }
   
   public int read(byte[] buffer) throws IOException {
      return file.read(buffer);
   }
   
   public int read(byte[] buffer, int off, int len) throws IOException {
      return file.read(buffer, off, len);
   }
   
   public void reset() {
   }

   /**
    * Seeks forward instead of reading; because seeking past the end is allowed, it returns count
    * even beyond the end of the file.
    */
   public long skip(long count) throws IOException {
      if(count <= 0)
      {
         return 0;
      }
      long pos = file.getFilePointer();
      file.seek(pos + count);
      return file.getFilePointer() - pos;
   }
}
