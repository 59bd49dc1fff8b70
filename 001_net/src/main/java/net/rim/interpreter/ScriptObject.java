package net.rim.interpreter;

import java.util.Hashtable;
import java.util.Vector;

import net.rim.runtime.Assert;
import net.rim.runtime.RuntimeHelper;
import net.rim.runtime.MessageLookup;

/**
 * ECMAScript objects.
 */
public class ScriptObject
{
    /**
     * Attribute bits are combined with OR and stored per property in a byte, so every flag must
     * fit in the low 8 bits.
     */
    public static final int READONLY   = 1;
    public static final int DONTENUM   = 2;
    public static final int PERMANENT  = 4;

    /**
     * The largest index kept in the dense indexed array: Integer.MAX_VALUE >>> 15 = 65535. Higher
     * indices are stored as named properties.
     */
    static final int MAX_SPARSE_INDEX = (int)Integer.MAX_VALUE >>> 15;

    static final int DEFAULT_CAPACITY = 10;

    static final int NOT_FOUND = -1;

    boolean sealed = false;

    boolean frozen = false;


    /**
     * Property names.
     */
    private String keys[];

    /**
     * Property values; keys.length == values.length.
     */
    private long values[];

    /**
     * Property attributes; keys.length == attributes.length.
     */
    private byte attributes[];
    
    /**
     * Indexed elements.
     */
    private long indexedValues[];

    /**
     * Holds the array index of each property slot, or -1 if the slot name is not an index. It runs
     * parallel to keys and is allocated only when a length slot exists.
     */
    private long slotIndices[];


    /**
     * Number of properties.
     */
    private int size;

    /**
     * Number of array elements.
     */
    private int indexedLength;

    /**
     * How much to resize the property array with each growth.
     */
    private int growthStep;

    /**
     * Prototype, can be null.
     */
    private ScriptObject prototype;

    /**
     * The class name.
     */
    private String className;


    private long arrayLength;
    
    /**
     * Slot of the "length" property, or -1 when this object has no array length.
     */
    private int lengthSlot;
    
    /**
     * Cache for indexOfKey. Because lookup compares by identity, the cached key only matches the
     * same String instance.
     */
    private String lastKey;
    
    private int lastIndex;
    
    /**
     * Constructs an unnamed script object with default prototype (Object.prototype).
     *
     */
    public ScriptObject() {
        this( "Object", ScriptGlobal.current().objectPrototype );
    }
    
    private void initDefaults() {
        growthStep = DEFAULT_CAPACITY;
        lengthSlot = -1;
    }

    /**
     * lengthSlot is set to 0 before addProperty so that appendProperty allocates slotIndices. It
     * is then replaced by the real slot of "length".
     */
    private void initLength( long newLength ) {
        arrayLength = newLength;
        lengthSlot = 0;
        addProperty( "length", DONTENUM | PERMANENT, ValueOps.fromLong( arrayLength ) );
        lengthSlot = indexOfKey( "length" );
    }

    private void clearSlots() {
        keys = null;
        values = null;
        indexedValues = null;
        attributes = null;
        slotIndices = null;
        size = 0;
        indexedLength = 0;
        growthStep = DEFAULT_CAPACITY;
        lengthSlot = -1;
        lastKey = null;
    }

    void seal() {
        sealed = true;
    }

    void freeze() {
        frozen = true;
    }
    
    /**
     * Returns -1 when the value cannot be used as an index, so the caller falls back to a named
     * property key.
     */
    private long toArrayIndex( long index )
        throws ScriptException
    {
        // Fast test to see if the index is any larger than 2^32-1
        if ( ( index & 0xffffffff00000000L ) == 0 )
        {
            // value is in [0,2^32-1]
            return (int)index;
        }

        String str = Conversions.toJavaString( index );
        long longIdx;
        try {
            longIdx = Long.parseLong( str );

            // a valid index has no leading 0
            if ( ( str.charAt( 0 ) == '0' ) && ( str.length() != 1 ) )
                return -1;
            // only handle positive numbers
            if ( longIdx < 0 )
                return -1;
            // Indices above MAX_SPARSE_INDEX are refused here and handled as property names.
            if ( longIdx > (long) ScriptObject.MAX_SPARSE_INDEX )
                return -1;
            return longIdx;
        } catch ( NumberFormatException e ) {
            return -1;
        }
    }

    /**
     * Sets the minimum number of properties to "grow" the property table by.
     *
     */
    public void setGrowthStep( int increment )
    {
        growthStep = increment;
    }

    /**
     * Returns the length property of an array.
     */
    public long getArrayLength() {
        return arrayLength;
    }

    void collectKeys( Vector keysOut ) {
        collectKeys( keysOut, true );
    }

    /**
     * keySet records every name already seen nearer in the chain. A shadowed prototype key is
     * never reported, even when the shadowing property is DONTENUM or a placeholder.
     */
    void collectKeys( Vector keysOut, boolean inc_proto )
    {
        // Test for shadowed keys
        Hashtable keySet = new Hashtable( );
        for( ScriptObject obj = this; obj != null; obj = obj.prototype ) {
            for( int i = 0; i < obj.size; ++i ) {
                String key = obj.keys[i];
                // Deleted slots leave a null key behind, so they are skipped.
                if( key != null ) {
                    if( keySet.get( key ) == null ) {
                        keySet.put( key, key );
                        if( ( (obj.attributes[i] & DONTENUM) == 0 )
                          && ( obj.values[i] != ValueOps.PLACEHOLDER ) ) {
                            keysOut.addElement(key);
                        }
                    }
                }
            }

            // Indexed elements are not checked against keySet, so the same index reported by a
            // prototype is listed again.
            for( int i = 0; i < obj.indexedLength; ++i ) {
                if( obj.indexedValues[i] != ValueOps.NO_ELEMENT ) {
                    keysOut.addElement(RuntimeHelper.intern(Integer.toString(i)));
                }
            }

            // Without inc_proto only this object's own keys are collected.
            if( !inc_proto ) break;
        }
    }

    /**
     * Constructs a named object with the given prototype.
     *
     */
    public ScriptObject( String clazz, ScriptObject prototype ) {
        this( clazz, prototype, false );
    }

    /**
     * Constructs a named object with the given prototype.
     *
     */
    public ScriptObject( String clazz, ScriptObject prototype, boolean nullPrototypeOK ) {
        // A null prototype is refused unless the caller passes nullPrototypeOK.
        Assert.isTrue( nullPrototypeOK || ( prototype != null ) );
        className = clazz;
        this.prototype = prototype;
        initDefaults();
    }

    /**
     * Returns the class name.
     */
    public String getClassName() {
        return className;
    }

    void setClassName( String clazz ) {
        className = clazz;
    }
    
    ScriptObject( String clazz, ScriptObject p, long initialLength ) {
        className = clazz;
        prototype = p;
        initDefaults();
        initLength( initialLength );
    }
    
    public void reset() {
        clearSlots();
    }

    protected void resetToLength( long initialLength ) {
        clearSlots();
        initLength( initialLength );
    }

    /**
     * Returns the index of the given property name, or NOT_FOUND if not found.
     */
    int indexOfKey( String key ) {
        if( key == lastKey ) {
            return lastIndex;
        }
        for( int i = size - 1; i >= 0; --i ) {
            if( key == keys[i] ) {
                lastKey = key;
                lastIndex = i;
                return i;
            }
         }
        return NOT_FOUND;
    }

    long getRaw( String propertyName ) {
        Assert.notNull( propertyName );
        return getSlotValue( propertyName );
    }

    private long getSlotValue( String name ) {
        int i = indexOfKey( name );
        return (i == NOT_FOUND) ? ValueOps.UNDEFINED : values[i];
    }

    /**
     * Determines if this object has the given property.
     * @see #has
     */
    public boolean hasKey( String key ) {
        Assert.notNull( key );
        return hasOwnKey( key );
    }

    /**
     * Determines if this object has the given property.
     * @see #has
     */
    private boolean hasOwnKey( String key ) {
        return indexOfKey( key ) != NOT_FOUND;
    }

    /**
     * Determines if this object has the given index.
     */
    public boolean hasElement( long element )
        throws ScriptException
    {
        long index = toArrayIndex( element );
        if ( index >= 0 )
            return hasIndex( index );

        // A value that is not an array index is looked up as a named own property.
        return indexOfKey( Conversions.toPropertyKey( element ) ) != NOT_FOUND;
    }

    /**
     * Determines if this object has the given index.
     */
    public boolean hasIndex( long index ) throws ScriptException {
        if( index < indexedLength ) {
            return indexedValues[ (int)index ] != ValueOps.NO_ELEMENT;
        }
        // Indices beyond the dense array may have been stored as interned decimal property names.
        return indexOfKey( RuntimeHelper.intern( Long.toString( index ) ) ) != NOT_FOUND;
    }

    /**
     * Sets the value and attributes of the given property.
     */
    void defineProperty(String key, int attrib, long value) {
        Assert.notNull( key );

        putProperty( key, attrib, value );
    }

    private void putProperty(String key, int attrib, long value) {
        int i = indexOfKey( key );
        if( i == NOT_FOUND ) {
            addProperty( key, attrib, value );
        } else {
            values[i] = value;
            attributes[i] = (byte)attrib;
        }
    }

    void ensureProperty( String propertyName ) {
        Assert.notNull( propertyName );

        int i = indexOfKey( propertyName );
        if( i == NOT_FOUND ) {
            // The slot is reserved with PLACEHOLDER, and collectKeys leaves such slots out of
            // enumeration.
            addProperty( propertyName, 0, ValueOps.PLACEHOLDER );
        }
    }
    
    public void finalize() {
        RuntimeHelper.releaseArray( values );
    }

    /**
     * Appends a new property at the end of this object.
     *
     */
    public void addProperty( String key, int attrib, long value ) {
        Assert.notNull( key );

        appendProperty( key, attrib, value );
    }

     /**
      * Slots are never reused. size only grows, and deleted slots stay as null keys. Growth adds
      * growthStep spare slots: with size 10 and step 10, the tables grow to 20.
      */
     private void appendProperty( String key, int attrib, long value ) {
        int i = size++;
        int newLength = size + growthStep;
        if (keys == null) {
            keys = new String[newLength];
            values = RuntimeHelper.allocateArray( newLength );
            attributes = new byte[newLength];
            // The parallel slotIndices table exists only for objects that have a length slot.
            if( lengthSlot != -1 ) {
                slotIndices = new long[newLength];
            }
        } else if (size > keys.length) {
            keys = RuntimeHelper.resizeStringArray( keys, newLength );
            values = RuntimeHelper.resizeLongArray( values, newLength );
            attributes = RuntimeHelper.resizeByteArray( attributes, newLength );
            if( lengthSlot != -1 ) {
                slotIndices = RuntimeHelper.resizeLongArray( slotIndices, newLength );
            }
        }

        keys[i] = key;
        values[i] = value;
        attributes[i] = (byte)attrib;
        if( lengthSlot != -1 ) {
            slotIndices[i] = -1L;
        }
    }

    /**
     * Converts a tagged value to an array index.
     * @see #stringToIndex
     */
    static long valueToIndex( long value ) {
        switch( ValueOps.getTag(value) ) {
            case 0:
                long i = ValueOps.intValue(value);
                return i < 0L ? -1L : i;

            case 7: {
                    double num = ValueOps.doubleValue(value);
                    if (num < 0)
                        return -1L;
                    if (num > 4294967295.0)
                        return -1L;
                    i = (long) num;
                    /* calling toString here will yield "1.234", but
                           calling toString on a string containing "1.234" will
                           yield "1", which may call the wrong property */
                    if ((double)i != num)
                        return -1L;
                    else
                        return i;
                }

            default:
                return -1L;
        }
    }

    /**
     * Converts a string to an array index.
     * @see #valueToIndex
     */
    static long stringToIndex( String name ) {
        try {
            long idx = Long.parseLong( name );

            /* to be a valid index we need to convert back to string without
               changing representation and also have leading 0 removed */
            if( idx > 4294967295L ) {
                return -1;
            }
            if( idx < 0 ) {
                return -1;
            }
            if( !name.equals(Long.toString( idx )) ) {
                return -1;
            }

            return idx;
        } catch ( NumberFormatException e ) {
            return -1;
        }
    }

    /** The name the IDE's script objects use for defineFunction. */
    public void addFunction( HostFunction f ) {
        defineFunction( f );
    }

    public void defineFunction( HostFunction f ) {
        // A host program's own function replaces a built-in of the same name (print in the IDE).
        int i = indexOfKey( f.getName() );
        if( i != NOT_FOUND ) {
            values[i] = ValueOps.fromFunction(f);
            return;
        }
        addProperty( f.getName(), DONTENUM, ValueOps.fromFunction(f) );
    }

    long[] getValues()
        throws ScriptException
    {
        return values;
    }

    long[] getValuesCopy()
        throws ScriptException
    {
        return values;
    }

    /**
     * Missing elements are returned as HOLE so that fromArray can delete them again. Lengths of 0
     * or less give an empty array.
     */
    long[] toArray()
        throws ScriptException
    {
        long length;

        if( lengthSlot != NOT_FOUND )
        {
            length = arrayLength;
        }
        else {
            length = Conversions.toLength( get( "length" ) );
        }

        if( length <= 0L ) {
            return new long[0];
        }

        // arrays are at most int indexed
        if( length > (long)Integer.MAX_VALUE ) {
            throw ScriptException.rangeError( MessageLookup.lookupMessage( 31 ) );
        }

        long[] array;
        int i;
        try {
            array = new long[ (int)length ];
            i = (int)length - 1;
        } catch( OutOfMemoryError oome ) {
            throw ScriptException.rangeError( MessageLookup.lookupMessage( 31 ) );
        }

        while( i >= 0 ) {
            if( !hasArrayElement(i) ) {
                array[i] = ValueOps.HOLE;
            } else {
                array[i] = getIndex(i);
            }
            --i;
        }
        return array;
    }

    void fromArray( long[] array )
        throws ScriptException
    {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == ValueOps.HOLE) {
                deleteIndex(i);
            } else {
                setIndex(i, array[i]);
            }
        }
    }

    /**
     * Gets the value of a given property, or undefined if the property
     * does not exist.
     *
     */
    protected long getWithPrototype( String key )
        throws ScriptException
    {
        Assert.notNull( key );

        return getInherited( key );
    }

    /**
     * Gets the value of a given property, or undefined if the property
     * does not exist.
     *
     */
    public long get( String key )
        throws ScriptException
    {
        return getWithPrototype( key );
    }

    /**
     * Gets the value of a given property, or undefined if the property
     * does not exist.
     *
     */
    public long getGeneric( String key )
        throws ScriptException, ThrownValueSignal, ErrorSignal
    {
        return get( key );
    }

    private long getInherited( String name )
        throws ScriptException
    {
        // check to see if this is a request for the prototype or not
        if( name == "__proto__" ) {
            if( prototype == null ) {
                return ValueOps.NULL;
            } else {
                return ValueOps.fromObject(prototype);
            }
        }

        // try to find it here
        int i = indexOfKey( name );
        if( i != NOT_FOUND ) {
            return values[i];
        }
        // check prototype
        return prototype == null ? ValueOps.UNDEFINED : prototype.get( name );
    }

    /**
     * Gets the value of the given element.
     */
    long getAt( long element )
        throws ScriptException
    {
        long index = toArrayIndex( element );
        if ( index >= 0 )
            return getArrayElement( index );

        return getInherited( Conversions.toPropertyKey( element ) );
    }

    /**
     * Gets the value of the given element.
     *
     */
    public long getIndexed( long index )
        throws ScriptException
    {
        return getAt( index );
    }

    /**
     * Gets the value of the given element.
     *
     * @see #getIndexed
     */
    public long getIndexedChecked( long index )
        throws ScriptException, ThrownValueSignal, ErrorSignal
    {
        return getIndexed( index );
    }

    /**
     * Gets the value of an array index, falling back to the named property.
     *
     */
    long getArrayElement( long index )
        throws ScriptException
    {
        // An index outside the dense array, or a missing array, falls through to the named
        // property, for example "70000".
        try {
            return indexedValues[ (int)index ];
        } catch( IndexOutOfBoundsException ioobe ) {
        } catch( NullPointerException npe ) {
        }

        return getInherited( RuntimeHelper.intern( Long.toString( index ) ) );
    }

    /**
     * Gets the value of an array index.
     *
     * @see #getArrayElement
     */
    public long getIndex( long index )
        throws ScriptException
    {
        return getArrayElement( index );
    }

    public ScriptObject getPrototype() {
        return prototype;
    }
    
    /**
     * Sets the value of the given property.
     *
     */
    protected boolean putValue( String key, long value )
        throws ScriptException
    {
        Assert.notNull( key );

        return setProperty( key, value );
    }

    private boolean setProperty( String key, long value )
        throws ScriptException
    {
        // Assigning __proto__ replaces the prototype instead of creating a property.
        if( key == "__proto__") {
            return setPrototypeValue( value );
        }

        if( !canPut( key, value ) ) {
            return false;
        }

        // check to see if we have this property already
        int i = indexOfKey( key );
        if( i == NOT_FOUND ) {
            appendProperty( key, 0, value );
            i = indexOfKey( key );
            // A new slot records its numeric index so that the length logic below can see it. Only
            // objects with a length slot have slotIndices.
            slotIndices[ i ] = stringToIndex( key );
        } else if( i == lengthSlot ) {
            // The new length must be an exact uint32: an integer above Integer.MAX_VALUE, or a
            // number that changes under ToUint32 such as 1.5, is rejected.
            long r = Conversions.toUint32( value );
            if( ValueOps.getTag(value) == 0 )
            {
                if ( r > Integer.MAX_VALUE )
                    throw ScriptException.invalidLength( Conversions.toJavaString( value ) );
            } else {
                if ( r != Conversions.toNumber( value ) )
                throw ScriptException.invalidLength( Conversions.toJavaString( value ) );
            }

            if( r < arrayLength ) {
                // Named index properties at or above the new length are deleted, and their
                // slotIndices entries are cleared to -1.
                for( int j = slotIndices.length - 1; j >= 0; --j ) {
                    long index = slotIndices[j];
                    if( index >= r ) {
                        deleteSlot( j );
                        slotIndices[j] = -1L;
                    }
                }
            }
            
            // Shrinking the length also truncates the dense array to r elements.
            if( indexedLength > r ) {
                indexedValues = RuntimeHelper.resizeLongArray( indexedValues, (int)r );
                indexedLength = (int)r;
            }
            arrayLength = r;
            values[i] = ValueOps.fromLong( r );
            return true;
        } else {
            values[i] = value;
        }

        // Writing an index at or beyond the length extends it. For example, writing "9" when the
        // length is 5 sets the length to 10. Non-index slots hold -1 and never reach this.
        long index = slotIndices[i];
        if( index >= arrayLength ) {
            ++index;
            arrayLength = index;
            values[lengthSlot] = ValueOps.fromLong( index );
        }
        return true;
    }

    /**
     * Sets the value of an element.  The property used in the case
     * of non-integer typed index values, or integer values that would
     * overflow the maximum array size.
     *
     */
    protected boolean putIndexed( long element, long value )
        throws ScriptException
    {
        long index = toArrayIndex( element );
        if ( index >= 0 )
            return setIndexed( index, value );

        return setProperty( Conversions.toPropertyKey( element ), value );
    }

    /**
     * Allocates index + growthStep slots and fills the new ones with NO_ELEMENT. For example,
     * index 5 with step 10 gives 15 slots. Returns false above MAX_SPARSE_INDEX or when memory
     * runs out, and callers then store a named property.
     */
    private boolean ensureCapacity( long _index ) {
        if( _index < indexedLength ) {
            return true;
        }

        if( _index > MAX_SPARSE_INDEX ) {
            return false;
        }
        int index = (int)_index;
        index += growthStep;
        try {
            if( indexedValues == null ) {
                indexedValues = RuntimeHelper.allocateArray( index );
            } else {
                indexedValues = RuntimeHelper.resizeLongArray( indexedValues, index );
            }
        } catch( OutOfMemoryError oom ) {
            return false;
        }

        for( int i = indexedLength; i < index; ++i ) {
            indexedValues[i] = ValueOps.NO_ELEMENT;
        }
        indexedLength = index;
        return true;
    }

    /**
     * Sets an indexed value and updates the array length.
     */
    protected boolean setIndexed( long index, long value )
        throws ScriptException
    {
        try{
            int ix = (int)index;

            // The fast path is bounded by arrayLength. A write past the allocated array raises an
            // exception that falls through to ensureCapacity.
            if(ix < arrayLength) {
                indexedValues[ix] = value;
                return true;
            }
        } catch( IndexOutOfBoundsException ioobe ) {
        } catch( NullPointerException npe ) {
        }

        if( ensureCapacity( index ) ) {
            indexedValues[(int)index] = value;
            // Writing at or past the end sets the length to index + 1 and stores it in the length
            // slot.
            if( index >= arrayLength ) {
                ++index;
                arrayLength = index;
                values[lengthSlot] = ValueOps.fromLong( index );
            }
            return true;
        } else {
            return setProperty( RuntimeHelper.intern( Long.toString( index ) ), value );
        }
    }

    boolean setPrototypeValue( long value ) {
        try {
            if( value == ValueOps.NULL ) {
                prototype = null;
            } else {
                // A value that is not an object leaves the object with no prototype.
                prototype = Conversions.toObject( value );
            }
        } catch( ScriptException tv ) {
            // the value is not an object and cannot be set (ECMA)
            prototype = null;
        }

        return true;
    }

    boolean putOwn( String key, long value )
        throws ScriptException
    {
        Assert.notNull( key );

        return assignOwn( key, value );
    }

    /**
     * Sets the value of the given property.
     *
     */
    public boolean put( String key, long value )
        throws ScriptException
    {
        return putOwn( key, value );
    }

    private boolean assignOwn( String key, long value )
        throws ScriptException
    {
        // Unlike setProperty, this path never touches slotIndices or the array length.
        if( key == "__proto__" ) {
            return setPrototypeValue( value );
        }

        if( !canPut( key, value ) ) {
            return false;
        }

        // check to see if we have this property already
        int i = indexOfKey( key );
        if( i != NOT_FOUND ) {
            values[i] = value;
            return true;
        }

        addProperty( key, 0, value );
        return true;
    }

    /**
     * Sets the value of the given element.
     *
     */
    public boolean putElement( long element, long value )
        throws ScriptException
    {
        return setElement( element, value );
    }

    boolean setElement( long element, long value )
        throws ScriptException
    {
        long index = toArrayIndex( element );
        if ( index >= 0 )
            return setArrayElement( index, value );

        return assignOwn( Conversions.toPropertyKey( element ), value );
    }

    /**
     * Sets the value of an index.
     *
     */
    public boolean setIndex( long index, long value )
        throws ScriptException
    {
        return setArrayElement( index, value );
    }

    /**
     * Sets an element of this array.  It is assumed that index >= 0.
     *
     */
    boolean setArrayElement( long index, long value )
        throws ScriptException
    {
        // When the dense array is absent or too short, it is grown. Beyond its limit the element
        // becomes a named property.
        try {
            indexedValues[ (int)index ] = value;
            return true;
        } catch( IndexOutOfBoundsException ioobe ) {
        } catch( NullPointerException npe ) {
        }

        if( ensureCapacity( index ) ) {
            indexedValues[ (int)index ] = value;
            return true;
        }

        return assignOwn( RuntimeHelper.intern( Long.toString( index ) ), value );
    }

    /**
     * A property is writable unless the nearest definition along the prototype chain is READONLY.
     */
    private boolean canPut( String key, long value ) {
        // search the object
        int i = indexOfKey( key );
        if( i != NOT_FOUND ) {
            // if it is found, we can just check readonly
            return ( ( attributes[i] & READONLY ) == 0 );
        }

        // search the prototype
        if( prototype == null ) {
            return true;
        }

        // default to true unless prototype cannot be put
        return prototype.canPut( key, value );
    }

    /**
     * Determines if this object has the given property.
     */
    public boolean has( String key ) {
        Assert.notNull( key );
        return hasInherited( key );
    }

    private boolean hasInherited( String key ) {
        // do we have the property?
        int i = indexOfKey( key );
        if( i != NOT_FOUND ) {
            return true;
        }
        // does the prototype?
        if( prototype != null ) {
            return prototype.has( key );
        }
        return false;
    }

    /**
     * Determines if this object has the given index.
     *
     */
    public boolean hasIndexed( long element )
        throws ScriptException
    {
        long index = toArrayIndex( element );
        if ( index >= 0 )
            return hasArrayElement( index );

        return hasInherited( Conversions.toPropertyKey( element ) );
    }

    /**
     * Determines if the given array index is being used.
     */
    public boolean hasArrayElement( long index ) throws ScriptException {
        try {
            return indexedValues[ (int)index ] != ValueOps.NO_ELEMENT;
        } catch( IndexOutOfBoundsException ioobe ) {
        } catch( NullPointerException npe ) {
        }

        return hasInherited( RuntimeHelper.intern( Long.toString( index ) ) );
    }

    /**
     * Deletes a property from this object.
     *
     */
    public boolean deleteKey( String key ) {
        Assert.notNull( key );
        return deleteOwn( key );
    }

    private boolean deleteOwn( String key ) {
        // check to see if we have this property already
        int i = indexOfKey( key );
        if( i == NOT_FOUND ) {
            return true;
        }

        return deleteSlot( i );
    }
    
    /**
     * Deletes a property from this object.
     *
     */
    public boolean deleteElement( long element )
        throws ScriptException
    {
        long index = toArrayIndex( element );
        if ( index >= 0 )
            return deleteIndex( index );

        return deleteOwn( Conversions.toPropertyKey( element ) );
    }

    /**
     * Deletes an index.
     *
     */
    public boolean deleteIndex( long index )
        throws ScriptException
    {
        try {
            // Deleting a dense element marks it NO_ELEMENT and leaves the length unchanged.
            indexedValues[ (int)index ] = ValueOps.NO_ELEMENT;
            return true;
        } catch( IndexOutOfBoundsException ioobe ) {
        } catch( NullPointerException npe ) {
        }

        return deleteOwn( RuntimeHelper.intern( Long.toString( index ) ) );
    }

    /**
     * The cache is cleared first because a freed slot may be the cached one. PERMANENT slots are
     * kept and report false.
     */
    private boolean deleteSlot( int i ) {
        lastKey = null;
        // properties marked as permanent cannot be deleted
        if( ( attributes[i] & PERMANENT ) == 0 ) {
            keys[i] = null;
            values[i] = ValueOps.UNDEFINED;
            attributes[i] = 0;  // we don't leave permanent if we delete and recreate
            return true;
        }
        return false;
    }

    String keyAt( int i ) {
        return keys[ i ];
    }

    int attributesOf( String key ) {
        // check to see if we have this property already
        int i = indexOfKey( key );
        if( i != NOT_FOUND ) {
            return attributes[i];
        }
        return -1;
    }

    int getIndexAttributes( long index ) throws ScriptException {
        return 0; // none
    }

    int getAttributes( long element )
        throws ScriptException
    {
        long index = toArrayIndex( element );
        if ( index >= 0 )
            return getIndexAttributes( index );

        return attributesOf( Conversions.toPropertyKey( element ) );
    }

    void setAllAttributes( int attr ) {
        for( int i = 0; i < size; ++i ) {
            attributes[i] = (byte)attr;
        }
    }

    public void setAttributes( String key, int attr ) {
        Assert.notNull( key );

        // check to see if we have this property already
        int i = indexOfKey( key );
        if( i != NOT_FOUND ) {
            attributes[i] = (byte)attr;
        }
    }

    /**
     * Converts this object to a tagged primitive value, trying valueOf first.
     *
     * @see #defaultValueOf
     */
    public long getDefaultValue()
        throws ScriptException
    {
        return defaultValueOf();
    }

    /**
     * Converts this object a string.
     */
    public long defaultToString()
        throws ScriptException
    {
        // The string conversion tries toString first and then valueOf. A TypeError is raised when
        // neither returns a primitive.
        long rval =
            ExecutionContext.callMethod(
                this, "toString", NativeNames.emptyLongArray );

        if( ValueOps.isPrimitive(rval) ) {
            return rval;
        }

        rval =
            ExecutionContext.callMethod(
                this, "valueOf", NativeNames.emptyLongArray );

        if( ValueOps.isPrimitive(rval) ) {
            return rval;
        }

        throw ScriptException.typeError( MessageLookup.lookupMessage( 59 ) );
    }

    /**
     * Converts this object a number.
     */
    public long getDefaultNumber()
        throws ScriptException
    {
        return defaultValueOf();
    }

    public long defaultValueOf()
        throws ScriptException
    {
        // The default conversion tries valueOf before toString, the reverse of defaultToString.
        long rval =
            ExecutionContext.callMethod(
                this, "valueOf", NativeNames.emptyLongArray );

        if( ValueOps.isPrimitive(rval) ) {
            return rval;
        }

        rval =
            ExecutionContext.callMethod(
                this, "toString", NativeNames.emptyLongArray );

        if( ValueOps.isPrimitive(rval) ) {
            return rval;
        }

        throw ScriptException.typeError( MessageLookup.lookupMessage( 59 ) );
    }
    
    public void setPrototype( ScriptObject p ) {
        this.prototype = p;
    }
    
}
