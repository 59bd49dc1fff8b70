/*
 * Holds one compiled ECMAScript program or function body as bytecode with its constant pools, and
 * turns a tree of these into a compact binary stream and back. serialize writes the identifier,
 * string, double, integer and token pools once, then walks the script tree with writeScript.
 * readScript rebuilds the tree and hands the same pool arrays to every nested function, so the
 * whole tree shares them. deserialize reads in the same order and runs BytecodeVerifier on the
 * root before returning it. Arrays carry a 16-bit count where 65535 marks null, and small numbers
 * use the variable-width forms of writeVarInt and writeSmallInt.
 */
package net.rim.interpreter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.rim.codegen.nodes.CompilerEnvironment;
import net.rim.runtime.RuntimeHelper;

/**
 * CompiledScript objects represent ECMAScript code that has been
 * compiled.
 */
public class CompiledScript {
    /**
     * Guards deserialize, whose string decoding reuses the static byteBuffer and charBuffer;
     * holding it keeps concurrent deserializations from overwriting each other's buffer contents.
     */
    static Object LOCK = new Object();
    /**
     * Set from CompilerEnvironment by the public constructor and written as the first two header
     * bytes; readScript passes this header to ScriptGlobal.isRunnable before reading anything
     * else.
     */
    byte languageVersion;
    byte compatFlags;
    /**
     * Constant pools indexed by the bytecode; in a deserialized tree the root and all nested
     * functions hold the same array instances, since readScript passes them to every recursion.
     */
    String[] identifiers;
    String[] strings;
    double[] doubles;
    long[] integers;
    /**
     * Token bytes; getToken masks each one to 0..255, and hasTokenStream reports whether the array
     * is present at all.
     */
    byte[] tokenStream;
    /**
     * Nested scripts, written and read recursively, declarations before expressions; null when
     * there are none, which the count getters report as zero.
     */
    CompiledScript[] functionDeclarations;
    CompiledScript[] functionExpressions;
    char version;
    /**
     * Index into identifiers naming the function; getIdentifier maps 65535 to an empty name.
     */
    char id;
    /**
     * Identifier index for each local slot, so getLocalName(i) is identifiers[locals[i]]; its
     * length sizes the BytecodeVerifier in deserialize, with null counting as zero.
     */
    int[] locals;
    int[] parmLocations;
    char numParms;
    char lastRealLocal;
    char maxStack;
    char numTemps;
    /**
     * Bytecode; like every array here its 16-bit count must stay below 65535, which writeBytes
     * asserts.
     */
    byte[] code;
    char[] lineNumbers;
    char[] lineOffsets;
    char[] lineTokenOffsets;
    /**
     * Token range of this script within tokenStream, written as raw 16-bit chars rather than the
     * variable-width form.
     */
    char tokenStart;

    char tokenEnd;
    int[] tokenPositions;
    /**
     * Packed into a single flags byte on the stream: bit 0x01 for needsScope, 0x02 for
     * needsActivation.
     */
    boolean needsScope;
    boolean needsActivation;
    /** For each local of the global code, its index among the global object's properties. */
    int[] globalIndexes;

    // private constructor used by deserialization
    private CompiledScript() {}

    // write to the specified output stream
    public void serialize( OutputStream os )
    throws IOException {
        // Pools first, then the script tree; deserialize must read in exactly this order, and
        // globalIndexes is not part of the stream.
        DataOutputStream out = new DataOutputStream( os );
        writeStrings( out, identifiers );
        writeStrings( out, strings );
        writeDoubles( out, doubles );
        writeLongs( out, integers );
        writeBytes( out, tokenStream );
        writeScript( out, this );
    }

    public static CompiledScript deserialize( InputStream is )
    throws IOException {
        synchronized( LOCK ) {
            DataInputStream in = new DataInputStream( is );
            String[] identifiers = readStrings( in );
            String[] strings = readStrings( in );
            double[] doubles = readDoubles( in );
            long[] integers = readLongs( in );
            byte[] tokenStream = readBytes( in );
            // readScript consumes the rest of the stream depth first, attaching the already-read
            // pools to each node.
            CompiledScript script =
                readScript( in, identifiers, strings,
                            doubles, integers,
                            tokenStream );

            try {
                // Only the root script is handed to the verifier; a null locals array is treated
                // as zero locals.
                new BytecodeVerifier( script.locals == null
                        ? 0 : script.locals.length ).verify( script );
            } catch( VerifyException e ) {
                // A verification failure is reported as an IOException with a fixed message, and
                // the VerifyException details are dropped.
                throw new IOException( "invalid script" );
            }
            // The scratch buffers grow to the longest string decoded; resetting them to empty lets
            // that memory be collected once decoding ends.
            byteBuffer = new byte[0]; // release buffer to GC
            charBuffer = new char[0]; // release buffer to GC
            return script;
        }
    }

    /**
     * Writes one node depth first: the two header bytes, each child subtree behind its count, then
     * scalar fields and arrays, ending with the flags byte; readScript mirrors this field order
     * exactly.
     */
    static private void writeScript( DataOutputStream out, CompiledScript script )
    throws IOException {
        out.writeByte( script.languageVersion );
        out.writeByte( script.compatFlags );

        int numFunctionsDeclarations =
            script.getFunctionDeclarationCount();
        // Zero is outside writeSmallInt's one-byte range, so an empty count costs three bytes, 255
        // then char 0, which readUnsignedChar still decodes as 0.
        writeSmallInt( out, numFunctionsDeclarations );
        for( int i = 0; i < numFunctionsDeclarations; i++ )
            writeScript( out, script.functionDeclarations[ i ] );

        int numFunctionsExpressions = script.getFunctionExpressionCount();
        writeSmallInt( out, numFunctionsExpressions );
        for( int i = 0; i < numFunctionsExpressions; i++ )
            writeScript( out, script.functionExpressions[ i ] );

        writeSmallInt( out, script.version );
        writeSmallInt( out, script.id );
        writeIntArray( out, script.locals );
        writeIntArray( out, script.parmLocations );
        writeSmallInt( out, script.numParms );
        writeSmallInt( out, script.lastRealLocal );
        writeSmallInt( out, script.maxStack );
        writeSmallInt( out, script.numTemps );
        writeBytes( out, script.code );
        writeChars( out, script.lineNumbers );
        writeChars( out, script.lineOffsets );
        writeChars( out, script.lineTokenOffsets );

        // Written as raw chars, so readScript reads them back with readChar, not readUnsignedChar.
        out.writeChar( script.tokenStart );
        out.writeChar( script.tokenEnd );
        writeIntArray( out, script.tokenPositions );

        byte flags = 0;
        if( script.needsScope ) flags |= 0x01;
        if( script.needsActivation ) flags |= 0x02;
        out.writeByte( flags );
    }

    /**
     * Rebuilds one node and its subtrees from the stream, giving every node the same pool arrays.
     */
    static private CompiledScript readScript(
            DataInputStream in, 
            String[] identifiers, String[] strings,
            double[] doubles, long[] integers,
            byte[] tokenStream ) 
    throws IOException {
        CompiledScript script = new CompiledScript();
        script.languageVersion = in.readByte();
        script.compatFlags = in.readByte();

        // When isRunnable rejects the header, the node is returned with only the two header bytes
        // set, and none of its remaining bytes are consumed.
        if( !ScriptGlobal.isRunnable( script ) ) 
            return script;

        script.identifiers = identifiers;
        script.strings = strings;
        script.doubles = doubles;
        script.integers = integers;
        script.tokenStream = tokenStream;

        int numFunctionDeclarations = readUnsignedChar( in );
        // A zero count leaves the array null, which getFunctionDeclarationCount reports as zero.
        if( numFunctionDeclarations > 0 ) {
            script.functionDeclarations = new CompiledScript[
                numFunctionDeclarations];
            for( int index = 0; index < numFunctionDeclarations; index++ )
                script.functionDeclarations[ index ] =
                        readScript( in, 
                                identifiers, strings,
                                doubles, integers, 
                                tokenStream );
        }

        int numFunctionExpressions = readUnsignedChar( in );
        if( numFunctionExpressions > 0 ) {
            script.functionExpressions = new CompiledScript[
                numFunctionExpressions];
            for( int index = 0; index < numFunctionExpressions; index++ )
                script.functionExpressions[ index ] =
                    readScript( in, 
                                identifiers, strings,
                                doubles, integers, 
                                tokenStream );
        }

        // Each char field is read with readUnsignedChar, the inverse of writeSmallInt used by
        // writeScript.
        script.version = readUnsignedChar( in );
        script.id = readUnsignedChar( in );
        script.locals = readIntArray( in );
        script.parmLocations = readIntArray( in );
        script.numParms = readUnsignedChar( in );
        script.lastRealLocal = readUnsignedChar( in );
        script.maxStack = readUnsignedChar( in );
        script.numTemps = readUnsignedChar( in );
        script.code = readBytes( in );
        script.lineNumbers = readChars( in );
        script.lineOffsets = readChars( in );
        script.lineTokenOffsets = readChars( in );

        script.tokenStart = in.readChar();
        script.tokenEnd = in.readChar();
        script.tokenPositions = readIntArray( in );

        // Only the two low bits are examined; other bits in the flags byte are ignored.
        byte flags = in.readByte();
        if( (flags & 0x01) != 0 ) script.needsScope = true;
        if( (flags & 0x02) != 0 ) script.needsActivation = true;

        return script;
    }

    /**
     * The count goes out as a raw 16-bit char, so at most 65534 entries fit; 65535 is reserved for
     * a null array.
     */
    static private void writeStrings( DataOutputStream out, String[] values )
    throws IOException {
        net.rim.runtime.Assert.check(values == null || values.length < 65535);
        if( values == null ) {
            out.writeChar( 65535 );
            return;
        }

        int length = values.length;
        out.writeChar( ( char )length );
        for( int i = 0; i < length; i++ )
            writeString( out, values[ i ] );
    }

    static private String[] readStrings( DataInputStream in )
    throws IOException {
        int length = in.readChar();
        if( length == 65535 ) return null;

        String[] result = new String[ length ];
        for( int i = 0; i < length; i++ )
            result[ i ] = RuntimeHelper.intern( readString( in ) );

        return result;
    }

    /**
     * Scratch buffers reused by readString; they only grow, and deserialize touches them while
     * holding LOCK.
     */
    static byte[] byteBuffer = new byte[ 0 ];
    static char[] charBuffer = new char[ 0 ];

    /**
     * The length prefix also encodes the form: Integer.MAX_VALUE for null, the plain length when
     * every char is at most 255, and the negated length otherwise. For example "abc" becomes
     * varint 3 and three bytes, while a two-char string containing a char above 255 becomes varint
     * -2 and two writeSmallInt values.
     */
    static private void writeString( DataOutputStream out, String s )
    throws IOException {
        if( s == null ) {
            writeVarInt( out, Integer.MAX_VALUE );
            return;
        }
        int length = s.length();
        for( int i = 0; i < length; i++ ) {
            // One char above 255 switches the whole string to the wide form; the loop index is
            // reused and the method returns, so the one-byte writing below never runs.
            if( s.charAt( i ) > 255 ) {
                // this string contains unicode characters
                writeVarInt( out, -length );
                for( i = 0; i < length; i++ )
                    writeSmallInt( out, s.charAt( i ) );
                return;
            }
        }

        writeVarInt( out, length );
        for( int i = 0; i < length; i++ )
            out.writeByte(( byte )s.charAt( i ));
    }

    static private String readString( DataInputStream in )
    throws IOException {
        int length = readVarInt( in );
        if( length == Integer.MAX_VALUE ) // special case for null
            return null;
        // A non-negative length means one byte per char, read in a single readFully into the
        // shared buffer.
        if( length >= 0 ) { // regular 8-bit characters only
            if( length > byteBuffer.length )
                byteBuffer = new byte[ length ];
            in.readFully( byteBuffer, 0, length );
            // Each byte is the character writeString stored, so it is decoded as ISO-8859-1.
            return new String( byteBuffer, 0, length, "ISO-8859-1" );
        }

        // length was negative, so read unicode characters
        length = -length;
        // charBuffer only grows, so a later shorter string reuses the same array.
        if( length > charBuffer.length )
            charBuffer = new char[ length ];
        for( int i = 0; i < length; i++ )
            charBuffer[ i ] = readUnsignedChar( in );
        return new String( charBuffer, 0, length );
    }

    /**
     * Each double is written as its 64-bit pattern from Double.doubleToLongBits, so negative zero
     * and infinities round-trip while every NaN is written as the single canonical NaN pattern.
     */
    static private void writeDoubles( DataOutputStream out, double[] values )
    throws IOException {
        net.rim.runtime.Assert.check(values == null || values.length < 65535);
        if( values == null ) {
            out.writeChar( 65535 );
            return;
        }

        int length = values.length;
        out.writeChar( ( char )length );
        for( int i = 0; i < length; i++ )
            out.writeLong(
                Double.doubleToLongBits( values[ i ] ) );
    }

    static private double[] readDoubles( DataInputStream in )
    throws IOException {
        int length = in.readChar();
        if( length == 65535 ) return null;

        double[] result = new double[ length ];
        for( int i = 0; i < length; i++ )
            result[ i ] = Double.longBitsToDouble( in.readLong() );

        return result;
    }

    /**
     * Each pool entry is written as a 32-bit int via ValueOps.getInt, and readLongs rebuilds it
     * with ValueOps.fromInt.
     */
    static private void writeLongs( DataOutputStream out, long[] values )
    throws IOException {
        net.rim.runtime.Assert.check(values == null || values.length < 65535);
        if( values == null ) {
            out.writeChar( 65535 );
            return;
        }

        int length = values.length;
        out.writeChar( ( char )length );
        for( int i = 0; i < length; i++ )
            out.writeInt( ValueOps.getInt( values[ i ] ) );
    }

    static private long[] readLongs( DataInputStream in )
    throws IOException {
        int length = in.readChar();
        if( length == 65535 ) return null;

        long[] result = new long[ length ];
        for( int i = 0; i < length; i++ )
            result[ i ] = ValueOps.fromInt( in.readInt() );

        return result;
    }

    static private void writeBytes( DataOutputStream out, byte[] values )
    throws IOException {
        net.rim.runtime.Assert.check(values == null || values.length < 65535);
        if( values == null ) {
            out.writeChar( 65535 );
            return;
        }

        int length = values.length;
        out.writeChar( ( char )length );
        for( int i = 0; i < length; i++ )
            out.writeByte( values[ i ] );
    }

    static private byte[] readBytes( DataInputStream in )
    throws IOException {
        // readFully throws EOFException if the stream ends before length bytes arrive.
        int length = in.readChar();
        if( length == 65535 ) return null;

        byte[] result = new byte[ length ];
        in.readFully( result );

        return result;
    }

    /**
     * Elements are raw 16-bit chars, two bytes each, with no variable-width packing.
     */
    static private void writeChars( DataOutputStream out, char[] values )
    throws IOException {
        net.rim.runtime.Assert.check(values == null || values.length < 65535);
        if( values == null ) {
            out.writeChar( 65535 );
            return;
        }

        int length = values.length;
        out.writeChar( ( char )length );
        for( int i = 0; i < length; i++ )
            out.writeChar( values[ i ] );
    }

    static private char[] readChars( DataInputStream in )
    throws IOException {
        int length = in.readChar();
        if( length == 65535 ) return null;

        char[] result = new char[ length ];
        for( int i = 0; i < length; i++ )
            result[ i ] = in.readChar();

        return result;
    }

    /**
     * Bytes 127 and -128 are escape markers, so only -127..126 fit in one byte; -128 plus a short
     * covers -32767..32766, and 127 plus an int covers the rest. Example: 300 is written as -128
     * then the short 300, three bytes in all; 126 is one byte, while 127 needs the short form.
     */
    static private void writeVarInt( DataOutputStream out, int v )
    throws IOException {
        if( v < 127 && v > -128 )
            out.writeByte(( byte )v );
        else if( v < 32767 && v > -32768 ) {
            out.writeByte( -128 );
            out.writeShort(( short )v );
        } else {
            out.writeByte( 127 );
            out.writeInt( v );
        }
    }

    static private int readVarInt( DataInputStream in )
    throws IOException {
        // readByte is signed, so the markers compare as -128 and 127 exactly as writeVarInt wrote
        // them.
        int v = in.readByte();
        if( v == -128 ) // short
            return in.readShort();
        if( v == 127 ) // int
            return in.readInt();
        return v;
    }

    static private void writeSmallInt( DataOutputStream out, int v )
    throws IOException {
        // Only 1..254 fit in one byte; 0, 255 and larger values are written as the marker 255 plus
        // a 16-bit char, so bits above 16 are dropped. Example: 1000 becomes 255 then char 1000.
        if( v < 255 && v > 0 )
            out.writeByte(( byte )v );
        else {
            out.writeByte( 255 );
            out.writeChar(( char )v );
        }
    }

    static private char readUnsignedChar( DataInputStream in )
    throws IOException {
        // Masking with 0xff makes the marker compare as 255 instead of -1.
        int v = in.readByte() & 0xff;
        if( v == 255 ) // char
            return in.readChar();
        return ( char )v;
    }

    /**
     * Count as a raw char with 65535 for null, then each element as a varint.
     */
    static private void writeIntArray( DataOutputStream out, int[] values )
    throws IOException {
        net.rim.runtime.Assert.check(values == null || values.length < 65535);
        if( values == null ) {
            out.writeChar( 65535 );
            return;
        }

        int length = values.length;
        out.writeChar( ( char )length );
        for( int i = 0; i < length; i++ )
            writeVarInt( out, values[ i ] );
    }

    static private int[] readIntArray( DataInputStream in )
    throws IOException {
        int length = in.readChar();
        if( length == 65535 ) return null;

        int[] result = new int[ length ];
        for( int i = 0; i < length; i++ )
            result[ i ] = readVarInt( in );

        return result;
    }

    public CompiledScript( int _version, 
            int _id, int[] _locals,
            int _lastRealLocal, int[] _parmLocations,
            int _numParms,
            CompiledScript[] _functionDeclarations,
            CompiledScript[] _functionExpressions,
                    String[] _ids, String[] _strings, double[] _doubles,
                    long[] _integers, int _maxStack, int _numTemps,
                    byte[] _code, char[] _lineNumbers, char[] _lineOffsets,
                    char[] _lineTokenOffsets, byte[] _tokenStream, 
                    int _tokenStart, int _tokenEnd,
            boolean _needsScope ) {
        // Header bytes come from the current CompilerEnvironment, not from arguments; the int
        // arguments below are narrowed to char, so values above 65535 wrap.
        this.languageVersion = ( byte )CompilerEnvironment.getLanguageVersion();
        this.compatFlags = ( byte )CompilerEnvironment.getCompatFlags();

        this.version = ( char )_version;
        this.id = ( char )_id;
        this.locals = _locals;
        this.lastRealLocal = ( char )_lastRealLocal;
        this.parmLocations = _parmLocations;
        this.numParms = ( char )_numParms;
        this.functionDeclarations = _functionDeclarations;
        this.functionExpressions = _functionExpressions;
        this.identifiers = _ids;
        this.strings = _strings;
        this.doubles = _doubles;
        this.integers = _integers;
        this.maxStack = ( char )_maxStack;
        this.numTemps = ( char )_numTemps;
        this.code = _code;
        this.lineNumbers = _lineNumbers;
        this.lineOffsets = _lineOffsets;
        this.lineTokenOffsets = _lineTokenOffsets;
        this.tokenStream = _tokenStream;
        this.tokenStart = ( char )_tokenStart;
        this.tokenEnd = ( char )_tokenEnd;
        this.needsScope = _needsScope;

        // Checking for adding activation...
        if( !needsScope && parmLocations == null )
            needsActivation = true;
    }

    public boolean hasTokenStream() { return tokenStream != null; }

    public boolean needsScope() { return needsScope; }

    public boolean needsActivation() { return needsActivation; }

    public int getVersion() { return version; }

    public int getLanguageVersion() { return languageVersion; }

    public int getFlags() { return compatFlags; }

    public int getLastRealLocal() { return lastRealLocal; }

    /**
     * Returns the first function expression, not a declaration, or null when there are none.
     */
    public CompiledScript getFirstNestedFunction() {
        if( functionExpressions == null
         || functionExpressions.length == 0 )
            return null;
        return functionExpressions[ 0 ];
    }

    public String getLocalName( int index ) {
        return identifiers[ locals[ index ] ];
    }

    public String getIdentifier( int i ) {
        // 65535 is the index used for no identifier, as for an unnamed function's id.
        if( i == 65535 ) return "";
        return identifiers[ i ];
    }

    public String getFunctionName() { return getIdentifier( id ); }

    public String getString( int i ) { return strings[ i ]; }
    public double getDouble( int i ) { return doubles[ i ]; }
    /**
     * Pool entries are long; the cast keeps only the low 32 bits.
     */
    public int getInteger( int i ) { return ( int )integers[ i ]; }

    public int getFunctionExpressionCount() {
        return functionExpressions != null
            ? functionExpressions.length : 0;
    }
    public CompiledScript getFunctionExpression( int i ) {
        return functionExpressions[ i ];
    }

    public int getFunctionDeclarationCount() {
        return functionDeclarations != null
            ? functionDeclarations.length : 0;
    }
    public CompiledScript getFunctionDeclaration( int i ) {
        return functionDeclarations[ i ];
    }

    public int getTokenEnd() { return tokenEnd; }
    public int getTokenStart() { return tokenStart; }
    /**
     * tokenStream can be null (see hasTokenStream), in which case this throws
     * NullPointerException.
     */
    public int getTokenStreamLength() { return tokenStream.length; }
    public int getToken( int i ) {
        return tokenStream[ i ] & 0xFF;
    }

    public int getCodeLength() { return code.length; }
    public byte getCode( int i ) { return code[ i ]; }

    public int getMaxStack() { return maxStack; }
    public int getNumTemps() { return numTemps; }
    public int getLocalCount() { return locals.length; }
    public int getNumParms() { return numParms; }

    public boolean hasParmLocations() { return parmLocations != null; }
    /**
     * Returns the stored location as a decimal string.
     */
    public String getParmLocation( int i ) {
        return Integer.toString( parmLocations[ i ] );
    }

    public boolean hasLineNumbers() { return lineNumbers != null; }

    /**
     * Counts entries in lineOffsets; hasLineNumbers checks lineNumbers instead.
     */
    public int getLineCount() {
        return lineOffsets == null
            ? 0 : lineOffsets.length;
    }

    public int getLineOffset( int i ) {
        return lineOffsets[ i ];
    }

    public int getLineNumber( int i ) {
        return lineNumbers[ i ];
    }

    public int getLineTokenOffset( int i ) {
        return lineTokenOffsets[ i ];
    }
}
