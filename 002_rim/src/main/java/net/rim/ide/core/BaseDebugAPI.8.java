package net.rim.ide.core;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

import net.rim.bigjar.BigJar;
import net.rim.bigjar.BigJarEntry;
import net.rim.tools.compiler.debug.DebugModule;

/**
 * BaseDebugAPI provides low-level device debugging.
 *
 * @see VMConst
 */
public class BaseDebugAPI implements VMConst {
	/**
	 * Supplies mirror settings, properties, cache paths and error reporting; every file lookup
	 * here goes through it.
	 */
	private DebugAPIHost host;
	/**
	 * DebugJar entries built from "Debug" bundle lines.
	 */
	private Vector debugJars = new Vector();
	/**
	 * DebugJar entries built from "Jars" bundle lines.
	 */
	private Vector breakpointList = new Vector();
	/**
	 * JarInfo entries read from the build bundle.
	 */
	private Vector debugFiles = new Vector();
	/**
	 * DebugJar entries built from "Source" bundle lines.
	 */
	private Vector sourceJars = new Vector();

	private ProfileData profileData;
	// mirror base directory, read from the first line of the mirror file
	private String baseDir;
	// files already warned about as having no mirror
	private Hashtable pendingModules = new Hashtable();
	// file to mirror file cache
	private Hashtable methodCache = new Hashtable();
	private Hashtable debugInfoCache = new Hashtable();
	/**
	 * Nesting depth for sayln; each level adds four blanks before the text.
	 */
	int _indent;
	/**
	 * Reused across getScreenBuffer calls so an unchanged screen, matched by crc, is not rebuilt.
	 */
	ScreenBuffer _screenCache = new ScreenBuffer();
	private static final int VALUE_TWO = 2;
	private static final int VALUE_THREE = 3;

	
	//--------------------------- screen io
	/**
	 * Interface used to grab screen output from device.
	 */
	public interface ScreenOutput {
		public void write(byte b[], int off, int len) throws IOException;
		public void flush()throws IOException;
	}

	/**
	 * Last screen image built, the raw bytes it came from, and the crc reported for those bytes.
	 */
	public static class ScreenBuffer {
		public ImageIcon icon;
		public byte[]  frontBuffer;
		public int crc;
	}

	/**
	 * One line of a build bundle. jar is the possibly cached path and originalName the path as
	 * written in the bundle. A root of "." means jar is the file itself rather than an archive.
	 */
	static class JarInfo {
		public static final int DEBUG = 0;
		public static final int SOURCE = 1;
		public static final int FLEDGE = 2;
		public static final int JVM = 3;
		public static final int SPECIAL = 4;
		public static final int NATIVESOURCE = 5;
		public static final int JARS = 6;
		int type;
		String originalName;
		String jar;
		String root;
		boolean searchFirst;

		/**
		 * Paired with the ObjectCounter.add in the constructor so live instances can be counted.
		 */
		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		JarInfo() {
			ObjectCounter.add(this);
		}
	}

	/**
	 * capture screen output from VM.
	 * @param screenOut  optional output stream
	 * @param firstUpdate if false, don't return unchanged cache.
	 * @return cached screen, or null if unchanged or unavailable
	 */
	public ScreenBuffer getScreenBuffer(ScreenOutput screenOut, boolean firstUpdate) 
					throws IDEError, IOException {
		// Devices below protocol 1.29 have no screen commands, so callers get null as if nothing
		// changed.
		if( !versionCheck(1, 29)) {
			// screen capture not supported
			return null;
		}
		// get width, height, bits per pixel (unused), size and crc
		cmd(136);
		intReply();
		int width = getInt();
		int height = getInt();
		getInt();
		int size = getInt();
		int crc = getInt();
		// Same crc and an image already built means the device bytes match what is cached.
		if( crc == _screenCache.crc && _screenCache.icon != null) {
			cmd(0);
			noReply();
			if( !firstUpdate) {
				// avoid needless updates
				return null;
			}
			return _screenCache;
		}
		// Sized from the first reply only; later calls reuse this array whatever size they report.
		if( _screenCache.frontBuffer == null) {
			_screenCache.frontBuffer = new byte[ size];
		}

		byte[]  frontBuffer = _screenCache.frontBuffer;
		int got = 0;
		// The device sends the screen in chunks, each with its own offset, until a zero-length
		// reply.
		while(true) {
			// get all of it.
			cmd(136);
			int len = intReply();
			if( len == 0) {
				break;
			}
			got += len;
			int offset = getInt();
			// get bytes from buffer
			for(int i = 0; i < len; i++) {
				// offset + len must stay within frontBuffer or this throws.
				frontBuffer[ offset + i] = (byte) getByte();
			}
			if( screenOut != null) {
				screenOut.write(frontBuffer, offset, len);
			}
		}

		// The crc is not stored on this path, so the next call asks for the image again.
		if( got == 0) {
			// nothing was read
			return null;
		}
		// each pair of bytes in frontBuffer represents a 5/6/5 R,G,B value.
		int intSize = size / 2;
		int[] rgb = new int[ intSize];
		int alpha = 0xff;
		for(int i = 0, byteIndex = 0; i < intSize; i++) {
			int rgb565 = 0;
			// Low byte first, so bytes 0x1F,0x00 give 0x001F, pure blue.
			rgb565 += (frontBuffer[ byteIndex++] &0xff);
			rgb565 += (frontBuffer[ byteIndex++] &0xff) <<8;
			int r = (rgb565 & 0xf800) >> 11;
			r <<= 3;	// make it match 8 bit
			// Repeats the top bits into the low bits so full scale maps to 255: r=31 gives
			// 248|7=255, and r=0 stays 0.
			r |= (r >> 5);
			int g = (rgb565 & 0x07e0) >> 5;
			g <<= 2;	// make it match 8 bit
			// Six bits here, so g=63 gives 252|3=255.
			g |= (g >> 6);
			int b = (rgb565 & 0x001f);
			b <<= 3;	// make it match 8 bit
			b |= (b >> 5);
			rgb[ i] =  (alpha << 24) + (r << 16) + (g<<8) + (b<<0);
		}

		BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_USHORT_565_RGB);
		// rgb must hold at least width*height values.
		img.setRGB(0, 0, width, height, rgb, 0, width);
		_screenCache.icon = new ImageIcon( img);
		_screenCache.crc = crc;

		return _screenCache;
	}

	/**
	 * pass single input event to VM
	 * @param device
	 * @param event
	 * @param subMessage
	 * @param data0
	 * @param data1
	 */
	public void pushEvent(int device, int event, int subMessage, int data0, int data1) throws IDEError {
		// Below protocol 1.29 the event is dropped without error.
		if( !versionCheck(1, 29)) {
			// no event services.
			return;
		}
		cmd(137, device, event, subMessage, data0, data1);
		noReply();
	}
	//-----------------------------------------------------
	protected void sayln(Object x) {
		// A null argument prints as "null".
		Util.sayln(Util.blanks(_indent * 4) + (x == null ? "null" : x.toString()));
	}

	protected void say(Object x) {
		Util.say(x);
	}

	protected void sayln() {
		sayln("");
	}

	protected void say() {
		say("");
	}

	/**
	 * Builds a word list from the attribute bits, each followed by a blank; zero gives an empty
	 * string.
	 */
	protected String attributeText(int attributes) {
		String str = "";
		if( ( attributes & 0x1) != 0) {
			str += "NATIVE ";
		}
		if( ( attributes & 0x2) != 0) {
			str += "STATIC ";
		}
		if( ( attributes & 0x4) != 0) {
			str += "VIRTUAL ";
		}
		if( ( attributes & 0x4) != 0) {
			str += "FIELD ";
		}
		if( ( attributes & 0x8) != 0) {
			str += "METHOD ";
		}
		if( ( attributes & 0x10) != 0) {
			str += "CONSTRUCTOR ";
		}
		if( ( attributes & 0x20) != 0) {
			str += "FINAL ";
		}
		if( ( attributes & 0x40) != 0) {
			str += "PUBLIC ";
		}
		if( ( attributes & 0x80) != 0) {
			str += "PROTECTED ";
		}
		if( ( attributes & 0x100) != 0) {
			str += "PRIVATE ";
		}
		if( ( attributes & 0x200) != 0) {
			str += "LOCAL ";
		}
		if( ( attributes & 0x400) != 0) {
			str += "INTERFACE ";
		}
		if( ( attributes & 0x800) != 0) {
			str += "SYNCHRONIZED ";
		}
		if( ( attributes & 0x4000) != 0) {
			str += "CLASSINIT ";
		}
		return str;
	}
	/**
	 * return File to use for local mirroring, or f itself if no mirror is configured.
	 * @param f
	 * @return File file
	 * @throws IDEError
	 */
	private File resolveMirror(File f) throws IDEError {
		// With no mirror name configured, every file is used from where it is.
		String mirrorName = host.getDebugMirrorName();
		if( mirrorName == null || mirrorName.length() == 0) {
			return f;
		}

		File mirror = (File)methodCache.get(f);
		// A cached mirror that has since been deleted is looked up again.
		if( mirror != null && mirror.exists()) {
			// already known to us, quick exit
			return mirror;
		}

		// first, build a baseDir that includes mirror dir.
		if( baseDir == null) {
			File mirrorFile = cacheIfNetworkFile( 
								new File( 
									host.getProperties().getStringProperty("SharedMirrorDirectory") + 
									File.separator + 
									mirrorName));
			if( mirrorFile.exists()) {
				InputStream in = null;
				BufferedReader rdr = null;
				try {
					in = new FileInputStream(mirrorFile);
					rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
					String line;
					if( ( line = rdr.readLine()) != null) {
						// use this, XXX assumes its a local drive, not \\foo
						baseDir =  line;
					}
				} catch( IOException ioe) {
				} finally {
					try {
						if( rdr != null) {
							rdr.close();
						}
					} catch( IOException ioe) { }
					try {
						if( in != null) {
							in.close();
						}
					} catch( IOException ioe) { }
				}
			}
		}

		// look for the file under the mirror base directory
		mirror = f;
		String path = f.getPath();
		String subMirror;
		// Only the first shared bundle and jar cache directories are mapped into the mirror tree.
		if( path.startsWith( host.getSharedBundleDirectories()[0])) {
			subMirror = File.separator + "BundleInfo" + 
						path.substring( host.getSharedBundleDirectories()[0].length());
		} else if( path.startsWith( host.getSharedJarCacheDirectories()[0])) {
			subMirror = File.separator + "JarCache" + 
						path.substring( host.getSharedJarCacheDirectories()[0].length());
		} else {
			// we don't mirrior from this source
			subMirror = null;
		}
		File cached;
		if( subMirror != null) {
			cached = new File( baseDir + subMirror);
		} else {
			// use mirror that includes the full original path
			cached = Util.makeTempFile( baseDir, f.getPath());
		}
		cached = cacheIfNetworkFile( cached);
		if( cached.exists()) {
			mirror = cached;
			methodCache.put( f, mirror);
		}


		// With enforced mirroring, a file that could not be mirrored is an error rather than a
		// fallback.
		if( mirror == f && mirrorName != null	&& host.getEnforceMirror()) {
			throw new IDEError("No mirror found for " + f);
		}

		return mirror;
	}
	
	

	/**
	 * Returns the mirrored or cached copy of a file, or null if only
	 * mirrored files are allowed and none exists.
	 *
	 * @param f
	 */
	public File cacheFile(File f) throws IDEError {
		// Kept so a fallback to the unmirrored file can be detected below.
		File orig = f;
		f = resolveMirror(f);

		// Only warns about and filters files when a mirror base directory was actually read.
		if( baseDir != null && f.equals( orig)) {
			if( pendingModules.get( f) == null) {
				// allow warning only once per file
				host.printDebugMessage( "Warning: no mirror for " + f + "\n");
				pendingModules.put( f, f);
			}
			// Callers must handle null: the file is to be skipped.
			if( host.getProperties().getBoolProperty("OnlyMirroredFiles")) {
				return null;
			}
			if( host.getProperties().getBoolProperty("CacheNonMirroredFiles")) {
				return forceCacheFile( f);
			}
		}

		return cacheIfNetworkFile( f);
	}

	/**
	 * Runs the task with a progress callback that ignores progress.
	 */
	public void runWithProgress(DebugAPIHost _ide, String title, ProgressRunnable r,
										String target) throws IDEError {
		// Progress is discarded and the task runs on the calling thread before this returns; title
		// and target are not used.
		ProgressCallback pc = new ProgressCallback() {
			public void setProgress(int complete, int total) {}
			public void setTitle(String title) {}
			public void done() {}
		};
		r.run(pc);
	}
	/** 
	 * copy file to the local cache if network files are to be cached.
	 * @param f
	 * @throws IDEError
	 */
	private File cacheIfNetworkFile(File f) throws IDEError {
		// With network caching off, files are used in place.
		if( ! host.getProperties().getBoolProperty("CacheNetworkFiles")) {
			return f;
		}
		return forceCacheFile( f);
	}

	/**
	 * copy file to cache dir
	 * @param f
	 * @throws IDEError
	 */
	public File forceCacheFile(File f) throws IDEError {
		// put this in a virtual cache
		String cachePath = host.getNetworkCachePath();
		// Files already under the cache path are returned as they are, so caching a cached file
		// does not nest copies.
		if( f.getPath().startsWith( cachePath)) {
			// already cached guy
			return f;
		}
		File cached = Util.makeTempFile( cachePath, "netcache", f.getPath());
		// The returned file may not exist; callers check exists().
		if( !cached.exists()) {
			File cachedNotExists = Util.makeTempFile( 
										cachePath, "netcache", 
										f.getPath() + ".not_exists");
			try {
				// The ".not_exists" marker records that the source was missing, so later calls
				// skip the network lookup.
				if( cachedNotExists.exists()) {
					// we've tried already and failed
					return cached;
				}
				// In test mode any cache miss is an error, to show which files were not cached
				// beforehand.
				if( host.getProperties().getBoolProperty("TestCacheNetworkFiles")) {
					throw new IDEError("Not in cache: "+f);
				}
				if( !f.exists()) {
					cachedNotExists.createNewFile();
					return cached;
				}
				// copy guy to cache
				cached.getName();
				CopyTask copyTask = new CopyTask( f.getPath(), cached.getPath());
				runWithProgress( host, "Caching file", copyTask, f.getPath());
				// A failed or cancelled copy is deleted so a partial file is never taken as
				// cached.
				if( copyTask.failed()) {
					cached.delete();
					throw new IDEError("Caching cancelled");
				}
			} catch( IOException ioe) {
			}
		}
		return cached;
	}

	/**
	 * True in RIM mode when the build bundle has entries.
	 */
	public boolean haveBuildBundle() {		
		return host.getInRIMMode() && debugFiles.size() != 0;
	}
	//-----------------------------------------------------
	/**
	 *  clear build bundle
	 */
	public void clearBuildBundle() {
		debugFiles = new Vector();
	}
	//---------------------------------------------------------------
	public void initBuildBundle() throws IDEError {
		// suppress print strings for old net_rim_cldc modules
		int[] modules = getModules();
		for(int i = 0; i < modules.length; i++) {
			if( getModuleName(modules[i]).equals("net_rim_cldc")) {
				int moduleTime = getModuleTime(modules[i]);
				if(moduleTime < 1118761518) {
					supressPrintStrings();
				}
			}
		}
		// The bundle list is rebuilt from scratch, then the jar lists are derived from it;
		// setJarFiles must run last.
		clearBuildBundle();
		addExtraBundleInfo(modules);
		setJarFiles();
	}
	
	//---------------------------------------------------------------
	/**
	 * extractNativeSource
	 * @param file destination directory
	 * @throws IDEError
	 */
	public void extractNativeSource(File file, boolean justCache) throws IDEError {
		extractJarsOfType(file, JarInfo.NATIVESOURCE, ".natives", "src", justCache);
	}
	//-----------------------------------------------------
	/**
	 * extractJarsOfType
	 * @param file base destination top-level directory
	 * @param type  as per JarInfo
	 * @param dirExt extension to use on directory name
	 * @param dstDir append to base destination to obtain dstpath
	 * @throws IDEError
	 */
	private void extractJarsOfType(File file, int type, String dirExt, String dstDir, boolean justCache)throws IDEError {
		// An IOException ends the whole extraction quietly, leaving any later entries unprocessed.
		try {
			for(int i = 0; i < debugFiles.size(); i++) {
				JarInfo ji = (JarInfo)debugFiles.elementAt(i);
				String dstpath = file.getPath();
				if( ji.type == type) {
					extractFromJarInfo(dstpath, ji, dirExt, dstDir, justCache);
				}
			}
		} catch( IOException ieo) {
		}
	}
	//-----------------------------------------------------
	/**
	 * extractFromJarInfo get natives from JarInfo
	 * @param dstPath
	 * @param ji
	 * @param dirExt
	 * @throws IOException
	 * @throws IDEError
	 */
	void extractFromJarInfo(String dstPath, JarInfo ji, String dirExt, String dstDir, boolean justCache)
		throws IOException, IDEError {
		// find the file list in the jar cache directories.
		String[] dirs = host.getSharedJarCacheDirectories();
		File jarTempFile = null;
		// The directories are tried in order; the first one with a readable listing,
		// "<originalName>.<root><dirExt>", wins.
		for(int i = 0; i < dirs.length; i++) {
			jarTempFile = cacheFile(
				Util.makeTempFile(dirs[i], ji.originalName + "." + ji.root + dirExt));
			if( jarTempFile != null && jarTempFile.exists()) {
				break;
			}
			jarTempFile = null;
		}
		// With justCache set, only the listing is fetched into the cache and nothing is extracted.
		if( jarTempFile == null || justCache) {
			return;
		}

		BigJar jf = new BigJar(ji.jar);
		InputStream in = new FileInputStream(jarTempFile);
		BufferedReader rdr = new BufferedReader(
			new InputStreamReader(in), Math.max(1, in.available()));
		String line;
		while((line = rdr.readLine()) != null) {
			// strip off volume specifier
			line = Util.replace( line, "\\", "/");
			int colon;
			if( ( colon = line.indexOf(":/")) == -1) {
				continue;
			}
			line = line.substring(colon + 2);
			BigJarEntry je = jf.getEntry(line);
			if( je == null) {
				continue;
			}
			InputStream jin = null;
			// This stream only checks that the entry can be read; the copy below opens its own.
			try {
				jin = jf.getInputStream(je);
			} catch( IOException ioe) {
				System.out.println("cannot extract " + line);
			}
			if( jin == null) {
				continue;
			}
			File dstFile = Util.makeTempFile( dstPath, dstDir, line);
			// Files already extracted are not overwritten.
			if( !dstFile.exists()) {
				Util.copyFile(jf.getInputStream(je), dstFile);
			}
			jin .close();
		}
		rdr.close();
		in.close();
	}
	//-----------------------------------------------------
	/**
	 * extractSimulator pull fledge and JVM from all modules that contain them.
	 * @param file
	 * @return false if we didn't find enough to create a JVM-fledge simulator.
	 */
	public boolean extractSimulator(File file) {
		boolean haveFledge = false, haveJVM = false;
		try {
			for(int i = 0; i < debugFiles.size(); i++) {
				JarInfo ji = (JarInfo)debugFiles.elementAt(i);
				String dstpath = file.getPath();

				switch( ji.type) {
				case JarInfo.FLEDGE:
					// The jar path names the executable itself; the data file is found by
					// replacing ".exe", so "x\fledge.exe" pairs with "x\fledge.dat".
					if( ji.root.equals(".")) {
						String exe = ji.jar;
						String dat = exe.replace(".exe", ".dat");
						if( DebugLog.want_debug()) {
							DebugLog.log("Copying fledge from: " + exe);
						}
						Util.copyFile(exe, dstpath + File.separator + "fledge.exe");
						Util.copyFile(dat, dstpath + File.separator + "fledge.dat");
					} else {
						BigJar jf = new BigJar(ji.jar);
						BigJarEntry je = jf.getEntry(ji.root + "fledge.exe");
	
						// A missing fledge.exe or fledge.dat leaves haveFledge false for this
						// entry.
						if( je == null) {
							break;
						}
	
						if( DebugLog.want_debug()) {
							DebugLog.log("Extracting fledge from: " + ji.jar);
						}
	
						InputStream jin = jf.getInputStream(je);
						try {
							Util.copyFile(jf.getInputStream(je), 
											new File(dstpath + File.separator + "fledge.exe"));
						} catch( IOException ieo) {
							break;
						}
						jin.close();
						je = jf.getEntry(ji.root + "fledge.dat");
						if( je == null) {
							break;
						}
						jin = jf.getInputStream(je);
						try {
							Util.copyFile(jf.getInputStream(je), 
											new File(dstpath + File.separator + "fledge.dat"));
						} catch( IOException ioe) {
							break;
						}
						jin.close();
					}
					haveFledge = true;
					break;
				case JarInfo.JVM:
					// The jar path names the DLL itself, and the .pdb beside it is copied too.
					if( ji.root.equals(".")) {
						String dll = ji.jar ;
						String pdb = dll.replace(".dll", ".pdb");
						if( DebugLog.want_debug()) {
							DebugLog.log("Copying JVM from: " + dll);
						}
						Util.copyFile(dll, file.getPath() + File.separator +"JvmFledgeSimulator.dll");
						if( DebugLog.want_debug()) {
							DebugLog.log("Copying JVM from: " + pdb);
						}
						Util.copyFile(pdb, file.getPath() + File.separator +"JvmFledgeSimulator.pdb");
					} else {
						if( DebugLog.want_debug()) {
							DebugLog.log("Extracting JVM from: " + ji.jar);
						}
	
						BigJar jf = new BigJar(ji.jar);
						BigJarEntry je;
						InputStream jin;
	
						je = jf.getEntry(ji.root + "JvmFledgeSimulator.dll");
						if( je != null) {
							jin = jf.getInputStream(je);
							Util.copyFile(jf.getInputStream(je), 
												new File(dstpath + File.separator + "JvmFledgeSimulator.dll"));
							jin.close();
						}
						
						je = jf.getEntry(ji.root + "JvmFledgeSimulator.pdb");
						if( je != null) {
							jin = jf.getInputStream(je);
							Util.copyFile(jf.getInputStream(je), 
												new File(dstpath + File.separator + "JvmFledgeSimulator.pdb"));
							jin.close();
						}
					}
					// Set even when neither DLL nor PDB was found in the archive.
					haveJVM = true;
					break;
				}
			}
		} catch( IOException ieo) {
		}

		// true only if both a fledge and a JVM entry were handled; an IOException stops the scan
		// with what was found so far.
		return haveFledge && haveJVM;
	}

	// --------------------- add build bundle info
	
	void addBuildBundle(String fileName) throws IDEError  {
		if( fileName == null) {
			// no bundle
			return;
		}
	
		File f = cacheFile(new File(fileName));
		if( f == null) {
			return;
		}
		if( !f.exists()) {
			host.error("ErrorFileNotFound", f);
			return;
		}
		try {
			FileInputStream in = new FileInputStream(f);
			BufferedReader rdr = new BufferedReader(
				new InputStreamReader(in), Math.max(1, in.available()));
			String line;
			boolean searchFirst = false;
			for(;(line = rdr.readLine()) != null;) {
				if( line.startsWith("! search first")) {
					// insert subsequent jars at top of list
					searchFirst = true;
					continue;
				}
				if( line.startsWith("#")) {
					// comment
					continue;
				}
				JarInfo ji = new JarInfo();
				ji.searchFirst = searchFirst;
	
				StringTokenizer tok = new StringTokenizer(line, ",");
				String type, jarFile;
				File newJarFile;
				if( !tok.hasMoreTokens()) {
					host.error("ErrorCorruptPropertyFile", f);
				}
				type = tok.nextToken();

				if( !tok.hasMoreTokens()) {
					host.error("ErrorCorruptPropertyFile", f);
				}
				jarFile = tok.nextToken();
				ji.originalName = jarFile;
				// Entries whose jar cannot be cached or mirrored are dropped.
				if( ( newJarFile = cacheFile(new File(jarFile))) == null) {
					continue;
				}
				ji.jar = newJarFile.getPath();
				// Lowercased after ji.jar is set, so only the companion file lookups below see the
				// lowercase name.
				jarFile = jarFile.toLowerCase();
				if( !tok.hasMoreTokens()) {
					host.error("ErrorCorruptPropertyFile", f);
				}
				ji.root = Util.replace( tok.nextToken(), "\\", "/");

				if( type.compareToIgnoreCase("Debug") == 0) {
					ji.type = JarInfo.DEBUG;
				} else if( type.compareToIgnoreCase("Source") == 0) {
					ji.type = JarInfo.SOURCE;
				} else if( type.compareToIgnoreCase("Fledge") == 0) {
					// Drops the four-character extension and caches the companion beside it, so
					// "c:\x\fledge.exe" also caches "c:\x\fledge.dat".
					cacheFile( new File( jarFile.substring(0, jarFile.length() - 4) + ".dat"));
					ji.type = JarInfo.FLEDGE;
				} else if( type.compareToIgnoreCase("JvmFledgeSimulator") == 0) {
					cacheFile( new File( jarFile.substring(0, jarFile.length() - 4) + ".pdb"));
					ji.type = JarInfo.JVM;
				} else if( type.compareToIgnoreCase( "Special") == 0) {
					ji.type = JarInfo.SPECIAL;
				} else if( type.compareToIgnoreCase( "NativeSource") == 0) {
					ji.type = JarInfo.NATIVESOURCE;
				} else if( type.compareToIgnoreCase( "Jars") == 0) {
					ji.type = JarInfo.JARS;
				} else {
					// Unknown types are skipped without error.
					continue;
				}
				File f2 = new File( ji.jar);
				// A missing jar is reported but still added.
				if( !f2 .exists()) {
					host.error( "ErrorFileNotFound", f2);
				}
				debugFiles.add(ji);
				CachedInputStream.clear();	// file may have changed in size.
			}
			in.close();
			rdr.close();
		} catch(IOException e) {
			host.error(new IDEError(e));
		}
	}
	//-----------------------------------------------------
	/**
	 *  initialize Jar file lists from the build bundle entries
	 */
	public void setJarFiles() {		
		debugJars = new Vector();
		breakpointList = new Vector();
		sourceJars = new Vector();
		for(int i = 0; i < debugFiles.size(); i++) {
			JarInfo ji = (JarInfo)debugFiles.elementAt(i);
			Vector addTo = null;
			if( ji.type == JarInfo.DEBUG) {
				addTo = debugJars;
			} else if( ji.type == JarInfo.SOURCE) {
				addTo = sourceJars;
			} else if( ji.type == JarInfo.JARS) {
				addTo = breakpointList;
			}
			if( addTo != null) {
				DebugJar adj = new DebugJar(ji.jar, ji.root, ji.originalName);
				adj.setExtensions( new String[]{".debug", ".java", ".jar"});
				// Each search-first entry goes to index 0, so among them later bundle lines are
				// searched before earlier ones.
				if( ji.searchFirst) {
					addTo.insertElementAt(adj, 0);
				} else {
					addTo .addElement(adj);
				}
			}
		}
	}
	
	//-----------------------------------------------------
	/**
	 * getDebugTime
	 * @param name
	 * @return time, or 0 if the file can't be read
	 */
	int getDebugTime(String name) {
		// Any failure, including an unreadable module, gives 0.
		try {
			FileInputStream fin = new FileInputStream(name);
			DebugModule dm = new DebugModule(new DataInputStream(fin));
			int time = dm.getTimeStamp();
			fin.close();
			return time;
		} catch( Throwable th) {
		}
		return 0;
	}

}
