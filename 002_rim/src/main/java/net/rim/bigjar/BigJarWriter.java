/*
 * Writes a BigJar file: signature bytes, then each entry's data as a separate GZIP stream appended
 * to the file, then an index and its length. For each entry, call beginEntry and then write; call
 * finish once at the end. Compressed sizes come from closing the file after each segment, reading
 * its length and reopening it.
 */
package net.rim.bigjar;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class BigJarWriter {
   FileOutputStream out;
   File jarFile;
   /**
    * Parallel lists in which element i describes entry i; names are added at beginEntry, and the
    * other values only when that entry's segment closes.
    */
   Vector entryOffsets = new Vector();
   Vector entrySizes = new Vector();
   Vector entryDataLengths = new Vector();
   Vector entryCrcs = new Vector();
   Vector entryNames = new Vector();
   int entryCount = 0;
   long segmentStart;
   long segmentLength;
   GZIPOutputStream gzipOut;
   CRC32 crc = new CRC32();
   boolean closed = false;
   
   private void closeStreams() throws IOException
   {
      if(gzipOut != null)
      {
         gzipOut.close();
      }
      out.close();
   }
   
   public BigJarWriter(File jar) throws IOException {
      this.jarFile = jar;
   }
   
   public void beginEntry(String name) throws IOException {
      if(closed)
      {
         throw new IOException("stream closed");
      }
      startSegment();
      name = name.replace(File.separatorChar, '/');
      entryNames.addElement(name);
      entryCount++;
   }   
   
   void startSegment() throws IOException
   {
      boolean first = false;
      if(out == null)
      {
         // first time - start with signature
         out = new FileOutputStream(jarFile);
         out.write(BigJar.currentSignature);
         segmentStart = BigJar.currentSignature.length;
         first = true;
      }
      // Closing the GZIP stream writes its trailer, so the file length read next includes the
      // whole compressed segment.
      closeStreams();
      long newLength = jarFile.length();
      out = new FileOutputStream(jarFile, true);
      gzipOut = new GZIPOutputStream(out);
      if(!first)
      {
         // record the segment that was just finished
         long checksum = crc.getValue();
         crc = new CRC32();
         entryOffsets.addElement(new Long(segmentStart));
         // Compressed size is how much the file grew since the segment began; for example, a start
         // of 100 and a length of 350 give 250.
         entrySizes.addElement(new Long(newLength - segmentStart));
         entryDataLengths.addElement(new Long(segmentLength));
         entryCrcs.addElement(new Long(checksum));
      }
      segmentStart = newLength;
      segmentLength = 0;
   }
   
   public void finish() throws IOException {
      
      if(closed)
      {
         return;
      }
      
      try
      {
         // Records the last entry's segment. With no entries, the file holds just the signature
         // and an empty index.
         startSegment();
         closeStreams();
         out = new FileOutputStream(jarFile, true);
         DataOutputStream dout = new DataOutputStream(out);
         
         for(int i = 0; i < entryNames.size(); i++)
         {   
            String f = entryNames.elementAt(i).toString();
            dout.writeUTF(f);	
            dout.writeLong(((Long)entryOffsets.elementAt(i)).longValue());
            dout.writeLong(((Long)entrySizes.elementAt(i)).longValue());
            dout.writeLong(((Long)entryDataLengths.elementAt(i)).longValue());
            dout.writeLong(((Long)entryCrcs.elementAt(i)).longValue());
         }
         // Byte count of the index, not counting this long, so a reader can find the index from
         // the end of the file.
         dout.writeLong(dout.size());
         dout.close();
         out.close();
      }
      finally
      {
         closed = true;
      }
   }
   
   public void write(byte[] buffer, int offset, int len) throws IOException {
      if(closed)
      {
         throw new IOException("stream closed");
      }
      // Needs a prior beginEntry, which creates gzipOut; the length and CRC count uncompressed
      // bytes.
      segmentLength += len;
      gzipOut.write(buffer, offset, len);
   	crc.update(buffer, offset, len);
   }
}
