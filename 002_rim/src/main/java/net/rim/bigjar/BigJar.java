/*
 * Opens an archive either as a standard JAR or, if that fails, as a custom format: a signature
 * header, gzip-compressed entry data, a directory of per-entry records, and a trailing 8-byte
 * directory length. The constructor fills entryTable with BigJarEntry objects, and getEntry and
 * getInputStream then branch on whether zipFile is set. main parses the options into one operation
 * and calls one static helper, which builds a BigJar and walks its entries sorted by name. fail
 * and printUsage end the process with status 1. Progress output uses two static strings shared by
 * every operation, reset before each run.
 */
package net.rim.bigjar;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public class BigJar {
   /**
    * Both signatures have the same length, so one header read of currentSignature.length bytes can
    * be compared against either.
    */
   final static byte[] SIGNATURE_V1 = "RIM Big Jar v0.1".getBytes();
   final static byte[] SIGNATURE_V2 = "RIM Big Jar v0.2".getBytes();
   final static byte[] currentSignature = SIGNATURE_V2;
   File file;
   RandomAccessFile rimFile;
   /**
    * Static, so progress state is shared across all instances and calls; resetProgress must run
    * before each operation's first report.
    */
   private static String lastProgressText;
   private static String progressText;
   JarFile zipFile;
   /**
    * Built lazily by getEntryTable; keys are entry names and values are BigJarEntry objects, so a
    * duplicate name replaces the earlier entry.
    */
   Hashtable entryTable;
   /**
    * Set to 1 or 2 only for the custom format; stays 0 when the file opened as a regular JAR.
    */
   private int formatVersion;

   private static final int OP_CREATE = 0;
   private static final int OP_LIST = 1;
   private static final int OP_EXTRACT = 2;
   private static final int OP_TEST = 3;
   private static final int OP_VERIFY = 4;
   
   /**
    * Marks that no command has been chosen yet; main rejects a second command flag unless
    * operation still equals this.
    */
   private static final int OP_NONE = 5;
   
   /**
    * For a regular JAR, builds the table from the JarFile on first use; for the custom format, the
    * constructor's first put gets the empty table created here and fills it.
    */
   Hashtable getEntryTable()
   {
      if(entryTable != null)
      {
         return entryTable;
      }
      
      entryTable = new Hashtable();
      
      // support loading a non-bulked Jar
      if(zipFile != null)
      {
         entryTable = new Hashtable();
         Enumeration e = zipFile.entries();
         while(e.hasMoreElements())
         {
            java.util.jar.JarEntry je = (java.util.jar.JarEntry)e.nextElement();
            String name = je.getName();
            // omit directory entries
            if(name.endsWith("/"))
            {
               // directory
               continue;
            }
            // Names ending in '/' are directories and were skipped above, so this table holds file
            // entries only.
            entryTable.put(name, new BigJarEntry(je));
         }
      }
      return entryTable;
   }

   public BigJar(String jar) throws IOException {
      this(jar, null);
   }
   
   public BigJar(String jar, String[] extensions) throws IOException {
      this(new File(jar), extensions);
   }

   public BigJar(File jar) throws IOException {
      this(jar, null);
   }
	   
   /**
    * Tries the standard JAR reader first; only when that throws does it parse the custom layout,
    * and if neither signature matches, the original JAR error is rethrown.
    */
   public BigJar(File jar, String[] extensions) throws IOException {
      file = jar;
      try
      {
         zipFile = new JarFile(jar);
         return;
      }
      catch(IOException ioe)
      {
         // not a regular Jar, read it as a Big Jar
         rimFile = new RandomAccessFile(jar, "r");
         byte[] sig = new byte[currentSignature.length];
         rimFile.read(sig, 0, sig.length);
         
         // The version decides whether each directory record carries a trailing CRC long.
         if (Arrays.equals(sig, SIGNATURE_V1))
         {
            formatVersion = 1; // no CRC 
         }
         else if (Arrays.equals(sig, SIGNATURE_V2))
         {
            formatVersion = 2; // with CRC
         }
         else
         {
            // neither format, report the Jar error
            throw ioe;
         }
         
         // get directory size
         long dirEnd = rimFile.length() - 8; // 8 bytes for the size at the end
         // The directory ends right before the last 8 bytes, which hold its length; e.g. file
         // length 1000 and stored length 200 give dirEnd 992, dirOffset 792, len 200.
         rimFile.seek(dirEnd);
         long dirOffset = dirEnd - rimFile.readLong();
         // A stored length of 0 leaves no directory to read.
         if(dirOffset == dirEnd)
         {
            throw new IOException("corrupt directory (0-length)");
         }
         // read directory data
         FileInputStream in = new FileInputStream(jar);
         // Cast to int, so the directory must fit in one Java array.
         int len = (int)(dirEnd - dirOffset);
         byte[] buff = new byte[len];
         // skip may move fewer bytes than asked, which is treated as an error rather than retried.
         if(in.skip(dirOffset) != dirOffset)
         {
            throw new IOException("cannot seek file");
         }
         int buffOffset = 0;
         // Reads the directory in 16 MB pieces, each of which must come back full; e.g. len 40 MB
         // gives two 16 MB reads and a final 8 MB read.
         int maxRead = 16 * 1024 * 1024; // read in 16 MB chunks
         while (len > maxRead) {
             if (in.read(buff, buffOffset, maxRead) != maxRead) {
                 throw new IOException("cannot read directory");
             }
             buffOffset += maxRead;
             len -= maxRead;
         }
         if (in.read(buff, buffOffset, len) != len)
         {
             throw new IOException("cannot read directory");
         }
         in.close();
         DataInputStream din = new DataInputStream(new ByteArrayInputStream(buff));
         try
         {
            // On a byte-array stream available() is the count of unread bytes, so records are
            // parsed until the buffer is used up: UTF name, offset, compressed size, size, then a
            // CRC only in version 2.
            while(din.available() != 0)
            {
               String name = din.readUTF();
               long offset = din.readLong();
               long compressedSize = din.readLong();
               long decompressedSize = din.readLong();
               // Version 1 entries keep CRC 0, which verifyJar treats as nothing to check.
               long crc = 0L;
               if (formatVersion >= 2) {
                 crc = din.readLong();
               }
               boolean includeEntry = true;
               // With a suffix list, a record is kept only if its name ends with one of the
               // suffixes; null keeps every record.
               if(extensions != null)
               {
                  // just loading certain file types
                  includeEntry = false;
                  for(int i = extensions.length - 1; i >= 0; i--)
                  {
                     if(name.endsWith(extensions[i]))
                     {
                        includeEntry = true;
                        break;
                     }
                  }
               }
               if(includeEntry)
               {
                  // Unlike the JarFile path, directory records are stored here too, flagged by a
                  // trailing '/'.
                  getEntryTable().put(name, new BigJarEntry(name, compressedSize, decompressedSize, offset, crc, name.endsWith("/")));
               }
            }
         }
         catch(EOFException eof)
         {
            // A record cut off at the end of the buffer surfaces as EOFException and is reported
            // as a corrupt directory.
            throw new IOException("corrupt directory (unexpected EOF)");
         }
        	
         din.close();
      }
   }

   /**
    * Closes whichever handle the constructor opened: the JarFile, or the RandomAccessFile used by
    * the custom format.
    */
   public void close() throws IOException {
      if(zipFile != null)
      {
         zipFile.close();
      }
      else
      {
         rimFile.close();
      }
   }

   public boolean isBigJar() {
      return zipFile == null;
   }
   
   /**
    * Hashtable order, which is unspecified; callers needing a stable order use sortedEntries.
    */
   public Enumeration entries() {
      return getEntryTable().elements();
   }

   /**
    * Sorts by each entry's toString() text, ignoring case, via NameComparator.
    */
   private Vector sortedEntries() {
      Vector v = new Vector();
      Enumeration e = entries();
      while(e.hasMoreElements())
      {
         v.addElement(e.nextElement());
      }
      Collections.sort(v, new NameComparator());
      return v;
   }
   
   /**
    * For a regular JAR, looks the name up in the JarFile directly, so directory entries can be
    * found here even though the table skips them; each call returns a new wrapper.
    */
   public BigJarEntry getEntry(String name) {
      
      if(zipFile != null)
      {
         java.util.jar.JarEntry je = zipFile.getJarEntry(name);
         if(je == null)
         {
            return null;
         }
         return new BigJarEntry(je);
      }
      
      return (BigJarEntry)getEntryTable().get(name);
   }
   
   /**
    * Custom-format entries are fully decompressed into memory and returned as a
    * ByteArrayInputStream; a null entry gives null.
    */
   public InputStream getInputStream(BigJarEntry entry) throws IOException {
      
      if(entry == null)
      {
         return null;
      }
      
      if(zipFile != null)
      {
         return zipFile.getInputStream(entry.getJarEntry());
      }
      
      // first open a range input stream
      InputStream zin, fin = null;
      
      try
      {
         fin = new RangeInputStream(rimFile, entry.getOffset());
      }
      catch(IOException ioe)
      {
         // fail exits the process, so fin is never null past this point.
         fail(ioe.toString());
      }
      
      // wrap it in a GZIP stream
      zin = new GZIPInputStream(fin);
      
      // read all data into a byte array
      long llen = entry.getSize();
      // The whole entry must fit in one byte array; larger sizes end the process.
      if(llen > Integer.MAX_VALUE)
      {
         fail("GZIP size");
      }
      int len = (int)llen;
      int offset = 0;
      byte[] bytes = new byte[len];
      for(;;)
      {
         if(len < 0)
         {
            fail("GZIP input");
         }
         // Once len reaches 0, read returns 0 and the loop ends, so it stops when the array is
         // full or the gzip stream ends.
         int got = zin.read(bytes, offset, len);
         if(got <= 0)
         {
            break;
         }
         offset += got;
         len -= got;
      }
      zin.close();
      fin.close();
      return new ByteArrayInputStream(bytes);
   }
   
   /**
    * Sorts by name first; Collections.sort is stable, so entries with equal offsets stay in name
    * order after the offset sort.
    */
   private static void listJar(File jar, boolean verbose, boolean sortOffset) throws IOException {
      BigJar bj = new BigJar(jar);
      Vector v = bj.sortedEntries();
      if(sortOffset)
      {
         Collections.sort(v, new OffsetComparator());
      }
      for(int i = 0; i < v.size(); i++) {
         BigJarEntry je = (BigJarEntry)v.elementAt(i);
         if(verbose) {
            System.out.println(je.getName());
            System.out.println("    CompressedSize: " + je.getCompressedSize());
            System.out.println("    Size: " + je.getSize());
            System.out.println("    Offset: " + je.getOffset());
            System.out.println("    Crc: " + je.getCrc());
            System.out.println("    IsDirectory: " + je.isDirectory());
         } else {
            System.out.println(je.getName());
         }
      }
   }
	
   /**
    * Only constructs the archive, so this checks the header and directory but not entry data; any
    * Throwable ends the process with status 1.
    */
   private static void checkJar(File jar) {
      try
      {
         new BigJar(jar);
         System.out.println(jar + " OK");
      }
      catch(Throwable th)
      {
         th.printStackTrace();
         System.out.println(jar + " corrupt");
         System.exit(1);
      }
   }

   /**
    * Recursively creates ancestors before f; dirExists caches each directory already handled, so a
    * shared parent is checked once per extraction.
    */
   private static boolean ensureDirectory(Hashtable dirExists, File f)
   {
      if(f == null)
      {
         return true;
      }
      if(dirExists.get(f) != null)
      {
         return true;
      }
      if(!ensureDirectory(dirExists, f.getParentFile()))
      {
         return false;
      }
      if(!f.exists())
      {
         f.mkdir();
      }
      dirExists.put(f, f);
      return true;
   }
   
   private static void resetProgress()
   {
      progressText = "";
      lastProgressText = "";
   }

   /**
    * Prints only when the text changes; e.g. done 250 of total 1000 gives "25% path". The old line
    * is cleared with a carriage return and spaces. A total of 0 shows 100%.
    */
   private static void reportProgress(boolean verbose, long done, long totalSize, File f)
   {
      if(!verbose)
      {
         return;
      }
      progressText = "" + (totalSize == 0 ? 100 : done * 100 / totalSize) + "% " + f.getPath();
      if(!progressText.equals(lastProgressText))
      {
         System.out.print("\r");
         for(int j = lastProgressText.length() - 1; j >= 0; j--)
         {
            System.out.print(" ");
         }
         System.out.print("\r");
         System.out.print(progressText);
         System.out.flush();
         lastProgressText = progressText;
      }
   }

   /**
    * Entries are extracted in name order; -f names are matched against stored names, which use '/'
    * separators.
    */
   private static void extractJar(File jar, File output, boolean verbose, boolean force, Vector filesToExtract) throws IOException {
      
      BigJar bj = new BigJar(jar);  
      Vector v = bj.sortedEntries();
      Hashtable dirExists = new Hashtable();
      byte[] buffer = new byte[1024 * 1024];
      
      long totalSize = 0;
      for(int i = 0; i < v.size(); i++)
      {
         // The total covers every entry, even when -f limits which are extracted, so the
         // percentage can stop below 100.
         totalSize += ((BigJarEntry)v.elementAt(i)).getSize();
      }
      
      long done = 0;
      resetProgress();
      for(int i = 0; i < v.size(); i++) {
      
         BigJarEntry ent = (BigJarEntry)v.elementAt(i);
         String name = ent.getName();
         if(filesToExtract != null && !filesToExtract.contains(name))
         {
            continue;
         }
         // Stored names use '/', which is mapped to the platform separator before building the
         // output path.
         name = name.replace("/", File.separator);
                  
         File f = new File(output + File.separator + name);
         // Canonical paths resolve ".." segments, so an entry such as "../x" that would land
         // outside the output directory stops the run.
         if(!f.getCanonicalFile().toPath().startsWith(output.getCanonicalFile().toPath()))
         {
            fail(f + " is outside " + output);
         }
         // Without -e an existing file ends the run; with it the file is deleted and rewritten.
         if(f.exists())
         {
            if(force)
            {
               f.delete();
            }
            else
            {
               fail(f + " already exists. Use -e");
            }
         }
         // Progress is reported before each entry, so it shows bytes written for earlier entries.
         reportProgress(verbose, done, totalSize, f);
         InputStream jin = bj.getInputStream(ent);
         // The entry stream is already open here; the parent directories are created before the
         // output file is opened.
         if(!ensureDirectory(dirExists, f.getParentFile()))
         {
            fail("cannot create directory " + f);
         }
         FileOutputStream fo = new FileOutputStream(f);
         for(;;)
         {
            int len = jin.read(buffer);
            if(len <= 0)
            {
               break;
            }
            fo.write(buffer, 0, len);
            // Counts decompressed bytes, which matches the totals taken from getSize.
            done += len;
         }
         fo.close();
         jin.close();
      }
   }

   /**
    * An error on one entry is printed and marks the archive corrupt, but the remaining entries are
    * still checked; a failure to open the archive is caught separately.
    */
   private static void verifyJar(File jar,  
      boolean verbose) throws IOException {
      boolean ok = true;
      
      try
      {
         BigJar bj = new BigJar(jar);
         
         Vector v = bj.sortedEntries();
         Hashtable dirExists = new Hashtable();
         byte[] buffer = new byte[1024 * 1024];
         
         long totalSize = 0;
         for(int i = 0; i < v.size(); i++)
         {
            totalSize += ((BigJarEntry)v.elementAt(i)).getSize();
         } 
         
         long done = 0;
         resetProgress();
         for(int i = 0; i < v.size(); i++) {
            
            BigJarEntry ent = (BigJarEntry)v.elementAt(i);
            String name = ent.getName();
            
            try
            {
               InputStream jin = bj.getInputStream(ent);
               // Progress here shows the archive path, not the entry path.
               reportProgress(verbose, done, totalSize, jar);
               CRC32 crc = new CRC32();
               for(;;)
               {
                  int len = jin.read(buffer);
                  if(len <= 0)
                  {
                     break;
                  }
                  crc.update(buffer, 0, len);
                  done += len;
               }
               // A stored CRC of 0 skips the comparison; otherwise the CRC32 of the decompressed
               // bytes must match.
               if (ent.getCrc() != 0 && ent.getCrc() != crc.getValue()) {
                   throw new IOException("mismatched CRC " + ent.getName());
               }
               jin.close();
            }
            catch(Throwable th)
            {
               System.out.println("    " + name + ":" + th);
               ok = false;
            }
         }
      }
      catch(Throwable th)
      {
         ok = false;
         th.printStackTrace();
      }
      System.out.println(jar + (ok ? " OK" : " corrupt"));
   }
	
   /**
    * Entry names are made relative to relativeTo; after errors, the partial archive is deleted in
    * the finally block.
    */
   private static void createJar(File jar, File relativeTo, Vector files, boolean force, boolean
      verbose)
      throws IOException {
      
      // Without -e an existing archive ends the run; with it the file is deleted first.
      if(jar.exists())
      {
         if(force)
         {
            jar.delete();
         }
         else
         {
            fail(jar + " already exists. use -e");
         }
      }
      BigJarWriter out = new BigJarWriter(jar);
      
      long totalSize = 0;
      
      for(int i = 0; i < files.size(); i++) {
         File f = (File)files.elementAt(i);
         if(verbose) System.out.println(f);
         if(!f.exists()) {
            throw new IOException("cannot open " + f);
         }
         // Sizes are summed only in verbose mode, the only mode that prints progress.
         if(verbose) {
            totalSize = totalSize + f.length();
         }
      }
      boolean ok = false;
      try
      {
         long done = 0;
         if(verbose) { System.out.println(); }
         resetProgress();
         byte[] buffer = new byte[1024 * 1024];
         for(int i = 0; i < files.size(); i++) {
            File f = (File)files.elementAt(i);
            String name = f.getPath();
            String dotdot = "";
            // Walks up from relativeTo, adding "../" per level, until an ancestor prefixes the
            // file path; e.g. relativeTo /a/b and file /a/c/x.txt give "../c/x.txt". With no match
            // the full path is kept.
            for(File currRel = relativeTo; currRel != null; currRel = currRel.getParentFile())
            {
               String currRelPath = currRel.getPath();
               if(name.startsWith(currRelPath + File.separator))
               {
                  name = dotdot + name.substring(currRelPath.length() + 1);
                  break;
               }
               dotdot += ".." + File.separator;
            }
            // Opens a new entry in the writer; the bytes written after it belong to this entry
            // until the next beginEntry or finish.
            out.beginEntry(name);
            FileInputStream fin = new FileInputStream(f);
            for(;;)
            {
               int len = fin.read(buffer, 0, buffer.length);
               if(len == -1)
               {
                  break;
               }
               done = done + len;
               reportProgress(verbose, done, totalSize, f);
               out.write(buffer, 0, len);
            }
            fin.close();
         }
         if(verbose) { System.out.println(); }
         // ok is set only after finish returns, so a failure anywhere above leaves it false.
         out.finish();
         ok = true;
      }
      finally
      {
         // On failure, the writer is finished before the incomplete archive is deleted.
         if(!ok)
         {
            out.finish();
            if(jar.exists())
            {
               jar.delete();
            }
         }
      }
   }
	
   /**
    * The leading blank line ends any progress line still on screen before the message.
    */
   private static void fail(String msg)
   {
      System.out.println();
      System.out.println(msg);
      System.exit(1);
   }
   
   /**
    * Exits with status 1 even when the user only asked for help.
    */
   private static void printUsage(String msg)
   {
      System.out.println(msg);
      System.out.println("");
      System.out.println("Usage: BigJar [options]");
      System.out.println("Options:");
      System.out.println("   -c jarFile   create a jar");
      System.out.println("   -l jarFile   list a jar");
      System.out.println("   -x jarFile   explode a jar");
      System.out.println("   -t jarFile   test a jar");
      System.out.println("   -f file      file to extract (with -x)");
      System.out.println("   -e           force overwrite of existing jar or files (with -c or -x)");
      System.out.println("   -i filelist  a file containing a list of files to include (with -c)");
      System.out.println("   -d dir       use all files in dir as input (with -c)");
      System.out.println("   -r dir       use dir as the relative root when creating the jar index (with -c)");
      System.out.println("   -o dir       use dir as the output path (with -x)");
      System.out.println("   -v           verbose output");
      System.out.println("   -so          sort by offset");
      System.exit(1);
   }

   /**
    * Recurses depth-first into subdirectories and adds canonical file paths; listFiles returns
    * null for a path that cannot be listed, which is skipped.
    */
   private static void collectFiles(File dir, Vector files, boolean verbose) throws IOException
   {
      if(verbose) System.out.println(dir);
      File[] list = dir.listFiles();
      if(list == null)
      {
         return;
      }
      for(int i = 0; i < list.length; i++) {
         File f = list[i];
         if(verbose) System.out.println(f);
         if(f.isDirectory())
         {
            collectFiles(f, files, verbose);
         }
         else
         {
            files.addElement(f.getCanonicalFile());
         }
      }
   }
					
   /**
    * Options are handled left to right, so -v affects -d listing output only if it comes first;
    * the checks after the loop reject options that do not fit the chosen command.
    */
   public static void main(String[] args) {
      
      try
      {
         boolean force = false;
         boolean verbose = false;
         boolean sortOffset = false;
         File jar = null;
         // Both the relative root and the output directory default to the working directory.
         File relativeTo = new File(System.getProperty("user.dir"));
         File output = relativeTo;
         boolean haveOut = false;
         boolean haveRelative = false;
         int operation = OP_NONE;
         Vector files = null;
         Vector filesToExtract = null;
         
         if(args.length == 0)
         {
            printUsage("");
         }
         
         for(int i = 0; i < args.length; i++) 
         {
            if(args[i].equals("-?") || args[i].equals("?") || args[i].equals("help"))
            {
               printUsage("");
            }
            else if(args[i].equals("-c")) {
               if(operation != OP_NONE)
               {
                  printUsage("Multiple commands not allowed");
               }
               i++;
               if(i >= args.length) {
                  printUsage("Must specify jar file with -c option");
               }
               jar = new File(args[i]);
               operation = OP_CREATE;
            }
            
            else if(args[i].equals("-so")) {
               sortOffset = true;
            }
            
            else if(args[i].equals("-l")) {
               if(operation != OP_NONE)
               {
                  printUsage("Multiple commands not allowed");
               }
               i++;
               if(i >= args.length) {
                  printUsage("Must specify jar file with -l option");
               }
               jar = new File(args[i]);
               operation = OP_LIST;
            }
            
            else if(args[i].equals("-x")) {
               if(operation != OP_NONE)
               {
                  printUsage("Multiple commands not allowed");
               }
               i++;
               if(i >= args.length) {
                  printUsage("Must specify jar file with -x option");
               }
               jar = new File(args[i]);
               operation = OP_EXTRACT;
            }
            
            else if(args[i].equals("-t")) {
               if(operation != OP_NONE)
               {
                  printUsage("Multiple commands not allowed");
               }
               i++;
               if(i >= args.length) {
                  printUsage("Must specify jar file with -t option");
               }
               jar = new File(args[i]);
               operation = OP_TEST;
            }
            
            else if(args[i].equals("-T")) {
               if(operation != OP_NONE)
               {
                  printUsage("Multiple commands not allowed");
               }
               i++;
               if(i >= args.length) {
                  printUsage("Must specify jar file with -T option");
               }
               jar = new File(args[i]);
               operation = OP_VERIFY;
            }

            else if(args[i].equals("-f")) {
               i++;
               if(i >= args.length) {
                  printUsage("Must specify file with -f option");
               }
               if(filesToExtract == null)
               {
                  filesToExtract = new Vector();
               }
               filesToExtract.addElement(args[i]);
            }
            
            else if(args[i].equals("-i")) {
               // -i starts a new list, discarding files added by an earlier -d or -i, while -d
               // appends to the current list.
               files = new Vector();
               i++;
               if(i >= args.length) {
                  printUsage("Must specify input file with -i option");
               }
               File input = new File(args[i]);
               if(!input.exists() || input.isDirectory())
               {
                  fail("cannot open " + input);
               }
               FileReader fr = new FileReader(input);
               BufferedReader br = new BufferedReader(fr);
               for(;;)
               {
                  String file = br.readLine();
                  if(file == null)
                  {
                     break;
                  }
                  file = file.trim();
                  // Matching quotes are stripped only from lines longer than two characters; a
                  // missing file prints a message and is skipped.
                  if(file.length() > 2)
                  {
                     if((file.startsWith("\"") && file.endsWith("\""))
                        || (file.startsWith("'") && file.endsWith("'")))
                     {
                        file = file.substring(1, file.length() - 1);
                     }
                  }
                  File f = new File(file);
                  if(!f.exists())
                  {
                     System.out.println("cannot open " + f);
                     continue;
                  }
                  files.addElement(f.getCanonicalFile());
               }
               br.close();
               fr.close();
            }
            
            else if(args[i].equals("-d")) {
               i++;
               if(i >= args.length) {
                  printUsage("Must specify directory with -d option");
               }
               File dir = new File(args[i]);
               if(files == null)
               {
                  files = new Vector();
               }
               collectFiles(dir, files, verbose);
            }
            
            else if(args[i].equals("-r")) {
               i++;
               if(i >= args.length) {
                  printUsage("Must specify directory with -r option");
               }
               relativeTo = new File(args[i]);
               haveRelative = true;
            }
            
            else if(args[i].equals("-o")) {
               i++;
               if(i >= args.length) {
                  printUsage("Must specify directory with -o option");
               }
               output = new File(args[i]);
               haveOut = true;
            }
            
            else if(args[i].equals("-e")) {
               force = true;
            }
            
            else if(args[i].equals("-v")) {
               verbose = true;
            }
         }
         if(files != null && operation != OP_CREATE)
         {
            fail("-d or -i only valid with -c");
         }
         if(haveOut && operation != OP_EXTRACT)
         {
            fail("-o only valid with -x");
         }
         if(haveRelative && operation != OP_CREATE)
         {
            fail("-r only valid with -c");
         }
         // Canonical form plus removal of a trailing separator keeps the prefix test in createJar,
         // which appends its own separator, from matching a doubled separator.
         relativeTo = relativeTo.getCanonicalFile();
         String relativeToPath = relativeTo.getPath();
         if(relativeToPath.endsWith(File.separator))
         {
            relativeTo = new File(relativeToPath.substring(0, relativeToPath.length() - 1));
         }
         switch(operation)
         {
         case OP_CREATE:
            if(files == null)
            {
               fail("no input files specified. Must use -d or -i");
            }
            createJar(jar, relativeTo, files, force, verbose);
            break;
         case OP_LIST:
            listJar(jar, verbose, sortOffset);
            break;
         case OP_EXTRACT:
            extractJar(jar, output, verbose, force, filesToExtract);
            break;
         case OP_TEST:
            checkJar(jar);
            break;
         case OP_VERIFY:
            verifyJar(jar, verbose);
            break;
         // Reached when no command flag was given; fail exits here.
         case OP_NONE:
            fail("No command specified");
         }
      } catch(IOException ioe) {
         // Any IOException from the operation prints its stack trace and exits with status 1.
         ioe.printStackTrace();
         fail(ioe.getMessage());
      }
   }

   /**
    * Compares toString() text without case; the same reference short-circuits to 0.
    */
   static class NameComparator implements java.util.Comparator
   {
      public int compare(Object o1, Object o2)
      {
         if(o1 == o2)
         {
            return 0;
         }
         return o1.toString().compareToIgnoreCase(o2.toString());
      }
   }

   /**
    * Orders entries by ascending offset using explicit comparisons, so large long offsets cannot
    * overflow as a subtraction cast to int could.
    */
   static class OffsetComparator implements java.util.Comparator
   {
      public int compare(Object o1, Object o2)
      {
         if(o1 == o2)
         {
            return 0;
         }
         long off1 = ((BigJarEntry)o1).getOffset();
         long off2 = ((BigJarEntry)o2).getOffset();
         if(off1 == off2)
         {
            return 0;
         }
         if(off1 < off2)
         {
            return -1;
         }
         return 1;
      }
   }

}
