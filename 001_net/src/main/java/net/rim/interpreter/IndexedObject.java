/*
 * A script object whose reads first ask overridable hooks, getOwnValue by name and
 * getOwnIndexValue by index, and fall back to the inherited property storage. Writes are gated by
 * allowPut and allowPutIndex, and deletes are decided by getAttributes. Subclasses supply the
 * hooks; the defaults here find nothing, allow named writes, decline indexed writes and defer
 * deletes. Every constructor calls seal() after the superclass constructor.
 */
package net.rim.interpreter;

import net.rim.runtime.RuntimeHelper;

/**
 * A script object whose property access goes through overridable hooks.
 */
public class IndexedObject extends ScriptObject {

    public IndexedObject() { seal(); }

    public IndexedObject( String className, ScriptObject prototype ) {
        super( className, prototype );
        seal();
    }

    IndexedObject( String className, ScriptObject prototype, long length ) {
        super( className, prototype, length );
        seal();
    }

    public IndexedObject( String className, ScriptObject prototype, boolean nullPrototypeOK ) {
        super( className, prototype, nullPrototypeOK );
        seal();
    }

    public boolean allowPut( String key, long value )
    throws ScriptException { return true; }

    public boolean allowPutIndex( long index, long value )
    throws ScriptException { return false; }

    public long getOwnValue( String key )
    throws ScriptException, ErrorSignal, ThrownValueSignal {
        return ValueOps.NOT_FOUND;
    }

    public long getOwnIndexValue( long index )
    throws ScriptException, ErrorSignal, ThrownValueSignal
    { return ValueOps.NOT_FOUND; }

    /**
     * 2 is ATTR_DEFER, so by default deleteKey falls through to hasOwnName.
     */
    public int getAttributes( String key ) { return 2; }

    long[] getValues()
    throws ScriptException {
        net.rim.runtime.Assert.check(false);
        return null;
    }

    long[] toArray()
    throws ScriptException {
        net.rim.runtime.Assert.check(false);
        return null;
    }

    boolean hasOwnName( String name ) { return super.deleteKey( name ); }

    /** Whether the object has the property: its own hook answers first. */
    public boolean has( String key ) {
        // A ScriptException from the hook is ignored so the inherited lookup decides, while an
        // ErrorSignal or ThrownValueSignal counts as the property being present.
        try {
            if( getOwnValue( key ) != ValueOps.NOT_FOUND ) return true;
        }
        catch( ScriptException se ) { }
        catch( ErrorSignal es ) { return true; }
        catch( ThrownValueSignal tvs ) { return true; }
        return super.has( key );
    }

    public long get( String key )
    throws ScriptException {
        // Signals from the hook or the prototype lookup read as undefined; a ScriptException still
        // propagates.
        try {
            long value = getOwnValue( key );
            if( value != ValueOps.NOT_FOUND ) return value;
            return getWithPrototype( key );
        }
        catch( ErrorSignal es ) { return ValueOps.UNDEFINED; }
        catch( ThrownValueSignal tvs ) { return ValueOps.UNDEFINED; }
    }

    public long getIndexed( long index )
    throws ScriptException {
        // Lookup order: index hook, then name hook with the index converted to a string, then the
        // inherited getAt.
        try {
            long value = getOwnIndexValue( index );
            if( value != ValueOps.NOT_FOUND )
                return value; 

            value = getOwnValue( Conversions.toJavaString( index ));
            if( value != ValueOps.NOT_FOUND )
                return value;

            return getAt( index );
        } catch( ErrorSignal es ) {
            return ValueOps.UNDEFINED;
        } catch( ThrownValueSignal tvs ) {
            return ValueOps.UNDEFINED;
        }
    }

    /**
     * Same lookup as get, but the signals propagate to the caller instead of becoming undefined.
     */
    public long getGeneric( String key )
    throws ScriptException,
    ThrownValueSignal, ErrorSignal {
        long value = getOwnValue( key );
        if( value != ValueOps.NOT_FOUND ) return value;
        return getWithPrototype( key );
    }

    public long getIndexedChecked( long index )
    throws ScriptException,
    ThrownValueSignal, ErrorSignal {
        long value = getOwnIndexValue( index );
        if( value != ValueOps.NOT_FOUND )
            return value; 

        value = getOwnValue( Conversions.toJavaString( index ));
        if( value != ValueOps.NOT_FOUND )
            return value;

        return getAt( index );
    }

    /**
     * Unlike getIndexed, only the name hook is asked, with an interned decimal key such as "12",
     * before ScriptObject.getIndex.
     */
    public long getIndex( long index ) throws ScriptException {
        try {
            long value = getOwnValue( 
                    RuntimeHelper.intern( Long.toString( index ) ) );
            if( value != ValueOps.NOT_FOUND ) return value;
            return super.getIndex( index );
        } catch( ErrorSignal es ) {
            return ValueOps.UNDEFINED;
        } catch( ThrownValueSignal tvs ) {
            return ValueOps.UNDEFINED;
        }
    }

    public boolean put( String key, long value )
    throws ScriptException {
        if( !allowPut( key, value ) ) return false;
        return super.putOwn( key, value );
    }

    public boolean putElement( long index, long value )
    throws ScriptException {
        // A true from allowPutIndex means the hook took the write: success is reported and nothing
        // is stored here.
        if( allowPutIndex( index, value ) ) return true;
        if( !allowPut( Conversions.toJavaString( index ), value ) )
            return false;
        return super.setElement( index, value );
    }

    public boolean setIndex( long index, long value )
    throws ScriptException {
        // Only allowPut is consulted here; allowPutIndex is not asked on this path.
        if( !allowPut( 
            RuntimeHelper.intern(
                Long.toString( index ) ), value ) )
            return false;
        return super.setArrayElement( index, value );
    }

    public boolean deleteKey( String key ) {
        // ATTR_ALLOWED reports success and ATTR_DENIED failure without touching storage; any other
        // value defers to hasOwnName, which passes the key to ScriptObject.deleteKey.
        switch( getAttributes( key ) ) {
        case IndexedObject.ATTR_ALLOWED: return true;
        case IndexedObject.ATTR_DENIED: return false;
        default: return hasOwnName( key );
        }
    }

    public boolean deleteElement( long index )
    throws ScriptException {
        return deleteKey( Conversions.toJavaString( index ) );
    }

    public boolean deleteIndex( long index )
    throws ScriptException {
        return deleteKey( RuntimeHelper.intern( Long.toString( index ) ) );
    }

    public final static int ATTR_ALLOWED = 0;
    public final static int ATTR_DENIED = 1;
    public final static int ATTR_DEFER = 2;
}
