package net.rim.ide.core;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugLine;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugModule;
import net.rim.tools.compiler.debug.DebugScope;
import net.rim.tools.compiler.debug.DebugType;

public class BaseDebugAPI implements VMConst
{
	protected DebugNotifier _notifier;
	protected int _running;
	protected int _status = 136;
	protected int _frame;
	protected Vector _tempBreak;
	protected Vector _lastTempBreak;
	private DebugAPIHost _host;
	/**
	 * When set, events that match no break rule still reach the owner instead of being resumed.
	 */
	protected boolean _breakLost;
	protected Object _longRunTimerSync;
	protected int _object;
	protected int _fieldNum;

	protected boolean _exceptionCaught;
	protected DebugAddress _exceptionCatchAddress;
	private Vector _entries = new Vector<>();
	private ProfileData _profileData;

	private static final int FLAG_NONE = 0;
	private static final int DEBUG_STATE_SECOND = 2;
	private static final int DEBUG_STATE_THIRD = 3;
	protected class NotifyThread extends Thread implements Runnable
	{
		private Running _runningMarker = new Running();

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		NotifyThread() {
			ObjectCounter.add(this);
			setDaemon(true);
		}

		/***************************************************************************
		 * Thread run()
		 **************************************************************************/
		public void run() {
			// Holding this monitor makes wait() and notify() legal. The notify() wakes whoever
			// started the thread and is waiting on it, once the running marker is counted.
			synchronized( this ) {
				try {
					ObjectCounter.add(_runningMarker);
					notify();
					try {
						// Each pass waits for a notify on this thread. A null _notifier on wake-up
						// ends the thread.
						while( true ) {
							wait();
							if( _notifier == null ) {
								return;
							}
							synchronized( BaseDebugAPI.this ) {

								// Inside this loop, a plain break from the switch reaches the
								// resume-unless-lost step, break checkIgnore reaches the
								// ignore-all check, break notifyOwner goes straight to the owner,
								// and continue reads the next event after the target has been
								// resumed.
								events: while( true ) {
									_status = byteReply();
									notifyOwner: {
										checkIgnore: {
											switch( _status ) {

												case 131: {
													if( _host.getIgnoreAllExceptions() ) {
														break;
													}
													_exceptionCatchAddress = null;
													// Protocol 1.20 and later use command 116, which
													// also returns the catch address when the exception
													// is caught. Older targets only report whether it is
													// caught.
													if( versionCheck(1, 20) ) {
														cmd(116);
														_object = intReply();
														_exceptionCaught = (getByte() != 0);
														if( _exceptionCaught ) {
															int cs = getInt();
															int ip = getInt();
															_exceptionCatchAddress = new DebugAddress(cs, ip);
														}
													} else {
														cmd(43);
														_object = intReply();
														_exceptionCaught = (getByte() != 0);
													}
													// Uncaught exceptions always go on. Caught ones go
													// on only when breaking on any exception or on this
													// class name.
													if( !_exceptionCaught || _host.getBreakOnAnyException() ) {
														break checkIgnore;
													}
													// The type cache is cleared so the type of the newly
													// reported object comes from the target rather than
													// from an older entry.
													clearObjectTypeCache();
													DebugType t = getObjectType(_object);
													if( t instanceof DebugClassType
															&& _host.getBreakOnException(((DebugClassType)t).getFullName()) ) {
														break checkIgnore;
													}
													break;
												}

												case 135: {
													cmd(44);
													_object = intReply();
													if( _host.getBreakOnAnyNew() ) {
														break checkIgnore;
													}
													clearObjectTypeCache();
													Object type = getObjectType(_object);
													if( !(type instanceof DebugClassType)
															|| !_host.getBreakOnNew(((DebugClassType)type).getFullName()) ) {
														break;
													}
													break checkIgnore;
												}

												// Status 137 bypasses the ignore-all-events check
												// and always reaches the owner.
												case 137:
													break notifyOwner;

												case 141: {
													// From 1.51 the message command also returns a time
													// stamp. Messages are drained until an empty string,
													// then the target is resumed.
													int stringCmd = versionCheck(1, 51) ? 172 : 64;
													while( true ) {
														cmd(stringCmd);
														String str = stringReply();
														long time = 0;
														if( stringCmd == 172 ) {
															time = getLong();
														}
														if( str.length() == 0 ) {
															cmd(6);
															noReply();
															continue events;
														}
														_host.printDebugMessage(str, time);
													}
												}

												case 142:
													if( _host.getBreakBeforeGC() ) {
														break checkIgnore;
													}
													cmd(6);
													noReply();
													continue;

												case 143:
													if( _host.getBreakAfterGC() ) {
														break checkIgnore;
													}
													cmd(6);
													noReply();
													continue;

												case 151:
												case 152:
												case 153:
												case 154:
												case 155:
												case 156:
													doReflection();
													cmd(6);
													noReply();
													continue;
												// These events carry an object and a field number,
												// fetched before the owner sees them.
												case 157:
												case 158:
													cmd(125);
													_object = intReply();
													_fieldNum = getInt();
													break checkIgnore;

												default:
													break checkIgnore;
											}

											// Unwanted event: resume unless a break was lost
											if( !_breakLost ) {
												cmd(6);
												noReply();
												continue;
											}
										}

										// Handle ignore flags..
										if( _host.getIgnoreAllDebugEvents() ) {
											cmd(6);
											noReply();
											continue;
										}
									}

									// Notify owner
									_frame = 0;
									loadCache();

									// When the owner stops here, temporary breakpoints are removed
									// on the target with command 34 and kept in _lastTempBreak.
									// Otherwise the target resumes and the next event is read.
									if( !_host.continueFromBreak(_status) ) {
										_lastTempBreak = _tempBreak;
										if( _tempBreak != null ) {
											for( int i = 0; i < _tempBreak.size(); i++ ) {
												DebugAddress addr = (DebugAddress)_tempBreak.elementAt(i);
												cmd(34, addr.getModule(), addr.getIP());
												noReply();
											}
											_tempBreak = null;
										}
										break;
									}
									cmd(6);
									noReply();
								}
							}
							// Clearing _notifier under _longRunTimerSync marks the run as over.
							// The local copy keeps the notifier for the programStopped call.
							synchronized( _longRunTimerSync ) {
								DebugNotifier notifier = _notifier;
								_notifier = null;
								_running--;
								notifier.programStopped();
								stopLongRunTimer();
							}
						}
					}
					catch( IDEError e ) {
					}
					catch( Throwable e ) {
						// An IDEError ends the thread silently, and any other failure is logged
						// first. Either way the finally drops the running marker.
						_host.logError(e);
						return;
					}
				}
				finally {
					ObjectCounter.remove(_runningMarker);
				}
				return;
			}
		}

		class Running
		{
		}
	}

	/**
	 * Orders DebugClassType values by full name.
	 */
	protected static class ClassCompare implements Comparator
	{
		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		ClassCompare() {
			ObjectCounter.add(this);
		}

		public int compare(Object o1, Object o2) {
			return ((DebugClassType)o1).getFullName().compareTo(((DebugClassType)o2).getFullName());
		}
	}

	protected static class LineCompare implements Comparator
	{
		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		LineCompare() {
			ObjectCounter.add(this);
		}

		public int compare(Object o1, Object o2) {
			return ((DebugLine)o1).getOffset() - ((DebugLine)o2).getOffset();
		}
	}

	protected static class MethodCompare implements Comparator
	{
		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		MethodCompare() {
			ObjectCounter.add(this);
		}

		/**
		 * Either argument may be a DebugMethod or a bare DebugScope, so a scope can serve as a
		 * search key. Both are ordered by scope start.
		 */
		public int compare(Object o1, Object o2) {
			DebugScope s1;
			if( o1 instanceof DebugMethod ) {
				s1 = ((DebugMethod)o1).getScope();
			} else {
				s1 = (DebugScope)o1;
			}
			DebugScope s2;
			if( o2 instanceof DebugMethod ) {
				s2 = ((DebugMethod)o2).getScope();
			} else {
				s2 = (DebugScope)o2;
			}
			return s1.getStart() - s2.getStart();
		}
	}

	/**
	 * Caches file contents in memory as input streams.
	 */
	static class CachedInputStream extends InputStream
	{
		static Hashtable _cache = new Hashtable();
		static String _cachePath;
		byte[] _b;
		int _i;
		long _time;
		boolean _isOpen;

		/**
		 * Returns a rewound cached copy only when the file is unmodified and the previous user has
		 * closed it. Otherwise it rereads the file, so two open readers never share one position.
		 */
		public static CachedInputStream get(File f) throws IOException {
			CachedInputStream ci = (CachedInputStream)_cache.get(f);
			if( (ci == null) || (f.lastModified() != ci._time) || ci._isOpen ) {
				// Clear cache if we are changing source directory
				String path = f.getParent();
				// The cache holds files from one parent directory at a time.
				if( (_cachePath != null) && !_cachePath.equals(path) ) {
					_cache.clear();
				}
				_cachePath = path;
				ci = new CachedInputStream(f);
			} else {
				ci._i = 0;
			}

			_cache.put(f, ci);
			return ci;
		}

		static void clear() {
			_cache.clear();
		}

		/**
		 * Reads the whole file into memory at once, with the buffer size taken from available() at
		 * open.
		 */
		private CachedInputStream(File f) throws IOException {
			FileInputStream fin = new FileInputStream(f);
			int read;
			int avail = fin.available();
			_time = f.lastModified();
			_b = new byte[avail];
			int i = 0;
			do {
				read = fin.read(_b, i, avail);
				avail -= read;
				i += read;
			} while( avail != 0 );
			fin.close();
			// A new stream starts open. close() only clears this flag, so get can rewind and reuse
			// the bytes.
			_isOpen = true;
		}

		public int available() {
			return _b.length - _i;
		}

		public void close() {
			// Don't actually close stream, just remember it's closed.
			_isOpen = false;
		}

		public void mark(int readlimit) {
		}

		public boolean markSupported() {
			return false;
		}

		public int read() {
			if( _i < _b.length ) {
				return _b[_i++] & 0xFF;
			}
			return -1;
		}

		public int read(byte[] b) {
			return read(b, 0, b.length);
		}

		/**
		 * Copies at most what remains. For example, with 10 bytes left and len 64 it copies 10 and
		 * returns 10.
		 */
		public int read(byte[] b, int off, int len) {
			if( len > available() ) {
				len = available();
			}
			System.arraycopy(_b, _i, b, off, len);
			_i += len;
			return len;
		}

		public void reset() {
		}

		public long skip(long n) {
			if( n > available() ) {
				n = available();
			}
			_i += (int)n;
			return n;
		}
	}

	/**
	 * DebugModuleInfo holds an input stream and a reference to a DebugModule.
	 */
	static class DebugModuleInfo
	{
		public DebugModule dm;
		public InputStream bin;
		public boolean found;
		public int timeStamp;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		DebugModuleInfo() {
			ObjectCounter.add(this);
		}
	}

	protected class LocationInfo
	{
		protected int _thread;
		protected DebugAddress _where;
		protected DebugMethod _method;
		protected int _line;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		/**
		 * When no method is known for the address and the target speaks 1.54 or later, asks the
		 * target for the class index and method offset.
		 */
		LocationInfo(int thread, DebugAddress where) {
			ObjectCounter.add(this);
			_thread = thread;
			_where = where;
			_method = getDebugMethod(_where);

			if( _method == null ) {
				try {
					// No method known for this address: ask the target for the class and
					// method offset, and take the lowest-index method at that offset.
					if( versionCheck(1, 54) ) {
						int module = where.getModule();
						int ip = where.getIP();
						cmd(176, module, ip);
						int clsIndex = intReply();
						int mip = getInt();
						DebugUnknownType dut = getUnknownType(module, clsIndex);
						for( int i = dut.getNumMethods() - 1; i >= 0; i-- ) {
							DebugMethod method = dut.getMethod(i);
							if( method.getOffset() == mip ) {
								_method = method;
							}
						}
					}
				}
				catch( IDEError idee ) {
				}

				// The line stays 0 whenever the method was not found in the local tables, even if
				// the target supplied one.
				_line = 0;
			} else {
				_line = getLine(_method, where.getIP());
				if( _line == -1 ) {
					_line = 0;
				}
			}
		}

		DebugAddress getWhere() {
			return _where;
		}

		DebugMethod getMethod() {
			return _method;
		}

		int getLine() {
			return _line;
		}

		int getThread() {
			return _thread;
		}
	}

	static class CodeReferenceCache
	{
		Hashtable nextCodeReference = new Hashtable();
		Hashtable codeReferenceLocal = new Hashtable();
		Hashtable codeReferenceWhere = new Hashtable();
		Hashtable codeReferenceRef = new Hashtable();
		Hashtable codeReferenceThread = new Hashtable();
		Hashtable codeReferenceOffset = new Hashtable();
		Hashtable codeReferenceModule = new Hashtable();
		Hashtable codeReferenceInfo = new Hashtable();

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		CodeReferenceCache() {
			ObjectCounter.add(this);
		}
	}

	protected static class CachedInfo
	{
		DebugMethod localInfoMethod;
		int localInfoIP;
		Vector localInfo;
		Hashtable localValues = new Hashtable();
		int[][] memStats;

		/**
		 * -1 is the starting value for numFrames and currentThread before any frame or thread is
		 * set.
		 */
		int numFrames = -1;
		int[] frameModule;
		int[] frameIP;

		int currentThread = -1;
		Integer[][] frameLocals;
		Integer[][] frameStack;

		int[] threads;
		int[] threadState;
		int[] threadFlags;
		long[] threadRecentCPU;
		long[] threadTotalCPU;
		int[] threadStateInfo;
		boolean[] threadDeadlocked;
		int[] threadProcess;

		int[] processes;
		long[] processRecentCPU;
		long[] processTotalCPU;
		int[] processHeapSize;
		int[] processHeapHighWater;
		long[] processTotalAllocations;
		int[] processObjects;

		int[] modules;
		String[] moduleNames;
		int[] moduleTimes;

		Hashtable objectInfo = new Hashtable();
		Hashtable monitors = new Hashtable();

		Hashtable statics = new Hashtable();
		Hashtable fields = new Hashtable();
		Hashtable arrays = new Hashtable();
		Hashtable nextLock = new Hashtable();
		Hashtable recursiveObjectSizes = new Hashtable();

		Hashtable validRefs = new Hashtable();
		Hashtable nextRefInGroup = new Hashtable();
		Hashtable numValidRefs = new Hashtable();
		Hashtable rootInfo = null;

		Hashtable objectOwners = new Hashtable();
		Hashtable objectOwnCount = new Hashtable();
		Hashtable objectWaiters = new Hashtable();
		Hashtable objectSynchers = new Hashtable();

		Hashtable classObjectType = new Hashtable();
		Hashtable classObject = new Hashtable();
		Hashtable cheapStringValues = new Hashtable();
		Hashtable fullStringValues = new Hashtable();
		Hashtable bulkLoadedObjects = new Hashtable();

		Hashtable codeReferences = new Hashtable();
		Hashtable opcodes = new Hashtable();

		CachedEventLogInfo eventLogInfo = new CachedEventLogInfo();

		Hashtable arrayAsString = new Hashtable();
		Hashtable arrayAsBytes = new Hashtable();

		DebugValue returnValue;
		DebugMethod returnMethod;

		Object profileData;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		CachedInfo() {
			ObjectCounter.add(this);
		}
	}

	/**
	 * Information about an object on the target.
	 */
	static class ObjectInfo
	{
		public DebugType objectType;
		/**
		 * Integer.MAX_VALUE marks a field not yet filled in. objectSize, module, refInfo and
		 * refInfoEx start with it.
		 */
		public static int noValue() {
			return Integer.MAX_VALUE;
		}
		public int objectSize = noValue();
		public DebugType stringType;

		int refInfo;
		int refInfoEx;
		int module = noValue();
		int ip;
		int pid;

		public ObjectInfo() {
			refInfo = noValue();
			refInfoEx = noValue();
		}
	}

	protected static class CachedEventLogInfo
	{
		int handle;
		long GUID;
		String Name;
		int EventType;
		long Time;
		int Severity;
		byte[] Data;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		CachedEventLogInfo() {
			ObjectCounter.add(this);
		}
	}

	protected static class MyDataInputStream
	{
		DataInputStream _din;
		private Transport transport;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		MyDataInputStream(Transport transport) {
			this.transport = transport;
			ObjectCounter.add(this);
		}
		/**
		 * Values are read big-endian, high byte first, with every byte masked to 0 to 255.
		 */
		int readByte() throws IOException {
			int i = transport.readByte();
			return (i & 0xFF);
		}

		int readChar() throws IOException {
			int i = readByte();
			i <<= 8;
			i += readByte();
			return (i & 0xFFFF);
		}

		/**
		 * Example: bytes 12 34 56 78 give 0x12345678.
		 */
		int readInt() throws IOException {
			int i = readChar();
			i <<= 16;
			i += readChar();
			return i;
		}

		long readLong() throws IOException {
			long l = readInt();
			l <<= 32;
			// The mask keeps the low half from sign-extending. Without it, a low word of
			// 0xFFFFFFFF would subtract 1 from the high word.
			l += ((long)readInt() & 0xffffffffL);
			return l;
		}

		/**
		 * Example: bytes FF FE give -2.
		 */
		short readShort() throws IOException {
			int s = readChar();
			return (short)s;
		}

		/**
		 * The length is a two-byte count of bytes, and each byte becomes one char from 0 to 255,
		 * with no multi-byte decoding. Example: 00 02 41 42 give "AB".
		 */
		String readUTF() throws IOException {
			int len = readChar();
			StringBuffer s = new StringBuffer(len);
			while( --len >= 0 ) {
				s.append((char)readByte());
			}
			String str = s.toString();
			return str;
		}
	}

	protected static class MyDataOutputStream
	{
		private Transport transport;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		MyDataOutputStream(Transport transport) {
			this.transport = transport;
			ObjectCounter.add(this);
		}

		void flush() throws IOException {
			transport.flush();
		}

		void writeByte(int i) throws IOException {
			transport.writeByte(i);
		}
		/**
		 * Writes the high half first, matching readInt.
		 */
		void writeInt(int i) throws IOException {
			writeShort(i >> 16);
			writeShort(i);
		}

		void writeLong(long l) throws IOException {
			writeInt((int)(l >> 32));
			writeInt((int)l);
		}

		void writeShort(int i) throws IOException {
			writeByte(i >> 8);
			writeByte(i);
		}
	}

	/**
	 * Holds information about a jar and its root.
	 */
	static class JarInfo
	{
		// Type of origin for jar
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

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		JarInfo() {
			ObjectCounter.add(this);
		}
	}
}
