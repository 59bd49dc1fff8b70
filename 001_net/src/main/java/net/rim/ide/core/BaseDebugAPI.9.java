package net.rim.ide.core;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import net.rim.debug.data.types.ArrayType;
import net.rim.debug.data.types.DebugClass;
import net.rim.debug.data.types.DebugMethod;
import net.rim.debug.data.types.MethodSignature;
import net.rim.debug.data.types.ObjectType;

// Debug API: commands sent to the debugee and decoding of its replies.
public class BaseDebugAPI implements VMConst {

  protected BaseDebugAPI.CommandWriter _out;

  private DebugAPIHost host;

  protected boolean _isDevice;

  protected Hashtable _byteCode = new Hashtable();

  private Vector pending = new Vector();

  private String bundleName;
  private Hashtable mirrorMisses = new Hashtable();
  private Hashtable mirrorCache = new Hashtable();

  protected BaseDebugAPI.ProfileCache _cache;

  protected Hashtable _byteCodeCache = new Hashtable();

  //----------------------------------------------------------------------------
  //  Support types
  //----------------------------------------------------------------------------

  // A thread's position: address, method and source line.
  protected class ThreadPosition {
    protected int thread;
    protected DebugAddress address;
    protected DebugMethod method;
    protected int line;

    public void finalize() throws Throwable {
      ObjectCounter.remove( this );
      super.finalize();
    }

    ThreadPosition( int thread, DebugAddress where ) {
      ObjectCounter.add( this );
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod( address );
      if ( method == null ) {
        line = 0;
      } else {
        line = BaseDebugAPI.this.getLine( method, where.getIP() );
        // An unknown line is reported as 0
        if ( line == -1 ) {
          line = 0;
        }
      }
    }

    DebugAddress getAddress() {
      return address;
    }

    DebugMethod getMethod() {
      return method;
    }

    int getLineNumber() {
      return line;
    }

    int getThread() {
      return thread;
    }
  }

  // Orders classes by their full name.
  protected static class ClassNameComparator implements Comparator {
    public void finalize() throws Throwable {
      ObjectCounter.remove( this );
      super.finalize();
    }

    ClassNameComparator() {
      ObjectCounter.add( this );
    }

    public int compare( Object o1, Object o2 ) {
      return ( ( DebugClass ) o1 ).getFullName().compareTo(
       ( ( DebugClass ) o2 ).getFullName() );
    }
  }

  //----------------------------------------------------------------------------
  //  Support methods
  //----------------------------------------------------------------------------

  public synchronized int getEventLogFrameModule( int iLogHandle, int iFrame )
   throws IDEError {
    cmd( 77, iLogHandle, iFrame );
    return intReply();
  }

  public synchronized int getEventLogFrameIP( int iLogHandle, int iFrame )
   throws IDEError {
    cmd( 78, iLogHandle );
    return intReply();
  }

  public synchronized String getEventLogDetailMessage( int iLogHandle )
   throws IDEError {
    cmd( 79, iLogHandle );
    return stringReply();
  }

  // Cached reference information: flag bits, allocation site and allocating
  // process.
  protected static class BreakpointRecord {
    int           bits;
    DebugAddress  address;
    int           pid;

    BreakpointRecord( int pBits, int pModule, int pIp, int pPid ) {
      bits = pBits;
      address = new DebugAddress( pModule, pIp );
      pid = pPid;
    }
  }

  /**
   * Asks the debugee once per reference and keeps the answer in the profile cache. This method is
   * not synchronized itself, but every caller shown is, which keeps each cmd/reply pair from
   * interleaving.
   */
  protected BaseDebugAPI.BreakpointRecord getCachedRefInfo( int ref )
                                                            throws IDEError {
    Integer i = new Integer( ref );
    BaseDebugAPI.BreakpointRecord info = (BaseDebugAPI.BreakpointRecord)
                                     _cache.refInfoCache.get( i );

    if ( info == null ) {
      cmd( 57, ref );
      int bits = byteReply();

      // Fields that are not fetched stay 0: the allocation site on a device, and the pid on a
      // device older than 1.36. A reference without bit 0x01 also gets 0 for both.
      int module = 0, ip = 0, pid = 0;

      if ( ( bits & 0x01 ) != 0 ) {
        if ( !_isDevice ) {
          cmd( 55, ref );
          module = intReply();
          // The IP follows the module in the same reply, so no new command is sent.
          ip = getInt();
        }

        if ( !_isDevice || versionCheck( 1, 36 ) ) {
          cmd( 56, ref );
          pid = intReply();
        }
      }

      info = new BaseDebugAPI.BreakpointRecord( bits, module, ip, pid );
      _cache.refInfoCache.put( i, info );
    }

    return info;
  }

  public synchronized void killDebugee() throws IDEError {
    if ( !versionCheck( 1, 13 ) ) return;
    cmd( 108 );
    noReply();
  }

  public synchronized boolean isValidRef( int ref )
   throws IDEError {
    return ( getCachedRefInfo( ref ).bits & 0x01 ) != 0;
  }

  synchronized boolean isGroupedRef( int ref )
   throws IDEError {
    return ( getCachedRefInfo( ref ).bits & 0x02 ) != 0;
  }

  synchronized int getRefInfo( int ref )
   throws IDEError {
    return getCachedRefInfo( ref ).bits;
  }

  synchronized DebugAddress getRefWhereAlloc( int ref )
   throws IDEError {
    return getCachedRefInfo( ref ).address;
  }

  synchronized int getRefAllocPid( int ref )
   throws IDEError {
    return getCachedRefInfo( ref ).pid;
  }

  synchronized boolean getIsRootObject( int ref )
   throws IDEError {
    // The root set is fetched once, on the first query. Servers older than 1.38 leave it empty, so
    // every reference then reports false.
    if ( _cache.rootCache == null ) {
      _cache.rootCache = new Hashtable();

      if ( versionCheck( 1, 48 ) ) {
        // Return all of them in one bite...
        cmd( 167 );
        int[] roots = intArrayReply( true );
        for ( int i = 0; i < roots.length; i++ ) {
          Integer key = new Integer( roots[ i ] );
          _cache.rootCache.put( key, key );
        }
      } else if ( versionCheck( 1, 38 ) ) {
        cmd( 146 );
        // The root list is ended by a 0 reference.
        for ( int root = intReply(); root != 0; root = getInt() ) {
          Integer key = new Integer( root );
          _cache.rootCache.put( key, key );
        }
      }
    }

    return _cache.rootCache.get( new Integer( ref ) ) != null;
  }

  /**
   * Reads a little-endian 16-bit value, so the bytes 0x34, 0x12 give 0x1234. The char cast keeps
   * the result in 0..65535.
   */
  protected char fetchChar( byte data[], int i ) {
    char c = ( char ) ( data[ i ] & 0xff );
    c += data[ i + 1 ] << 8;
    return c;
  }

  // disassemble a method....
  protected Vector disasm( DebugMethod method) throws IDEError {
    MethodSignature scope = method.getScope();
    return disasm( getClassType( method).getModule(),
     scope.getStartIp(), scope.getEndIp() - scope.getStartIp() );
  }

  // disassemble arbitrary ip range....
  protected synchronized Vector disasm( int module, int ip, int len )
                                        throws IDEError {
    // Return cached, if available...
    Long key = longKey( module, ( ip << 16 ) + len );
    Vector v = ( Vector ) _byteCodeCache.get( key );
    if ( v != null )
      return v;

    // Create new instance, and cache it...
    v = new Vector();

    byte code[] = null;

    // Fetch the code in hunks; each hunk is followed by (opcode, offset)
    // patches that restore the original bytes, ended by a 0 opcode.
    int got = 0;
    Vector hunks = new Vector();
    byte hunk[];

    // Each request asks for the bytes still missing, because the server may return fewer than
    // requested.
    while ( got < len ) {
      // Servers from 1.40 on support the newer call.
      if ( versionCheck( 1, 40 ) ) {
        cmd( 157, module, ip + got, len - got );
        hunk = byteArrayReply( true );
      } else {
        cmd( 37, module, ip + got, len - got );
        hunk = byteArrayReply( false );
      }

      // Patch offsets index into the current hunk, not the whole range, so they must be applied
      // before the hunk is appended.
      for (;;) {
        byte op = ( byte ) getByte();
        if ( op == 0 ) break;
        hunk[ getInt() ] = op;
      }

      got += hunk.length;
      // An empty hunk ends the fetch so that a server returning nothing cannot make the loop spin.
      // got then stays below len, and only the bytes received are decoded.
      if ( hunk.length == 0 ) break;

      hunks.addElement( hunk );
    }

    code = new byte[ got ];
    got = 0;
    int i;
    for ( i = 0; i < hunks.size(); i++ ) {
      hunk = ( byte[] ) hunks.elementAt( i );
      System.arraycopy( hunk, 0, code, got, hunk.length);
      got += hunk.length;
    }

    i = 0;
    if ( got > 0 && code[ 0 ] == 0x10 ) len = fetchChar( code, 1 ) - 1;

    // Any decode error, such as reading past the end of the code on a truncated instruction, ends
    // the listing quietly. The lines decoded so far are still cached.
    try {
      while ( i < got ) {
        int insIP = ip + i;
        int opcode = code[ i++ ] & 0xff;

        // Prefix 0xd8 selects the extended opcode table.
        if ( opcode == 0xd8 ) {
          opcode = code[ i++ ] & 0xff;
          opcode += 256;
        }

        String line = VMDebugData.opNames[ opcode ];
        int opLen = VMDebugData.opSizes[ opcode ];
        // Variable-length instructions: size follows from the count after
        // the opcode.
        if ( opLen == -1 )
          opLen =
          ( opcode == 47 ) ?
            6 + 2 * fetchChar( code, i )
           :
            2 + ( ( opcode == 163 ) ? 4 : 6 ) * fetchChar( code, i ) + 2;

        while ( --opLen >= 0 )
          line += " " + Util.rawHex( code[ i++ ] & 0xff, 2 );

        DebugByteCodeLine dbcl =
         new DebugByteCodeLine( line, opcode, new DebugAddress( module,insIP ) );
        v.addElement( dbcl);
      }
    } catch ( Throwable x ) {}

    _byteCodeCache.put( key, v );
    return v;
  }

  /**
   * This is cached per method as well as per address range.
   */
  public Vector getByteCode( DebugMethod method) throws IDEError {
    Vector v = ( Vector ) _byteCode.get( method);
    if ( v != null )
      return v;

    v = disasm( method );
    _byteCode.put( method, v );
    return v;
  }

  public Vector getByteCode( int module, int ip, int len )
                             throws IDEError {
    return disasm( module, ip, len );
  }

  //---------------------------------------------------------------
  //  Method invocation
  //---------------------------------------------------------------

  public static class InvokeResult {
    boolean exception = false;
    long value = 0;

    public void finalize() throws Throwable {
      ObjectCounter.remove( this );
      super.finalize();
    }

    InvokeResult( boolean exception, long value ) {
      ObjectCounter.add( this );
      this.exception = exception;
      this.value = value;
    }

    public long getValue() {
      return value;
    }

    public boolean isException() {
      return exception;
    }
  }

  boolean invokeMethodSupported() {
    return versionCheck( 1, 0x14 );
  }

  synchronized String invokeToString( int ref ) throws IDEError {
    ref = objectToString( ref );
    if ( ref == 0 ) return null;
    return stringDisplay( ( DebugClass ) getObjectType( ref ), ref );
  }

  /**
   * Returns 0 for every failure: a null reference, a non-class type, no matching toString(), an
   * exception in the debugee, or any error on the way.
   */
  synchronized int objectToString( int ref ) {

    // Invokes toString() on the object and returns the reference of the
    // resulting string, or 0 if that fails.

    try {
      // 0 is the reference for a null object...
      if ( ref == 0 ) return 0;

      // Get the type information for the object's class so that it can
      // be inspected.
      ObjectType type = getObjectType( ref );
      if ( type == null ) return 0;
      if ( !( type instanceof DebugClass ) ) return 0;
      DebugClass ct = ( DebugClass ) type;

      // We must have a class to examine. Objects of non-class type
      // have no toString() to look up here.
      DebugMethod method = null;
      DebugClass stringType = null;
      // Walks up from the object's own class, so the most-derived matching toString() wins.
      while ( method == null && ct != null ) {
        for ( int i = 0; i < ct.getMethodCount(); i++ ) {
          DebugMethod m = ct.getMethod( i );

          // Look for a non-static toString() taking only the receiver
          // that returns a java.lang.String.
          if ( m.getName().equals( "toString" ) &&
           ( m.getAttributes() & 2 ) == 0 && m.getArgCount() == 1 ) {
            type = getType( m );
            if ( type instanceof DebugClass ) {
              stringType = ( DebugClass ) type;
              if ( stringType.getFullName().equals(
               "java.lang.String" ) ) {
                method = m;
                break;
              }
            }
          }
        }

        // Dynamic dispatch says go to the next superclass.
        ct = getSuperClass( ct );
      }
      if ( method == null ) return 0;

      // We now have the method, so invoke it on the object.
      InvokeResult rc = invokeMethod(
       getClassType( method ).getModule(), method.getScope().getStartIp(),
        7,
        new int[] { 7 },
        new long[] { ref }
      );
      if ( rc.isException() ) return 0; else return ( int ) rc.getValue();
    } catch ( Throwable th ) {
      return 0;
    }
  }

  synchronized InvokeResult invokeMethod
                ( int module, int ip, int returnType, int[] parmTypes,
                  long[] parms ) throws IDEError {
    modificationAllowed();

    // Count the parameter words; types 6 and 12 take two words each.
    int parmWords = 0;
    for ( int i = 0; i < parmTypes.length; i++ )
      switch ( parmTypes[ i ] ) {
        case 6:
        case 12:
          parmWords += 2;
          break;
        default:
          parmWords++;
      }

    invokeCmd( 117, module, ip, parmTypes.length, returnType,parmWords);

    try {
      for ( int i = 0; i < parms.length; i++ ) {
        _out.writeByte( parmTypes[ i ] );
        switch ( parmTypes[ i ] ) {
          // These are the large types, that take 8 bytes of space
          case 6:
          case 12:
            _out.writeLong( parms[ i ] );
            break;

          default:
            _out.writeInt( ( int ) parms[ i ] );
            break;
        }
      }
    } catch ( Throwable e ) {
      host.comError( e );
    }

    boolean exception = byteReply() != 0;
    long value;

    // When the call threw, the value is always read as an int, whatever the return type.
    if ( exception )
      value = getInt();
    else
      switch ( returnType ) {
        default:
          value = ( long ) getInt();
          break;
        case 6:
        case 12:
          value = getLong();
          break;
      }

     // Check for debug messages being sent from the device
     if ( versionCheck( 1, 0x17 ) ) {
       // Debug messages are drained one by one until an empty string comes back.
       for (;;) {
        cmd( 126 );
        String str = stringReply();
        if ( str.length() == 0 ) break;
        host.printDebugMessage( str );
      }
     }

    // The caches are reloaded after the call, since the invoked code may have changed the debugee.
    loadCache();
    return new InvokeResult( exception, value );
  }

  //---------------------------------------------------------------
  //  Class objects
  //---------------------------------------------------------------

  synchronized ObjectType getClassObjectType( int ref )
   throws IDEError {
    Integer key = new Integer( ref );
    ObjectType type = ( ObjectType ) _cache.classObjectTypeCache.get( key );
    if ( type == null ) {
      // Older servers get null, and nothing is cached, so later calls check the version again.
      if ( !versionCheck( 1, 0x15 ) ) return null;
      cmd( 118, ref );
      type = readObjectType( byteReply() );
      // Only class and array types are cached and returned.
      if ( !( type instanceof DebugClass ) &&
       !( type instanceof ArrayType ) ) return null;
      _cache.classObjectTypeCache.put( key, type );
    }
    return type;
  }

  synchronized int getClassObject( ObjectType type ) throws IDEError {
    Integer clsObject = ( Integer ) _cache.classObjectCache.get( type );
    if ( clsObject == null ) {
      // On older servers, 0 is cached as the class object.
      if ( !versionCheck( 1, 0x15 ) ) clsObject = new Integer( 0 );
      else
        if ( type instanceof DebugClass ) {
          DebugClass ct = ( DebugClass ) type;
          cmd( 119, 7, ct.getModule(), ct.getClassIndex() );
          clsObject = new Integer( intReply() );
        }
        else
          if ( type instanceof ArrayType ) {
            ArrayType arrayType = ( ArrayType ) type;
            ObjectType baseType = getBaseType( arrayType );
            if ( baseType instanceof DebugClass ) {
              DebugClass bct = ( DebugClass ) baseType;
              // Arrays send their dimensions first, then either the class module and index, or the
              // primitive type code.
              cmd( 119, 8,
               arrayType.getDimensions(), 7, bct.getModule(), bct.getClassIndex() );
              clsObject = new Integer( intReply() );
            }
            else {
              cmd( 119, 8,
               arrayType.getDimensions(), baseType.getTypeCode() );
              clsObject = new Integer( intReply() );
            }
          }

          else {
            cmd( 119, 10 );
            clsObject = new Integer( intReply() );
          }

      _cache.classObjectCache.put( type, clsObject );
    }

    return clsObject;
  }

  // -------------------------------------------------------------
  // Screen I/O
  // -------------------------------------------------------------

  public static interface ByteSink {
    public void write( byte data[], int offset, int len ) throws IOException;
    public void flush() throws IOException;
  }

  public static class IconData {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }

  IconData _screenCache = new IconData();

  private static final int MEMSTATS_ROW_0 = 0;
  private static final int MEMSTATS_ROW_1 = 1;
  private static final int MEMSTATS_ROW_2 = 2;
  private static final int MEMSTATS_ROW_3 = 3;
  private static final int MEMSTATS_ROW_4 = 4;
  private static final int MEMSTATS_ROW_5 = 5;
  public static final int MEMSTATS_NUM_ROWS = 6;
  private static final int MEMSTATS_COLUMN_0 = 0;
  private static final int MEMSTATS_COLUMN_1 = 1;
  private static final int MEMSTATS_COLUMN_2 = 2;
  private static final int MEMSTATS_COLUMN_3 = 3;
  public static final int MEMSTATS_NUM_COLUMNS = 4;

  /**
   * The first reply's header gives the width, height, byte size and checksum. _screenCache.size
   * holds the checksum of the cached image, not a byte count.
   */
  public IconData getScreenBuffer( BaseDebugAPI.ByteSink screenOut, boolean
                                   firstUpdate ) throws IDEError, IOException {
    if ( !versionCheck( 1, 0x1d ) ) return null;

    cmd( 136 );
    intReply();

    int width = getInt();
    int height = getInt();
    getInt();
    int size = getInt();
    int crc = getInt();

    // If the screen is unchanged, a 0 command is sent in place of the chunk transfer. Only the
    // first update gets the cached image back.
    if ( crc == _screenCache.size && _screenCache.icon != null ) {
      cmd( 0 );
      noReply();
      return firstUpdate ? _screenCache : null;
    }

    if ( _screenCache.data == null )
      _screenCache.data = new byte[ size ];

    byte buffer[] = _screenCache.data;

    int got = 0;
    // Chunks arrive at explicit offsets until a zero length. Each chunk is also forwarded to the
    // sink.
    for (;;) {
      cmd( 136 );
      int len = intReply();

      if ( len == 0 )
        break;

      got += len;

      int offset = getInt();
      for ( int i = 0; i < len; i++ )
        buffer[ offset + i ] = ( byte ) getByte();

      if ( screenOut != null )
        screenOut.write( buffer, offset, len );
    }

    // When no chunk arrived, the cached image and checksum are left untouched.
    if ( got == 0 )
      return null;

    // Convert RGB 565 to ARGB 8888
    int intSize = size / 2;
    int[] rgb = new int[ intSize ];
    int byteIndex = 0;

    for ( int i = 0; i < intSize; i++ ) {
      int rgb565 = 0;

      rgb565 += ( buffer[ byteIndex++ ] & 255 );

      rgb565 += ( buffer[ byteIndex++ ] & 255 ) << 8;

      int alpha = 255;
      int red = ( rgb565 & 0xF800 ) >> 11;
      red = red << 3;
      red = red | ( red >> 5 );

      int grn = ( rgb565 & 0x07E0 ) >> 5;
      grn = grn << 2;
      grn = grn | ( grn >> 6 );

      int blu = rgb565 & 0x001F;
      blu = blu << 3;
      blu = blu | ( blu >> 5 );

      rgb[ i ] = ( alpha << 24 ) + ( red << 16 ) + ( grn << 8 ) + ( blu << 0 );
    }

    BufferedImage img = new BufferedImage( width, height,
     BufferedImage.TYPE_USHORT_565_RGB );

    // setRGB needs rgb to hold at least width * height entries.
    img.setRGB( 0, 0, width, height, rgb, 0, width );

    // Stash in cache...
    _screenCache.icon = new ImageIcon( img );
    _screenCache.size = crc;

    return _screenCache;
  }

  public void pushEvent( int device, int event, int subMessage, int data0,
                         int data1 ) throws IDEError {
    if ( !versionCheck( 1, 0x1d ) ) return;
    cmd( 137, device, event, subMessage, data0, data1 );

    noReply();
  }

  //----------------------------------------------------------------------------
  //  Output helpers
  //----------------------------------------------------------------------------

    // I/O support...
  protected void sayln( Object x ) {
    // Each indent level adds four blanks.
    Util.sayln( Util.blanks( _indent * 4 ) + ( ( x == null ) ? "null" : x.toString() ) );
  }

  protected void say( Object x ) {
    Util.say( x );
  }

  protected void sayln()    { sayln( "" ); }
  protected void say()      { say( "" ); }

  int _indent = 0;

  protected String attributeText( int attributes ) {
    String str = "";
    if ( ( attributes & 0x01 ) != 0 ) str += "NATIVE ";
    if ( ( attributes & 0x02 ) != 0 ) str += "STATIC ";
    if ( ( attributes & 0x04 ) != 0 ) str += "VIRTUAL ";
    if ( ( attributes & 0x04 ) != 0 ) str += "FIELD ";
    if ( ( attributes & 0x08 ) != 0 ) str += "METHOD ";
    if ( ( attributes & 0x10 ) != 0 ) str += "CONSTRUCTOR ";
    if ( ( attributes & 0x20 ) != 0 ) str += "FINAL ";
    if ( ( attributes & 0x40 ) != 0 ) str += "PUBLIC ";
    if ( ( attributes & 0x80 ) != 0 ) str += "PROTECTED ";
    if ( ( attributes & 0x100 ) != 0 ) str += "PRIVATE ";
    if ( ( attributes & 0x200 ) != 0 ) str += "LOCAL ";
    if ( ( attributes & 0x400 ) != 0 ) str += "INTERFACE ";
    if ( ( attributes & 0x800 ) != 0 ) str += "SYNCHRONIZED ";
    if ( ( attributes & 0x4000 ) != 0 ) str += "CLASSINIT ";
    return str;
  }

  // Copies a file with progress reporting; a stopped copy is deleted.
  static class FileCopier implements ProgressRunnable {
    private String source;
    private String destination;

    private boolean failed, stopped;

    public void finalize() throws Throwable {
      ObjectCounter.remove( this );
      super.finalize();
    }

    FileCopier ( String src, String dst ) {
      ObjectCounter.add( this );
      source = src;
      destination = dst;
    }

    /**
     * The stop flag is polled between 128 KiB blocks. The progress total is taken from available()
     * when the copy starts.
     */
    public void run( ProgressCallback progress ) throws IDEError {
      try {
        final int blockSize = 128 * 1024;
        byte[] buffer = new byte[ blockSize ];
        FileInputStream src = new FileInputStream( source );
        FileOutputStream dst = new FileOutputStream( destination );

        int maxBlocks = src.available() / blockSize;

        int blocks = 0;
        while ( !stopped ) {
          int got = src.read( buffer );
          blocks++;

          if ( got == -1 ) break;
          dst.write( buffer, 0, got );

          progress.setProgress( blocks , maxBlocks);
        }

        src.close();
        dst.close();

        // A stopped copy deletes the partial destination and counts as failed.
        if ( stopped ) {
          new File( destination ).delete();
          failed = true;
        }
      } catch ( IOException x ) {
        failed = true;
      }
    }

    public void stop() {
      stopped = true;
      failed = true;
    }

    boolean isFailed() { return failed; }
  }

  // Looks up the mirror copy of a file below the bundle path read from the
  // shared mirror directory.
  private File resolveMirror( File f ) throws IDEError {
    final String mirrorName = host.getDebugMirrorName();
    if ( mirrorName == null || mirrorName.length() == 0 ) return f;

    // Check cache!!!
    File mirror = ( File ) mirrorCache.get( f );
    if ( mirror != null && mirror.exists() ) {
      return mirror;
    }

    // The bundle name is read once, from the first line of the mirror file.
    if ( bundleName == null ) {

      File mirrorFile = new File(
       host.getProperties().getStringProperty( "SharedMirrorDirectory" ) +
       File.separator + mirrorName );
      mirrorFile = cacheIfNetwork( mirrorFile );
      if ( mirrorFile.exists() ) {
        InputStream in = null;
        BufferedReader rdr = null;
        try {
          in = new FileInputStream( mirrorFile );
          rdr = new BufferedReader( new InputStreamReader( in ),
                                   Math.max (1, in.available() ) );
          // Get bundle name
          String line = rdr.readLine();
          if ( line != null )
            bundleName = line;
        } catch ( IOException ioe ) {
        } finally {
          try {
            if ( rdr != null )
              rdr.close();
          }
          catch ( IOException x ) {
          }

          try {
            if ( in != null )
              in.close();
          }
          catch ( IOException x ) {
          }
        }
      }
    }

    mirror = f;
    String path = f.getPath();
    // Files under the shared bundle or jar-cache directories map to BundleInfo or JarCache below
    // the bundle path. Any other file maps to a temp-file name.
    if ( path.startsWith( getSharedBundleDirectory() ) ) {
      // Base path whacks from beginning of string, to make relative.
      // Also add BundleInfo prefix!!!
      path = File.separator + "BundleInfo" + path.substring( getSharedBundleDirectory().length() );
    } else if ( path.startsWith( getSharedJarCacheDirectory() ) ) {
      // Base path whacks from beginning of string, to make relative.
      // Also add JarCache prefix!!!
      path = File.separator + "JarCache" + path.substring( getSharedJarCacheDirectory().length() );
    } else {
      path = null;
    }
    File cached;
    if ( path != null ) {
       cached = new File( bundleName + path );
    } else {
         cached = Util.makeTempFile( bundleName, f.getPath() );
    }
    cached = cacheIfNetwork( cached );
    // Only found mirrors are cached. A miss is recorded, and it throws when the host enforces
    // mirrors.
    if ( cached.exists() ) {
        mirror = cached;
        mirrorCache.put( f, mirror );
    }

    if ( mirror == f ) {
       if (mirrorName != null) {
          if (mirrorMisses.get(f) == null)
          {
             mirrorMisses.put(f, f);
          }
          if (host.getEnforceMirror())
          {
             throw new IDEError( "No mirror found for " + f );
          }
       }
    }
    return mirror;
  }

}
