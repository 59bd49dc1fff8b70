package net.rim.ide.core;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugField;
import net.rim.tools.compiler.debug.DebugFieldConstant;
import net.rim.tools.compiler.debug.DebugLine;
import net.rim.tools.compiler.debug.DebugLocal;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugModule;
import net.rim.tools.compiler.debug.DebugType;

//----------------------------------------------------------------------------

//  API which encapsulates interaction with VM.

//----------------------------------------------------------------------------
public class BaseDebugAPI implements VMConst {
	private static final int DEBUG_STATE_SECOND = 2;
	//----------------------------------------------------------------------------
	public static class InterlacedSyncInfo	{
		public int o1;
		public int o2;
		public DebugAddress a1;
		public DebugAddress a2;
		public DebugAddress a3;
		public DebugAddress a4;
	};
	
	private static class StepOneNotifier implements DebugNotifier {
		public void finalize() throws Throwable {
			ObjectCounter.remove( this );
			super.finalize();
		}

		StepOneNotifier() { ObjectCounter.add( this ); }
		public void programStopped() {
			synchronized( this ) {
				notify();
			}
		}
		public void programRanForAWhile() {
			// do nothing
		}
	}

	static class MyInteger {
		public int i;
	}

	//----------------------------------------------------------------------------
	protected static class LineCompare implements Comparator {

		public void finalize() throws Throwable {
			ObjectCounter.remove( this );
			super.finalize();
		}

		LineCompare() { ObjectCounter.add( this ); }
		public int compare( Object o1, Object o2 ) {
			// Orders line entries by ascending bytecode offset.
			return ((DebugLine)o1).getOffset() - ((DebugLine)o2).getOffset();
		}
	}

	//----------------------------------------------------------------------------
	protected static class MyDataOutputStream {
		public void finalize() throws Throwable {
			ObjectCounter.remove( this );
			super.finalize();
		}

		private Transport transport;
		MyDataOutputStream( Transport transport_ ) {
			transport = transport_;
			ObjectCounter.add( this );
		}
		void flush() throws IOException {
			transport.flush();
		}
		void writeByte( int v ) throws IOException {
			transport.writeByte( v );
		}
		void writeInt( int v ) throws IOException {
			// Values are written most significant byte first. For example, 0x12345678 goes out as
			// 12 34 56 78.
			writeShort( v >> 16 );
			writeShort( v );
		}
		void writeLong( long v ) throws IOException {
			writeInt( (int)( v >> 32 ) );
			writeInt( (int)v );
		}
		void writeShort( int v ) throws IOException {
			writeByte( v >> 8 );
			writeByte( v );
		}
	}
	//----------------------------------------------------------------------------
	private DebugAPIHost host;

	protected MyDataOutputStream _out;
	protected MyDataInputStream _in;
	protected Transport _transport;
	protected DebugNotifier _notifier;
	protected int _running;

	protected NotifyThread _notifyThread;
	protected int _status = 136;
	protected int _opcode;

	protected int _frame;

	protected boolean _breakLost;
	protected boolean _breakMoved;

	protected Object _longRunTimerSync;
	protected int _versionMajor;
	protected int _versionMinor;
	protected boolean _isDevice;
	protected boolean _isSecureDevice;
	protected boolean _isReleaseSimulator;
	protected Hashtable _classLookup		= new Hashtable();
	protected boolean _dontSortClasses;
	protected boolean _classesNeedSort;
	private Vector breakpointList = new Vector();

	private int hwid;
	private ProfileData profileData;
	private boolean programStopPending;
	private Hashtable pendingModules = new Hashtable();
	private Vector breakpointAddresses = new Vector();
	private Hashtable moduleTimeStamps = new Hashtable();
	private int reportedModuleCount = 0;
	private boolean criticalInfoReported = false;
	private boolean debugStarted;

	protected Hashtable _unknownModules = new Hashtable();
	protected CachedInfo _cache;
	protected LocationInfo _where;
	protected LocationInfo _display;
	//---------------------------------------------------------------------------
	//---------------------------------------------------------------------------
	public int getLine( DebugMethod method, int ip )	{

		Object[] la = method.getLines();
		// A method with no line table gives -1.
		if( la.length == 0 ) return -1;

		// The binary search needs the line table sorted by ascending offset, the order LineCompare
		// defines.
		int index = Arrays.binarySearch( la, new DebugLine( ip, 0 ), new LineCompare() );
		DebugLine dl;
		if( index >= 0 ) {
			dl = method.getLine( index );
		}
		else {
			// Not found gives -(insertion point)-1, so this is the line entry just before ip. For
			// offsets 0, 10, 20 and ip 15, the search returns -3, so index is 1 and the entry at
			// offset 10 is used.
			index = -index -2;
			// An ip below the first offset gives -1, which is clamped to the first line entry.
			if( index < 0 ) index = 0;
			dl = method.getLine( index );
		}
		return dl.getLine();
	}
	//---------------------------------------------------------------------------
	public DebugClassType findClass( String name )	{

		return (DebugClassType)_classLookup.get( name );
	}
	//----------------------------------------------------------------------------
	DebugLocal getThis()	{

		Vector v = getLocalInfo( getWhereMethod(), getWhere().getIP() );
		for( int i = 0; i < v.size(); i++ )	{
			DebugLocal l = (DebugLocal)v.elementAt( i );
			if( l.getName().equals( "this" ) )
				return l;		}
		// Returns null when no local named "this" is in scope.
		return null;
	}
	//----------------------------------------------------------------------------
	Vector getLocalInfo( DebugMethod m, int ip )	{

		if( _cache.localInfo != null )		{
			if( _cache.localInfoMethod == m )
				if( _cache.localInfoIP == ip )
					return _cache.localInfo;		}

		Vector v = new Vector();

		// Results for a null method or a frame without locals are returned without being cached.
		if( m == null ) return v;

		try {
			if( getNumLocals() == 0 ) return v;
		}
		catch (IDEError e) {
			host.logError( e );
			return v;
		}

		for( int i = 0; i < m.getNumLocals(); i++ )		{
			DebugLocal l = m.getLocal( i );

			// A local is in scope when ip lies within its start and end, both inclusive.
			if( ip >= l.getScope().getStart() && ip <= l.getScope().getEnd() ) v.addElement( l );		}
		_cache.localInfo = v;
		_cache.localInfoIP = ip;
		_cache.localInfoMethod = m;

		return v;
	}
	//----------------------------------------------------------------------------
	DebugValue localValue( DebugLocal l ) throws IDEError {

		// The frame sits in the high 32 bits, so the same local in two frames gets two cache
		// entries.
		Long key =  new Long( (((long)_frame) << 32) + System.identityHashCode( l ) );
		DebugValue v = (DebugValue)_cache.localValues.get( key );
		if( v == null ) {
			DebugType t = getType( l );
			int i = l.getLocalNum();
			switch( t.getId() ) {
			// Type ids 6 and 12 are fetched with the long variant, and all others with the int
			// variant.
			case 6:
			case 12:
				v = new DebugValue( host, t, getLongLocal( i ) );
				break;
			default:
				v = new DebugValue( host, t, getLocal( i ) );
			}
			_cache.localValues.put( key, v );
		}
		return v;
	}
	//----------------------------------------------------------------------------
	DebugValue staticValue( DebugField f ) throws IDEError {

		DebugType t = getType( f );
		int i = f.getOffset();
		int module = getClassType( f ).getModuleId();
		DebugValue v;
		// Constant fields are answered from debug info and are never read from the VM.
		if( f instanceof DebugFieldConstant ) {
			DebugFieldConstant fc = (DebugFieldConstant)f;
			switch( t.getId() ) {
			case 7:
				{
					// string constants are handed over as a new string id
					int stringId = 0;
					if( ((DebugClassType)t).getFullName().equals( "java.lang.String" ) ) {
						String s = fc.getString();
						if( s != null ) {
							stringId = newString( s );
						}
					}
					v = new DebugValue( host, t, stringId );
				}
				break;
			default:
				v = new DebugValue( host, t, fc.getValue() );
			}
		}
		else {
			switch( t.getId() ) {
			case 6:
			case 12:
				v = new DebugValue( host, t, getLongStatic( module, i ) );
				break;
			default:
				v = new DebugValue( host, t, getStatic( module, i ) );
			}
		}
		return v;
	}
	//----------------------------------------------------------------------------
	DebugValue[] allStaticValues( DebugField f ) throws IDEError {

		DebugType t = getType( f );

		int module = getClassType( f ).getModuleId();

		int staticIndex = f.getOffset();

		DebugValue[] values;
		switch( t.getId() ) {
		case 6:
		case 12:
			cmd( 171, module, staticIndex );

			long[] statics = longArrayReply( true );
			values = new DebugValue[statics.length];

			for( int i = 0; i < statics.length; i++ ) {
				values[i] = new DebugValue( host, t, statics[i] );
			}
			break;
		default:
			cmd( 170, module, staticIndex );

			int[] ints = intArrayReply( true );
			values = new DebugValue[ints.length];

			for( int i = 0; i < ints.length; i++ ) {
				values[i] = new DebugValue( host, t, ints[i] );
			}
		}
		return values;
	}
	//----------------------------------------------------------------------------
	protected void LongRunTimerFired() {

		synchronized( _longRunTimerSync ) {
			if( _notifier != null ) {
				_notifier.programRanForAWhile();
			}
		}
	}

	public void setBreakLost() {

		_breakLost = true;
	}

	public boolean getBreakLost() {

		return _breakLost;
	}

	public void setBreakMoved() {

		_breakMoved = true;
	}

	protected DebugFieldConstant getConstantField( DebugClassType ct, int index ) {

		// numFields counts constant statics only. Other statics do not use up an index.
		int numFields = 0;
		for( int i = 0; i < ct.getNumStatics(); ++i ) {
			DebugField f = ct.getStatic( i );
			if( f instanceof DebugFieldConstant ) {
				if( numFields == index ) {
					return (DebugFieldConstant)f;
				}
				++numFields;
			}
		}

		return null;
	}

	protected void doReflection() {
		// answers a reflection request of the VM; _status tells what is asked for
		try {
			cmd( 105 );
			// get module
			int module = intReply();
			// get class index
			int clsIndex = getInt();
			// get resource index
			int index = getInt();
			// The fourth value of the request is read and discarded to keep the reply stream in
			// step.
			getInt();
			DebugClassType ct = null;
			// With no debug info for the class, each request type still gets a fallback answer, so
			// the VM always gets a reply.
			if( ( ct = getClassType( module, clsIndex ) ) == null ) {
				switch( _status ) {
				case 151:
				case 152:
				case 155:
					cmd( 106, "No_debug_info_available__Possible_cause__duplicate_class_definitions" );
					noReply();
					return;
				case 153:
					cmd( 107, 0, 0 );
					noReply();
					return;
				case 154:
					cmd( 107, 0, 0 );
					noReply();
					return;

				case 156:
					cmd( 107, 14, 0 );
					noReply();
					return;
				}
			}
			switch( _status ) {
			case 151:
				{
					// The high bit marks a static field index and is masked off before the search.
					// Without it, the index is an instance field offset.
					if( ( index & 0x80000000 ) != 0 ) {
						index &= 0x7fffffff;
						for( int i = 0; i < ct.getNumStatics(); ++i ) {
							DebugField f = ct.getStatic( i );
							if( !( f instanceof DebugFieldConstant )
									&& f.getOffset() == index ) {
								cmd( 106, f.getName() );
								noReply();
								break;
							}
						}
					}
					else {
						for( int i = 0; i < ct.getNumFields(); ++i ) {
							DebugField f = ct.getField( i );
							if( fieldOffset( f ) == index ) {
								cmd( 106, f.getName() );
								noReply();
								break;
							}
						}
					}
				}
				break;
			case 152:
				{
					for( int i = 0; i < ct.getNumMethods(); ++i ) {
						DebugMethod f = ct.getMethod( i );
						if( f.getOffset() == index ) {
							cmd( 106, f.getName() );
							noReply();
							break;
						}
					}
				}
				break;
			case 153:
				{
					// Only constant fields are counted, so the indexes in requests 154 to 156
					// count constants only, matching getConstantField.
					int numFields = 0;
					for( int i = 0; i < ct.getNumStatics(); ++i ) {
						DebugField f = ct.getStatic( i );
						if( f instanceof DebugFieldConstant ) {
							++numFields;
						}
					}
					cmd( 107, numFields, 0 );
					noReply();
				}
				break;
			case 154:
				{
					// getConstantField returns null for an index past the last constant.
					DebugFieldConstant f = getConstantField( ct, index );
					String s = f.getString();
					if( s != null ) {
						cmd( 107, newString( s ), 0 );
					}
					else {
						// send long value
						cmd( 107, (int)f.getValue(), (int)( f.getValue() >> 32 ) );
					}
					noReply();
				}
				break;
			case 155:
				{
					DebugFieldConstant f = getConstantField( ct, index );
					cmd( 106, f.getName() );
					noReply();
				}
				break;
			case 156:
				{
					DebugFieldConstant f = getConstantField( ct, index );
					if( f.getString() != null ) {
						cmd( 107, 14, 0 );
					}
					else {
						cmd( 107, f.getType().getId(), 0 );
					}
					noReply();
				}
				break;
			}
		}
		catch( IDEError idee ) {
		}
	}
	//----------------------------------------------------------------------------
	protected void plantSourceBreaks() {
		;
	}
	//----------------------------------------------------------------------------
	void loadAllModulesWithProgress() throws IDEError {

		int[] modules = getModules();

		DebugModule[] debugModules = new DebugModule[modules.length];

		for( int i = 0; i < modules.length; i++ ) {
			int module = modules[i];
			debugModules[i] = loadDebugModule( module );
			if( debugModules[i] == null ) {
				_unknownModules.put( new Integer( module ), this.getModuleName( module ) );
			}
		}
		// Duplicates are resolved across all loaded modules before any single module is resolved,
		// so every module must load first.
		resolveDuplicateClasses( debugModules, modules );
		for( int i = 0; i < modules.length; i++ ) {
			if( debugModules[i] != null ) {
				resolve( debugModules[i], modules[i] );
			}
		}
	}

	void printAllModuleTimes() {

		Enumeration e = moduleTimeStamps.keys();

		while( e.hasMoreElements() ) {
			String name = e.nextElement().toString();
			Integer time = (Integer)moduleTimeStamps.get( name );
			host.printDebugMessage(
				Util.subst( "%1:%2", name, Integer.toHexString( time.intValue() ) ) + "\n" );
		}
	}

	public void loadModules() throws IDEError {

		_breakLost = false;
		_breakMoved = false;
		// Class sorting is held off while modules load and then done once at the end if any load
		// requested it.
		_dontSortClasses = true;
		_classesNeedSort = false;

		loadAllModulesWithProgress();

		// Only entries added since the last call are reported, because reportedModuleCount
		// advances past them at the end.
		if( breakpointAddresses.size() > reportedModuleCount ) {
			for( int i = reportedModuleCount; i < breakpointAddresses.size(); ++i ) {
				String name = breakpointAddresses.elementAt( i ).toString();
				Integer time = (Integer)moduleTimeStamps.get( name );
				// A module with no recorded timestamp is printed as 0.
				if( time == null ) time = new Integer( 0 );
				host.printDebugMessage( Util.subst(
						Resources.get( "ErrorDebugInfoMissing" ), name,
							Integer.toHexString( time.intValue() ) ) + "\n" );
			}
			if( criticalInfoReported == false && debugStarted && host.getIgnoreAllDebugInfoEvents() == false ) {
				if( host.getInRIMMode() == true ) {
					host.errorDontTell( "DebugDontTellAboutMissingDebugInfo",
						"ErrorSomeDebugInfoMissingRIMMode" );
				}
				else {
					host.errorDontTell( "DebugDontTellAboutMissingDebugInfo",
						"ErrorSomeDebugInfoMissing" );
				}
			}
			reportedModuleCount = breakpointAddresses.size();
		}

		_dontSortClasses = false;
		if( _classesNeedSort ) sortClasses();
		plantSourceBreaks();

		if( _breakLost ) {
			host.breakLost();
		}
		else if( _breakMoved ) {
			host.breakMoved();
		}
	}

	public Vector calcLineCounts() {

		Vector totals = new Vector();
		try {
			Hashtable fileCounts = new Hashtable();

			int[] modules = getModules();

			for( int i = modules.length - 1; i >= 0; --i ) {
				DebugModule dm = getDebugModule( modules[i] );
				if( dm != null ) {
					for( int j = dm.getNumTypes() - 1; j >= 0; --j ) {
						DebugType type = dm.getType( j );
						if( type != null && type instanceof DebugClassType ) {
							DebugClassType cls = (DebugClassType)type;
							String fileName = cls.getFileName();
							MyInteger mi = (MyInteger)fileCounts.get( fileName );
							if( mi == null ) {
								mi = new MyInteger();
								fileCounts.put( fileName, mi );
							}
							for( int k = cls.getNumMethods() - 1; k >= 0; --k ) {
								DebugMethod method = cls.getMethod( k );
								if( method != null ) {
									for( int l = method.getNumLines() - 1; l >= 0; --l ) {
										DebugLine line = method.getLine( l );
										if( line != null ) {
											int lineNum = line.getLine();
											// A file's count is the highest line number seen in
											// any method of any class naming that file, across all
											// modules.
											if( lineNum > mi.i ) {
												mi.i = lineNum;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// copy totals to output vector in form: "lineCount,fileName"

			Enumeration e = fileCounts.keys();
			int total = 0;
			while( e.hasMoreElements() ) {
				String fileName = e.nextElement().toString();
				MyInteger mi = (MyInteger)fileCounts.get( fileName );
				// Files with no line info are left out. The last element is the sum of the others,
				// tagged "total".
				if( mi.i == 0 ) continue;
				total += mi.i;
				totals.addElement( mi.i + "," + fileName );
			}
			totals.addElement( total + "," + "total" );
		}
		catch( Throwable th ) {
			th.printStackTrace();
		}
		return totals;
	}

	public int getFrame() {

		return _frame;
	}

	void stepOneInstruction() throws IDEError {

		DebugNotifier stepOneNotifier = new StepOneNotifier();
		// The monitor is taken before the step starts, so programStopped cannot call notify before
		// wait is reached. An interrupt ends the wait early.
		synchronized( stepOneNotifier ) {
			stepIntoByteCode( stepOneNotifier );
			try {
				stepOneNotifier.wait();
			}
			catch( InterruptedException ie ) {
			}
		}
	}

	public void setWhereAndSkipNextRun( DebugAddress where ) throws IDEError {

		mustBePaused();
		setFrame( 0 );
		// When the current opcode is an enter, one instruction is stepped first, and only then is
		// the new ip set.
		if( currOpcodeIsEnter() ) {
			stepOneInstruction();
		}
		setWhere( where );
		programStopPending = true;
	}

	synchronized void setWhere( DebugAddress where ) throws IDEError {

		modificationAllowed();
		DebugMethod method = getDebugMethod( where );
		// Only the ip within the current method can change. An address in another method is
		// rejected.
		if( method != getWhereMethod() ) {
			Util.throwError( "ErrorCantSwitchMethods" );
		}
		cmd( 45, where.getIP() );
		noReply();
		_frame = 0;
		loadCache();
	}

	protected synchronized int getFrameModule() throws IDEError {

		getNumFrames();
		// 0 doubles as "not fetched", so a real value of 0 is asked of the VM on every call.
		if( _cache.frameModule[_frame] == 0 ) {
			cmd( 15, _frame );
			_cache.frameModule[_frame] = intReply();
		}
		return _cache.frameModule[_frame];
	}

	protected synchronized int getFrameIP() throws IDEError {

		getNumFrames();
		if( _cache.frameIP[_frame] == 0 ) {
			cmd( 16, _frame );
			_cache.frameIP[_frame] = intReply();
		}
		return _cache.frameIP[_frame];
	}

	protected synchronized int getCurrentThread() throws IDEError {

		// -1 marks "not fetched".
		if( _cache.currentThread == -1 ) {
			cmd( 10 );
			_cache.currentThread = intReply();
		}
		return _cache.currentThread;
	}

	public synchronized InterlacedSyncInfo getInterlacedSyncInfo() throws IDEError {

		cmd( 81 );
		InterlacedSyncInfo info = new InterlacedSyncInfo();
		info.o1 = intReply();
		// The reply order is o1, o2, four ips, then four modules. Each address pairs module n with
		// ip n.
		info.o2 = getInt();
		int ip1 = getInt();
		int ip2 = getInt();
		int ip3 = getInt();
		int ip4 = getInt();
		int mod1 = getInt();
		int mod2 = getInt();
		int mod3 = getInt();
		int mod4 = getInt();
		info.a1 = new DebugAddress( mod1, ip1 );
		info.a2 = new DebugAddress( mod2, ip2 );
		info.a3 = new DebugAddress( mod3, ip3 );
		info.a4 = new DebugAddress( mod4, ip4 );
		return info;
	}

	public synchronized boolean canDown() {

		return _frame > 0;
	}

	public synchronized boolean canUp() {

		try {
			return _frame + 1 < getNumFrames();
		}
		catch( IDEError e ) {
			return false;
		}
	}

	public synchronized int setFrame( int frame ) throws IDEError {

		// Returns -1 below the stack, 1 past the top, and 0 after moving. On success, both _where
		// and _display point at the new frame.
		if( frame < 0 ) return -1;
		if( frame >= getNumFrames() ) return 1;
		_frame = frame;

		int module = getFrameModule();
		int ip = getFrameIP();
		int thread = getCurrentThread();
		_display = _where = new LocationInfo( thread, new DebugAddress( module, ip ) );
		_opcode = getOpcode( module, ip );
		return 0;
	}

	int readOpcode( int module, int ip, byte[] hunk ) throws IDEError {

		// An empty hunk returns 0 without reading the reply or caching anything.
		if( hunk.length == 0 ) return 0;
		Long key = new Long( (((long)module) << 32) + ip );
		while( true ) {
			// The reply is pairs of (byte, index into hunk) ending with a zero byte, so zero bytes
			// are never sent and stay at their initial value.
			byte op = (byte)getByte();
			if( op == 0 ) {
				// Only the first byte is cached, as an unsigned value, under the same module/ip
				// key that getOpcode uses.
				Integer opcode = new Integer( hunk[0] & 0xFF );
				_cache.opcodes.put( key, opcode );
				return opcode.intValue();
			}
			hunk[ getInt() ] = op;
		}
	}

	int getOpcode( int module, int ip ) throws IDEError {

		Long key = new Long( (((long)module) << 32) + ip );
		Integer opcode = (Integer)_cache.opcodes.get( key );
		if( opcode == null ) {
			cmd( 37, module, ip, 1 );
			return readOpcode( module, ip, byteArrayReply() );
		}
		return opcode.intValue();
	}
	//----------------------------------------------------------------------------
	public boolean setDisplayLocation( DebugAddress where )	{

		DebugMethod method = getDebugMethod( where );
		if( method == null ) return false;

		_display = new LocationInfo( getThread(), where );
		return true;
	}

	protected Thread getNotifyThread() {

		return _notifyThread;
	}

	protected void setNotifier( DebugNotifier notifier ) {

		// This holds the same lock as LongRunTimerFired, so the notifier cannot change during a
		// long-run callback.
		synchronized( _longRunTimerSync ) {
			_notifier = notifier;
			synchronized( _notifyThread ) {
				// The notify thread is woken under its own monitor after _running is raised. The
				// long-run timer starts only when there is a notifier.
				_running++;
				_notifyThread.notify();
			}
			if( _notifier != null ) startLongRunTimer();
		}
	}

	public boolean isPaused() {

		// Status 136 is the initial value, so nothing counts as paused until the VM has reported
		// another status.
		return _running == 0 && _status != 136;
	}

	public boolean isRunning() {

		return _running != 0;
	}

	boolean initialized() {

		return _notifyThread != null;
	}

	static char nibble( int index ) {

		// The index must be 0 to 15.
		return "0123456789ABCDEF".charAt( index );
	}

	protected void printArray( String note, byte[] array ) {
	}

	protected void login() throws IDEError {

		int maxAttempts = 10;
		do {
			cmd( 83 );

			int failureCount = intReply();

			// In reply form 2, a second value of 0 means no password is needed, and 2 means the
			// attempt limit is fetched separately. Form 3 carries the limit inline.
			switch( getInt() ) {
			case 2:
				switch( getInt() ) {
				case 0:
					return;
				case 2:
					cmd( 142 );
					maxAttempts = intReply();
					break;
				}
				break;
			case 3:
				maxAttempts = getInt();
				if( getInt() == 0 ) {
					return;
				}
				break;
			default:
				Util.throwError( "ErrorLoginNotAllowed" );
			}

			byte[] password;
			// The prompt receives the limit and the attempts left. With a limit of 10 and 3
			// failures, 7 remain.
			password = host.promptForPassword( maxAttempts, maxAttempts - failureCount );
			printArray( "password", password );

			cmd( 82, password );
		}
		while( intReply() == 0 );
	}

	public int getHWID() {

		return hwid;
	}

	public boolean versionCheck( int major, int minor ) {

		// With version 1.36, check(1, 29) passes and check(1, 40) fails. Any major above the
		// requested one passes regardless of minor.
		if( _versionMajor == major ) {
			return _versionMinor >= minor;
		}
		return _versionMajor > major;
	}

	public void init() throws IDEError {

		try {
			_transport.init( host );
			_out = new MyDataOutputStream( _transport );
			_in = new MyDataInputStream( _transport );
			_notifyThread = new NotifyThread();
			// The thread is started while its monitor is held, and init waits until the thread
			// signals it is ready before any command is sent.
			synchronized( _notifyThread ) {
				_notifyThread.start();
				_notifyThread.wait();
			}
		}
		catch( Throwable e ) {
			// Transport or thread start failures are passed to the host, and login is still
			// attempted afterwards.
			host.comError( e );
		}

		login();

		cmd( 1 );
		_versionMajor = intReply();
		_versionMinor = getInt();

		int devCode = getInt();

		switch( devCode ) {
		case 2:
			_isSecureDevice = true;
			//no break; always set if set deeper
		case 1:
			_isDevice = true;
			break;
		case 3:
			_isReleaseSimulator = true;
			break;
		default:
			break;
		}			
		
		// Only major version 1 is accepted, and this is checked after the device flags are set.
		if( _versionMajor != 1 ) {
			Util.throwError( "ErrorVersionIncompatible" );
		}

		getSimulatorSessionName();

		if( versionCheck( 1, 29 ) ) {
			cmd( 138 );
			hwid = intReply();
		}

		if( versionCheck( 1, 36 ) ) {
			cmd( 144 );
			noReply();
		}
	}
}
