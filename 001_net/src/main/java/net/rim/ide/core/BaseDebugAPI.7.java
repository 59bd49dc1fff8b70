package net.rim.ide.core;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class BaseDebugAPI implements VMConst
{
	protected static class CacheEntry
	{
		long timestamp;
		long address;
		String name;
		int flags;
		int flags2;
		int count;
		byte[] data;

		/**
		 * Every constructor registers with ObjectCounter and finalize removes the entry, so the
		 * add and remove calls must stay paired.
		 */
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		CacheEntry()
		{
			ObjectCounter.add(this);
		}
	}

	static class CacheTables
	{
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		CacheTables()
		{
			ObjectCounter.add(this);
		}

		Hashtable nextKeys = new Hashtable();
		Hashtable frameValues = new Hashtable();
		Hashtable addresses2 = new Hashtable();
		Hashtable refValues = new Hashtable();
		Hashtable indexValues = new Hashtable();
		Hashtable extraValues = new Hashtable();
		Hashtable staticValues = new Hashtable();
		Hashtable addresses = new Hashtable();
	}

	protected class FrameInfo
	{
		protected int thread;
		protected DebugAddress address;
		protected net.rim.debug.symbols.model.DebugMethod method;
		protected int line;

		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		FrameInfo(int thread, DebugAddress where)
		{
			ObjectCounter.add(this);
			this.thread = thread;
			this.address = where;
			this.method = getDebugMethod(address);
			// Line 0 stands for no line, whether the method is unknown or getLine returns -1.
			if (method == null)
			{
				line = 0;
			}
			else
			{
				line = getLine(method, where.getIP());
				if (line == -1)
				{
					line = 0;
				}
			}
		}

		DebugAddress getAddress()
		{
			return address;
		}

		net.rim.debug.symbols.model.DebugMethod getMethod()
		{
			return method;
		}
		int getLineNumber()
		{
			return line;
		}
		int getThread()
		{
			return thread;
		}

	}

	static class ClassFileEntry
	{
		public InputStream stream;
		public net.rim.debug.symbols.model.DebugModule module;
		public int index;
		public boolean loaded;

		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		ClassFileEntry()
		{
			ObjectCounter.add(this);
		}
	}

	protected static class MethodComparator implements Comparator
	{
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		MethodComparator()
		{
			ObjectCounter.add(this);
		}

		/**
		 * Each argument may be a DebugMethod or a bare MethodSignature; they are ordered by
		 * signature index.
		 */
		public int compare(Object o1, Object o2)
		{
			net.rim.debug.symbols.model.MethodSignature s1;
			if (o1 instanceof net.rim.debug.symbols.model.DebugMethod)
			{
				s1 = ((net.rim.debug.symbols.model.DebugMethod) o1).getSignature();
			}
			else
			{
				s1 = (net.rim.debug.symbols.model.MethodSignature) o1;
			}
			net.rim.debug.symbols.model.MethodSignature s2;
			if (o2 instanceof net.rim.debug.symbols.model.DebugMethod)
			{
				s2 = ((net.rim.debug.symbols.model.DebugMethod) o2).getSignature();
			}
			else
			{
				s2 = (net.rim.debug.symbols.model.MethodSignature) o2;
			}
			return s1.getIndex() - s2.getIndex();
		}
	}

	protected static class LineEntryComparator implements Comparator
	{
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		LineEntryComparator()
		{
			ObjectCounter.add(this);
		}

		public int compare(Object o1, Object o2)
		{
			return ((net.rim.debug.symbols.model.SourceLine) o1).getLine() - ((net.rim.debug.symbols.model.SourceLine) o2).getLine();
		}
	}

	static class IntBox
	{
		public int maxLine;
	}

	private static class StopNotifier implements DebugNotifier
	{
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		StopNotifier()
		{
			ObjectCounter.add(this);
		}

		public void programRanForAWhile(){}
		/**
		 * notify needs the monitor of this notifier, which is why it is held here. It wakes a
		 * thread waiting on the notifier.
		 */
		public void programStopped()
		{
			synchronized (this)
			{
				notify();
			}
		}
	}

	public static class BreakpointInfo
	{
		public int flags;
		public int flags2;
		public DebugAddress addr1;
		public DebugAddress addr2;
		public DebugAddress addr3;
		public DebugAddress addr4;
	}
	protected static class BreakpointRecord
	{
		int bits;
		DebugAddress address;
		int pid;
		BreakpointRecord(int pBits, int pModule, int pIp, int pPid)
		{
			bits = pBits;
			address = new DebugAddress(pModule, pIp);
			pid = pPid;
		}
	}

	public interface ByteSink
	{
		void write(byte[] data, int offset, int length) throws IOException;
		void flush()
			throws IOException;
	}
	protected static class TransportWriter
	{
		private Transport transport;

		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		TransportWriter(Transport transport)
		{
			this.transport = transport;
			ObjectCounter.add(this);
		}

		void flush()
			throws IOException
		{
			transport.flush();
		}

		void writeByte(int i)
			throws IOException
		{
			transport.writeByte(i);
		}

		/**
		 * Values go out most significant byte first. 0x01020304 is sent as 01 02 03 04.
		 */
		void writeInt(int i)
			throws IOException
		{
			writeShort(i >> 16);
			writeShort(i);
		}
		void writeLong(long l)
			throws IOException
		{
			writeInt((int) (l >> 32));
			writeInt((int) l);
		}
		void writeShort(int i)
			throws IOException
		{
			writeByte(i >> 8);
			writeByte(i);
		}
	}

	/**
	 * Refreshes the thread list, then searches the parallel arrays; threadRefs[i] describes the
	 * same thread as threadStatus[i]. An unknown ref yields 0.
	 */
	synchronized int getThreadStatus(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return _cache.threadStatus[i];
			}
		}
		return 0;
	}

	synchronized long getThreadTotalCPU(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return _cache.threadTotalCpu[i];
			}
		}
		return 0L;
	}

	synchronized long getThreadRecentCPU(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return _cache.threadRecentCpu[i];
			}
		}
		return 0L;
	}

	synchronized boolean getThreadValid(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return true;
			}
		}
		return false;
	}

	synchronized int getThreadStatusInfo(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return _cache.threadStatusInfo[i];
			}
		}
		return 0;
	}

	protected void readReturnLocation(int module)
		throws IDEError
	{
		// The ip is always read, so the reply is consumed in full. Module 0 means no location;
		// methodRef then stays null and the next call asks again.
		int ip = getInt();
		if (module != 0)
		{
			_cache.methodRef = getDebugMethod(new DebugAddress(module, ip));
		}
	}

	public synchronized net.rim.debug.symbols.model.DebugMethod returnMethod()
		throws IDEError
	{
		if (_cache.methodRef == null)
		{
			// Targets older than 1.4 have no return location, and nothing is cached for them.
			if (!versionCheck(1, 4))
			{
				return null;
			}
			cmd(91);
			readReturnLocation(intReply());
		}
		return _cache.methodRef;
	}

	synchronized boolean hasRefLayerSupport()
	{
		return versionCheck(1, 30);
	}

	/**
	 * Packs the query into one cache key. A refsFrom query puts the ref in the high 32 bits and
	 * leaves the low bits 0. A refsTo query sets bit 0 or 1 for the recursive flag and puts
	 * refLayer from bit 2 up, so the two kinds never share a key. Example: refsTo=5, recursive,
	 * refLayer=3 gives (5<<32)|2|12 = 0x50000000E. When both refs are 0 the key is 0.
	 */
	Long bulkObjectLoadKey(int refsTo, int refsFrom, int refLayer, boolean recursive)
	{
		long l;
		if (refsFrom != 0)
		{
			l = (long) refsFrom << 32;
		}
		else if (refsTo != 0)
		{
			l = (long) refsTo << 32;
			l |= recursive ? 2L : 1L;
			l |= (long) refLayer << 2 & ~0L;
		}
		else
		{
			l = 0L;
		}
		return new Long(l);
	}

	synchronized int[] bulkObjectLoad(int refsTo, int refsFrom, int refLayer, boolean recursive)
		throws IDEError
	{
		if (!versionCheck(1, 6))
		{
			return null;
		}
		Long key  = bulkObjectLoadKey(refsTo, refsFrom, refLayer, recursive);
		int objects[] = (int[]) _cache.bulkLoads.get(key);
		// A cached array is returned without sending a command again and without setting
		// _bulkObjectLoadStarted.
		if (objects == null)
		{
			if (hasRefLayerSupport())
			{
				cmd(140, refLayer, refsTo, refsFrom, ((recursive) ? 1 : 0));
			}
			else
			{
				cmd(95, refsTo, refsFrom, ((recursive) ? 1 : 0));
			}
			_bulkObjectLoadStarted = true;
			int total = intReply();
			// The array is sized from the reported total and filled later by bulkObjectLoadBatch.
			objects = new int[total + 1];
			_cache.bulkLoads.put(key, objects);
		}
		return objects;
	}

	synchronized void bulkObjectLoadCancelled(int refsTo, int refsFrom, int refLayer, boolean recursive)
		throws IDEError
	{
		// Ends the load on the target and drops the cached array, so the next request for the same
		// key asks again.
		bulkObjectLoadDone();
		_cache.bulkLoads.remove(bulkObjectLoadKey(refsTo, refsFrom, refLayer, recursive));
	}

	void readCheapString(Integer key)
		throws IDEError
	{
		int strLen = getByte();
		StringBuffer sb = new StringBuffer(strLen);
		for (int i = 0; i < strLen; i++)
		{
			sb.append((char) getByte());
		}
		_cache.cheapStrings.put(key, sb.toString());
	}

	/**
	 * The field order must match the reply. Size is an unsigned short. Bits are an int from 1.12
	 * on and a byte before that. Then comes a type byte. A device sends only a pid, and only from
	 * 1.36 on; otherwise module, ip and pid follow.
	 */
	boolean readOneObject(int ref)
		throws IDEError
	{
		boolean refInfoEx = versionCheck(1, 12);
		Integer key = new Integer(ref);
		int size = getUnsignedShort();
		int bits = ((refInfoEx) ? getInt() : getByte());
		net.rim.debug.symbols.model.ObjectType type = readObjectType(getByte());
		int module = 0;
		int ip = 0;
		int pid = 0;
		if (_isDevice)
		{
			if (versionCheck(1, 36))
			{
				pid = getInt();
			}
		}
		else
		{
			module = getInt();
			ip = getInt();
			pid = getInt();
		}
		// Bit 0x80 marks an object that carries a secondary type and a short string.
		if ((bits & 0x80) != 0)
		{
			_cache.secondaryTypes.put(key, readObjectType(getByte()));
			readCheapString(key);
		}
		else if (type instanceof net.rim.debug.symbols.model.ArrayType)
		{
			net.rim.debug.symbols.model.ArrayType at = (net.rim.debug.symbols.model.ArrayType) type;
			if (at.getDimensions() == 1)
			{
				// One-dimensional arrays with element type code 2 or 3 also carry a short string.
				switch (at.getElementType().getTypeCode())
				{
					case 2:
					case 3:
						readCheapString(key);
						break;
				}
			}
		}
		_cache.objectTypes.put(key, type);
		_cache.objectRecords.put(key, new BreakpointRecord(bits, module, ip, pid));
		// refInfos is filled here only from 1.12 on; otherwise getRefInfoEx fetches the value on
		// demand.
		if (refInfoEx)
		{
			_cache.refInfos.put(key, new Integer(bits));
		}
		_cache.objectSizes.put(key, new Integer(size));
		return true;
	}

	boolean hasRefInfoEx()
	{
		return versionCheck(1, 8);
	}

	synchronized int getRefInfoEx(int ref)
		throws IDEError
	{
		Integer key = new Integer(ref);
		Integer refInfo = (Integer) _cache.refInfos.get(key);
		if (refInfo == null)
		{
			cmd(101, ref);
			refInfo = new Integer(intReply());
			_cache.refInfos.put(key, refInfo);
		}
		return refInfo.intValue();
	}

	/**
	 * Returns -1 when no load is active, the protocol is older than 1.6, or the first ref is 0.
	 * Otherwise it stores refs from index until a 0 terminator and returns the next free index, so
	 * the caller can pass that back in for the next batch.
	 */
	synchronized int bulkObjectLoadBatch(int objects[], int index)
		throws IDEError
	{
		if (!_bulkObjectLoadStarted)
		{
			return -1;
		}
		if (!versionCheck(1, 6))
		{
			return -1;
		}
		cmd(96);
		int ref = intReply();
		if (ref == 0)
		{
			return -1;
		}
		do
		{
			if (readOneObject(ref))
			{
				objects[index++] = ref;
			}
			ref = getInt();
		}
		while (ref != 0);
		return index;
	}

	/**
	 * Keyed by refTo in the high 32 bits plus 1 when the search is recursive.
	 */
	CacheTables getCodeRefCache(int refTo, boolean refToRecursive)
	{
		Long key = new Long(((long) refTo << 32) + (refToRecursive ? 1 : 0));
		CacheTables c = (CacheTables) _cache.codeRefCaches.get(key);
		if (c == null)
		{
				c = new CacheTables();
				_cache.codeRefCaches.put(key, c);
		}
		return c;
	}

	synchronized void bulkObjectLoadCodeReferences(int refTo, boolean refToRecursive)
		throws IDEError
	{
		if (!_bulkObjectLoadStarted)
		{
			return;
		}
		if (!versionCheck(1, 6))
		{
			return;
		}
		Integer infoStatic = new Integer(4);
		Integer infoFrame = new Integer(8);
		Long prevKey = new Long((long) refTo << 32);
		Long lastKey = prevKey;
		// Entry keys count up from 1 under the head key refTo<<32; for refTo=7 the entries are
		// 0x700000001, 0x700000002 and so on. nextKeys links each key to the next one, starting
		// from the head.
		int codeRef = 1;
		CacheTables crCache = getCodeRefCache(refTo, refToRecursive);
		while (true)
		{
			Long nextKey = new Long(((long) refTo << 32) + codeRef);
			Integer key = new Integer(codeRef);
			codeRef++;
			cmd(98);
			switch (byteReply())
			{
				case 0:
					// close the chain of keys back to its first entry
					crCache.nextKeys.put(prevKey, lastKey);
					return;

				// A frame reference carries ref, index, frame, module, ip and extra, in that
				// order; reading them in any other order misaligns the reply.
				case 8:
					crCache.addresses.put(key, infoFrame);
					crCache.refValues.put(key, new Integer(getInt()));
					crCache.indexValues.put(key, new Integer(getInt()));
					crCache.frameValues.put(key, new Integer(getInt()));
					int module = getInt();
					int ip = getInt();
					DebugAddress addr = new DebugAddress(module, ip);
					crCache.extraValues.put(key, new Integer(getInt()));
					crCache.addresses2.put(key, addr);
					break;

				// A static reference carries ref, index, static and extra.
				case 4:
					crCache.addresses.put(key, infoStatic);
					crCache.refValues.put(key, new Integer(getInt()));
					crCache.indexValues.put(key, new Integer(getInt()));
					crCache.staticValues.put(key, new Integer(getInt()));
					crCache.extraValues.put(key, new Integer(getInt()));
					break;

				// An unknown kind reads nothing more but still uses up a key and gets linked into
				// the chain.
				default:
					break;
			}
			crCache.nextKeys.put(prevKey, nextKey);
			prevKey = nextKey;
		}

	}

	synchronized void bulkObjectLoadDone()
		throws IDEError
	{
		// The flag is cleared before the version check, so it is reset on old protocols too.
		_bulkObjectLoadStarted = false;
		if (!versionCheck(1, 6))
		{
			return;
		}
		cmd(97);
		noReply();
	}

	public synchronized DebugValue returnValue()
		throws IDEError
	{
		if (_cache.debugValue == null)
		{
			int type;
			// Targets older than 1.4 send no type, so type 10 is assumed and no command is sent.
			if (!versionCheck(1, 4))
			{
				type = 10;
			}
			else
			{
				cmd(90);
				type = byteReply();
			}
			_cache.debugValue = getValue(type);
		}
		return _cache.debugValue;
	}

	synchronized int nextLock(int ref, int obj)
		throws IDEError
	{
		if (!versionCheck(1, 1))
		{
			return 0;
		}
		// The key joins the ref and the object into one long.
		Long l = new Long(((long) ref << 32) + obj);
		Integer i = (Integer) _cache.nextLocks.get(l);
		if (i == null)
		{
			cmd(85, ref, obj);
			i = new Integer(intReply());
			_cache.nextLocks.put(l, i);
		}
		return i.intValue();
	}

	synchronized int[] getObjectWaiters(int object)
		throws IDEError
	{
		Integer key = new Integer(object);
		int[] i = (int[]) _cache.objectWaiters.get(key);
		if (i == null)
		{
			// Before 1.1 an empty array is cached, so no command is ever sent. From 1.40 on the
			// newer command and reply form is used.
			if (!versionCheck(1, 1))
			{
				i = new int[0];
			}
			else if (versionCheck(1, 40))
			{
				cmd(155, object);
				i = intArrayReply(true);
			}
			else
			{
				cmd(87, object);
				i = intArrayReply(false);
			}
			_cache.objectWaiters.put(key, i);
		}
		return i;
	}

	synchronized int[] getObjectSynchers(int object)
		throws IDEError
	{
		Integer key = new Integer(object);
		int[] i = (int[]) _cache.objectSynchers.get(key);
		if (i == null)
		{
			if (!versionCheck(1, 1))
			{
				i = new int[0];
			}
			else if (versionCheck(1, 40))
			{
				cmd(156, object);
				i = intArrayReply(true);
			}
			else
			{
				cmd(88, object);
				i = intArrayReply(false);
			}
			_cache.objectSynchers.put(key, i);
		}
		return i;
	}

	/**
	 * Sizes the per-frame arrays to the count, so frame indices run from 0 to frames-1.
	 */
	protected void readNumFrames(int frames)
	{
		_cache.lastIndex = frames;
		_cache.frameLocals = new Integer[frames][];
		_cache.frameArgs = new Integer[frames][];
		_cache.frameModules = new int[frames];
		_cache.frameIps = new int[frames];
	}

	public synchronized int getNumFrames()
		throws IDEError
	{
		// -1 means the frame count is not yet known.
		if (_cache.lastIndex == -1)
		{
			cmd(12);
			readNumFrames(intReply());
		}
		return _cache.lastIndex;
	}

	synchronized void setThread(int thread)
		throws IDEError
	{
		// The shown test compares the thread against _cache.lastLine, and an equal value skips the
		// command entirely.
		if (_cache.lastLine == thread)
		{
			return;
		}
		cmd(11, thread);
		noReply();
		// loadCache starts a fresh cache, so frames, thread lists and return data begin empty for
		// the new thread. The tables copied below hold data that does not depend on the thread and
		// are carried over instead of being fetched again.
		DebugCache oldCache = _cache;
		loadCache();
		_cache.moduleHandles = oldCache.moduleHandles;
		_cache.moduleNames = oldCache.moduleNames;
		_cache.moduleTimes = oldCache.moduleTimes;
		_cache.debugModules = oldCache.debugModules;
		_cache.classTypes = oldCache.classTypes;
		_cache.objectTypes = oldCache.objectTypes;
		_cache.objectSizes = oldCache.objectSizes;
		_cache.objectFieldValues = oldCache.objectFieldValues;
		_cache.secondaryTypes = oldCache.secondaryTypes;
		_cache.arrayValues = oldCache.arrayValues;
		_cache.staticValues = oldCache.staticValues;
		_cache.nextLocks = oldCache.nextLocks;
		_cache.objectClasses = oldCache.objectClasses;
		_cache.stringValues = oldCache.stringValues;
		_cache.lockOwners = oldCache.lockOwners;
		_cache.objectWaiters = oldCache.objectWaiters;
		_cache.objectSynchers = oldCache.objectSynchers;
		_cache.objectLocks = oldCache.objectLocks;
		_cache.referencesTo = oldCache.referencesTo;
		_cache.referencesFrom = oldCache.referencesFrom;
		_cache.moduleInfo = oldCache.moduleInfo;
		_cache.classIndices = oldCache.classIndices;
		_cache.methodIndices = oldCache.methodIndices;
		_cache.objectRecords = oldCache.objectRecords;
		_cache.refInfos = oldCache.refInfos;
		_cache.refLayers = oldCache.refLayers;
		_cache.objectNames = oldCache.objectNames;
		_cache.cheapStrings = oldCache.cheapStrings;
		_cache.bulkLoads = oldCache.bulkLoads;
		_cache.codeRefCaches = oldCache.codeRefCaches;
		_cache.codeReferences = oldCache.codeReferences;
		_cache.lockObject = oldCache.lockObject;
	}

	// decodes $XX hex escapes in a module name
	String mapModuleNameToFileName(String name)
	{
		StringBuffer buff = new StringBuffer();
		int length = name.length();
		for (int i = 0; i < length; i++)
		{
			char ch = name.charAt(i);
			if (ch != '$')
			{
				buff.append(ch);
			}
			else if (i + 3 <= length)
			{
				try
				{
					buff.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
					i += 2;
				}
				catch (NumberFormatException nfe)
				{
					buff.append(ch);
				}
			}
		}
		return buff.toString();
	}

	public synchronized int[] getModules()
		throws IDEError
	{
		if (_cache.moduleHandles == null)
		{
			// From 1.31 on, each page brings a count followed by (handle, time, name) triples and
			// then the next start index; 0 ends the paging.
			if (versionCheck(1, 31))
			{
				int startIndex = 0;
				Vector modHandles = new Vector();
				Vector modNames = new Vector();
				Vector modTimes = new Vector();
				while (true)
				{
					cmd(141, startIndex);
					int count = intReply();
					for(int i = 0; i < count; i++)
					{
						modHandles.addElement(new Integer(getInt()));
						modTimes.addElement(new Integer(getInt()));
						modNames.addElement(getString());
					}
					startIndex = getInt();
					if(startIndex == 0)
					{
						break;
					}
				}
				int size = modHandles.size();
				_cache.moduleHandles = new int[size];
				_cache.moduleTimes = new int[size];
				_cache.moduleNames = new String[size];
				for (int i = 0; i < size; i++)
				{
					_cache.moduleHandles[i] = ((Integer)modHandles.elementAt(i)).intValue();
					_cache.moduleTimes[i] = ((Integer)modTimes.elementAt(i)).intValue();
					_cache.moduleNames[i] = (String)modNames.elementAt(i);
				}
			}
			else
			{
				int modules[];
				if (versionCheck(1, 15))
				{
					// the module handles arrive in batches; each reply ends with
					// a continuation index, 0 after the last batch
					int startIndex = 0;
					Vector pieces = new Vector();
					while (true)
					{
						cmd(109, startIndex);
						pieces.add(intArrayReply());
						startIndex = getInt();
						// A nonzero continuation value is one more than the index to request next,
						// because 0 marks the end. A reply of 41 asks next for index 40.
						if (startIndex != 0)
						{
							startIndex--;
						}
						else
						{
							break;
						}
					}
					// convert the partial array of integers into a single array 
					// containing all of the moduleHandles
					int i, numModules;
					// count all of the integers
					for (numModules = i = 0; i < pieces.size(); i++)
					{
						numModules += ((int[])pieces.elementAt(i)).length;
					}
					// join all the elements
					modules = new int[numModules];
					int index, l;
					for(index = i = 0; i < pieces.size(); i++)
					{
						int[] piece = (int[]) pieces.elementAt(i);
						System.arraycopy(piece, 0, modules, index, l = piece.length);
						index += l;
					}
				}
				else
				{
					cmd(9);
					modules = intArrayReply();
				}
				_cache.moduleHandles = modules;
				_cache.moduleNames = new String[modules.length];
				_cache.moduleTimes = new int[modules.length];
				// Older targets need one command per module to get its name and time.
				for (int i = 0; i < modules.length; i++)
				{
					cmd(25, modules[i]);
					_cache.moduleNames[i] = stringReply();
					_cache.moduleTimes[i] = getInt();
				}
			}

			// Names are decoded only right after they are fetched, so cached names are never
			// decoded twice.
			String[] names = _cache.moduleNames;
			if (names != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					names[i] = mapModuleNameToFileName(names[i]);
				}
			}
		}
		return _cache.moduleHandles;
	}

	public net.rim.debug.symbols.model.DebugClass getClassType(int module, int clsIndex)
		throws IDEError
	{
		net.rim.debug.symbols.model.DebugModule dm = getDebugModule(module);
		if (dm == null)
		{
			return null;
		}
		// Any failure, such as an unknown module entry or an index out of range, yields null.
		try
		{
			return ((net.rim.debug.symbols.model.DebugClass[]) _indexedClasses.get(dm))[clsIndex];
		}
		catch (Throwable th)
		{
			return null;
		}
	}

	/**
	 * Stands in for a class with no symbols. Setters are ignored and getters return empty values.
	 */
	class UnknownClass extends net.rim.debug.symbols.model.DebugClass
	{

		private int moduleId;

		private int classIndex;

		public void finalize()
			throws Throwable
		{
			super.finalize();
		}

		public void addMethod(net.rim.debug.symbols.model.DebugMethod method)
		{
		}

		public void addInterface(net.rim.debug.symbols.model.DebugClass interfase)
		{
		}

		public void setPackageName(String s)
		{
		}

		public String getPackageName()
		{
			return "unknown";
		}

		public void setFileName(String s)
		{
		}

		public void addField(net.rim.debug.symbols.model.DebugField field)
		{
		}

		public void addStatic(net.rim.debug.symbols.model.DebugField debugfield)
		{
		}

		public void setKeyId(int i)
		{
		}

		public String getName()
		{
			return "unknown";
		}

		public String getFileName()
		{
			return "unknown";
		}

		public int getMethodCount()
		{
			return 0;
		}

		public net.rim.debug.symbols.model.DebugField getField(int i)
		{
			return null;
		}

		public void setModuleId(int i)
		{
		}

		public void dump(PrintStream printstream, boolean b)
		{
		}

		public int getFieldCount()
		{
			return 0;
		}

		public int getAccessFlags()
		{
			return 0;
		}

		public int getKeyId()
		{
			return 0;
		}

		public int getModuleId()
		{
			return moduleId;
		}

		public int getInstanceSize()
		{
			return 0;
		}

		public int getInterfaceCount()
		{
			return 0;
		}

		public int getAttributes()
		{
			return 0;
		}

		public net.rim.debug.symbols.model.DebugField getStatic(int index)
		{
			return null;
		}

		public net.rim.debug.symbols.model.DebugField getFieldAtOffset(int offset)
		{
			return null;
		}

		public net.rim.debug.symbols.model.DebugMethod getMethod(int index)
		{
			return null;
		}

		public net.rim.debug.symbols.model.DebugClass getSuperClass()
		{
			return null;
		}

		public int getStaticCount()
		{
			return 0;
		}

		public net.rim.debug.symbols.model.DebugClass getInterface(int i)
		{
			return null;
		}

		/**
		 * Uses the recorded module name when there is one, or else the numeric id. Module 12 with
		 * class 3 gives "unknown(12,3)".
		 */
		public String getDisplayName()
		{
			String name = (String) _unknownModules.get(new Integer(moduleId));
			if (name == null)
			{
				name = Integer.toString(moduleId);
			}
			return new StringBuffer().append("unknown(").append(name).append(",").append(classIndex).append(")").toString();
		}

		public String toString()
		{
			return getDisplayName();
		}

		UnknownClass(int module, int clsIndex)
		{
			setTypeCode(7);
			moduleId = module;
			classIndex = clsIndex;
		}
	}

	protected boolean _isDevice;
	protected Hashtable _indexedClasses = new Hashtable();
	protected boolean _bulkObjectLoadStarted;
	private Vector pending = new Vector();
	protected Hashtable _unknownModules = new Hashtable();
	protected DebugCache _cache;
}
