/*
 * Immutable description of one archive entry: name, compressed and uncompressed sizes, and, for
 * entries taken from a BigJar index, the data offset and CRC. The second constructor instead wraps
 * a standard JarEntry and leaves offset and CRC at 0.
 */
package net.rim.bigjar;

public class BigJarEntry {
	private String name;
	private long compressedSize;
	private long size;
	private long offset;
	private boolean directory;
	private java.util.jar.JarEntry jarEntry;
	private long crc;

	BigJarEntry(String name, long compressedSize, long size, long offset, long crc, boolean isDirectory) {
		this.name = name;
		this.compressedSize = compressedSize;
		this.size = size;
		this.offset = offset;
		this.crc = crc;
		this.directory = isDirectory;
               this.jarEntry = null;
	}
       
        BigJarEntry(java.util.jar.JarEntry je) {
           // Offset and CRC are 0 because a standard JarEntry has no BigJar segment position, and
           // getJarEntry then returns je instead of null.
           this(je.getName(), je.getCompressedSize(), je.getSize(), 0L, 0L, je.isDirectory()); 
           this.jarEntry = je;
        }
                               
        java.util.jar.JarEntry getJarEntry() {
          return jarEntry;
       }

	public String getName() {
		return name;
	}
	
	public long getCompressedSize() {
		return compressedSize;
	}
	
	public long getSize() {
		return size;
	}
	
	long getOffset() {
		return offset;
	}

	long getCrc() {
		return crc;
	}
	
	public boolean isDirectory() {
		return directory;
	}	

   public String toString()
   {
      return name;
   }
}
