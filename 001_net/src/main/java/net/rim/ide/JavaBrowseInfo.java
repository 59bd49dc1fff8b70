/*
 * Exposes the browsable contents of one parsed Java file: its package, its classes and, for each
 * class name, its fields, constructors and methods, each reached by count and index. The default
 * methods collect one kind of member into a Vector by calling the matching count and indexed
 * getter.
 */
package net.rim.ide;

import java.io.File;

interface 
JavaBrowseInfo
{
    public boolean              isParseGood();
    public boolean              isFromDebugInfo();

    public File                 getFile();
    public String               getPackage();

    public int                  getClassCount();
    public BrowseClass          getClass( int index );

    public int                  getFieldCount( String className );
    public BrowseField          getField( String className, int index );

    public int                  getConstructorCount( String className );
    public BrowseMethod         getConstructor( String className, int index );

    public int                  getMethodCount( String className );
    public BrowseMethod         getMethod( String className, int index );

    /** The same members as one Vector each, in index order. */
    default java.util.Vector    getFields( String className )
    {
        java.util.Vector v = new java.util.Vector();
        // The count is re-read on every pass, so it must stay fixed during the loop; a count of 3
        // collects indexes 0, 1 and 2 in that order.
        for( int i = 0; i < getFieldCount( className ); i++ ) v.addElement( getField( className, i ) );
        return v;
    }

    default java.util.Vector    getConstructors( String className )
    {
        java.util.Vector v = new java.util.Vector();
        for( int i = 0; i < getConstructorCount( className ); i++ ) v.addElement( getConstructor( className, i ) );
        return v;
    }

    default java.util.Vector    getMethods( String className )
    {
        java.util.Vector v = new java.util.Vector();
        for( int i = 0; i < getMethodCount( className ); i++ ) v.addElement( getMethod( className, i ) );
        return v;
    }
}
