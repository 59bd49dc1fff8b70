/*
 * Reads debug-info files into per-source-file tables of DebugClass objects and serves them to the
 * IDE's class browser as JavaBrowseInfo views. parseFile reads one file through a Module and drops
 * classes that are empty, suppressed or have a numeric inner suffix. It groups the rest by the
 * source file name each class records and merges those groups into classesByFile, and it also
 * records which source files the debug file named. getBrowseInfo wraps one source file's classes
 * in a FileBrowseInfo, which builds browse classes, fields and methods lazily per class index. The
 * streams parseFile opens stay in openStreams until reset closes them and clears all state.
 */
package net.rim.ide;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.DerivedType;
import net.rim.dwarf.Module;
import net.rim.dwarf.Type;

class DebugInfoParser {

    // map File => Hashtable of key=className, value=DebugClass
    private Hashtable classesByFile = new Hashtable();
    /**
     * Both the buffered and the raw stream of each parsed file, kept open after parsing; reset
     * closes every entry and hasOpenStreams reports whether any remain.
     */
    private Vector openStreams = new Vector();

    // map File => Vector of source File
    private Hashtable sourceFilesByFile = new Hashtable();

    /**
     * Live-instance tally: the constructor adds one and finalize subtracts one when the collector
     * finalizes an instance.
     */
    private static ObjectCounter instanceCounter = new ObjectCounter( "DebugInfoParser" );
    public void finalize() throws Throwable {
        instanceCounter.add( -1 );
        super.finalize();
    }

    DebugInfoParser() {
        instanceCounter.add( 1 );
    }

    /**
     * Returns null when no parse stored classes for this source file and when the stored table is
     * empty. Otherwise each call builds a new FileBrowseInfo, so lazily built browse classes are
     * not shared between calls.
     */
    JavaBrowseInfo getBrowseInfo( File file ) {
        Hashtable ht = (Hashtable) classesByFile.get( file );
        if ( ht == null ) return null;

        FileBrowseInfo ds = new FileBrowseInfo( file, ht );
        if ( ds.isEmpty() ) return null;
        return ds;
    }

    /**
     * Keyed by the debug file given to parseFile, not by a source file. An unknown debug file
     * yields a new empty Vector; a known one yields the stored Vector itself, so caller edits show
     * in later calls.
     */
    Vector getSourceFiles( File file ) {
        Vector list = (Vector) sourceFilesByFile.get( file );
        if ( list != null ) return list;
        return new Vector(); // just to make things less painful
    }

    /**
     * An IOException from opening or reading ends the parse silently with nothing stored, though
     * streams opened before the failure stay in openStreams.
     */
    void parseFile( File file ) {
        try {

            // Used as a set: each source File maps to itself, so many classes from one source file
            // leave one key.
            Hashtable sourceFiles = new Hashtable();

            FileInputStream in = new FileInputStream( file );
            BufferedInputStream bin = new BufferedInputStream( in, 1024 );
            // Both wrappers are recorded so reset can close each of them.
            openStreams.add( bin );
            openStreams.addElement( in );

            Module dm = new Module( new DataInputStream( bin ) );

            // map fileName => Hashtable of key=className, value=DebugClass
            Hashtable byFile = new Hashtable();
            for ( int i = 0, cnt = dm.getTypeCount(); i < cnt; i++ ) {
                Type t = dm.getType( i );
                if ( t instanceof DebugClass ) {
                    DebugClass ct = (DebugClass) t;
                    // A class with no fields, interfaces or methods has nothing to browse and is
                    // left out; another module's class declared here (index -1) is kept for its
                    // place in the class hierarchy while no debug file has described its source
                    // file.
                    if ( ct.getInstanceFieldCount() == 0 &&
                        ct.getStaticFieldCount() == 0 &&
                        ct.getInterfaceCount() == 0 &&
                        ct.getMethodCount() == 0 &&
                        ( ct.getIndex() >= 0 || classesByFile.get( new File( ct.getFileName() ) ) != null ) ) continue;

                    // Classes whose key the IDE reports as suppressed are dropped before any
                    // grouping.
                    if ( IDE.instance.isSuppressedKey( ct.getKey() ) ) {
                        continue;
                    }

                    String name = ct.getName();
                    int dollar = name.indexOf( '$' );
                    // Only the text after the first '$' is tested: for "Outer$1" the suffix "1"
                    // parses and the class is skipped, while "Outer$Inner" throws
                    // NumberFormatException and the class is kept.
                    if ( dollar != -1 ) {
                        // inner classes and anonymous inner classes
                        try {
                            Integer.parseInt( name.substring( dollar + 1 ) );
                            continue; // ignore $1$2 etc
                        }catch ( NumberFormatException nfe ) {
                            // ok
                        }
                    }

                    // The class's recorded file name is the grouping key here and becomes the File
                    // key of classesByFile below.
                    String fileName = ct.getFileName();
                    File sourceFile = new File( fileName );
                    sourceFiles.put( sourceFile, sourceFile );

                    // Within one parse, a second class with the same class name in the same source
                    // file replaces the first.
                    Hashtable fileClasses = (Hashtable) byFile.get( fileName );
                    if ( fileClasses == null ) {
                        fileClasses = new Hashtable();
                        byFile.put( fileName, fileClasses );
                    }
                    fileClasses.put( ct.getClassName(), ct );
                }
            }

            // put replaces any table a previous parse stored for the same source file, so the most
            // recently parsed debug file naming a source file wins.
            for ( Enumeration e = byFile.keys(); e.hasMoreElements(); ) {
                String fileName = (String) e.nextElement();
                Hashtable classes = (Hashtable) byFile.get( fileName );
                classesByFile.put( new File( fileName ), classes );
            }

            // Hashtable key order, not class order, decides the order of this list.
            Vector v = new Vector();
            for ( Enumeration e = sourceFiles.keys(); e.hasMoreElements(); ) v.addElement( e.nextElement() );
            sourceFilesByFile.put( file, v );

            // Roots go to the IDE from the last index down to zero.
            for ( int i = dm.getRootCount() - 1; i >= 0; i-- ) {
                IDE.instance.addKeyItem( dm.getRoot( i ) );
            }

        } catch ( IOException ioe ) {
            // unreadable debug file: ignored
        }
    }

    /**
     * Close failures are ignored so one bad stream does not stop the others from closing. Views
     * returned earlier by getBrowseInfo keep their own copies of their class tables.
     */
    void reset() {
        for ( int i = 0; i < openStreams.size(); i++ ) {
            try {
                ( (InputStream) openStreams.elementAt( i ) ).close();
            } catch ( IOException ioe ) {
            }
        }
        classesByFile = new Hashtable();
        sourceFilesByFile = new Hashtable();
        openStreams = new Vector();
    }

    boolean hasOpenStreams() {
        return openStreams.size() != 0;
    }

    /**
     * Browse view of one source file's classes. The classes array fixes the indices used by
     * getClassCount and getClass. Lookups by class name only work for a class after getClass has
     * built it, since that call fills browseClassByName, constructorsByClass and methodsByClass.
     */
    class FileBrowseInfo implements JavaBrowseInfo {
        private File file;
        private Hashtable classesByName;
        private Hashtable browseClassByName;
        private Hashtable constructorsByClass;
        private Hashtable methodsByClass;
        private DebugClass[] classes;
        private BrowseClass[] browseClasses;

        FileBrowseInfo( File file, Hashtable classes ) {
            this.file = file;

            // Copy the map of className to classType
            Hashtable newClasses = new Hashtable();
            for ( Enumeration e = classes.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                DebugClass ct = (DebugClass) classes.get( key );
                String prefix = ct.getPackageName() + ".";
                newClasses.put( key, ct );
            }

            classesByName = newClasses;
            browseClassByName = new Hashtable();
            this.classes = new DebugClass[classesByName.size()];
            // browseClasses parallels classes; each slot stays null until getClass fills it.
            browseClasses = new BrowseClass[classesByName.size()];
            // The copied Hashtable's value order sets the class indices; they are not sorted.
            classesByName.values().toArray( this.classes );

            constructorsByClass = new Hashtable();
            methodsByClass = new Hashtable();
        }

        public boolean isEmpty() {
            return classesByName.size() == 0;
        }

        public boolean isParseGood() {
            return true;
        }

        public boolean isFromDebugInfo() {
            return true;
        }

        public File getFile() {
            return file;
        }

        public String getPackage() {
            // Takes the package of the first class, so it needs at least one class; getBrowseInfo
            // never hands out an empty view.
            String name = classes[0].getPackageName();
            return name;
        }

        // maps debug info modifier bits to browse attribute bits
        private int toBrowseAttributes( int debugAttributes ) {
            int attrib = 0;
            if ( ( debugAttributes & 0x1 ) != 0 ) attrib |= 0x20;
            if ( ( debugAttributes & 0x2 ) != 0 ) attrib |= 0x4;
            if ( ( debugAttributes & 0x20 ) != 0 ) attrib |= 0x10;
            if ( ( debugAttributes & 0x800 ) != 0 ) attrib |= 0x40;
            // The low two bits get a single value, tested in the order 0x100, 0x80, 0x40. For
            // example 0x121 gives 0x20 from bit 0x1, 0x10 from bit 0x20 and 3 from bit 0x100, so
            // the result is 0x33.
            if ( ( debugAttributes & 0x100 ) != 0 ) {
                attrib |= 3;
            } else if ( ( debugAttributes & 0x80 ) != 0 ) {
                attrib |= 2;
            } else if ( ( debugAttributes & 0x40 ) != 0 ) {
                attrib |= 1;
            } else {
                attrib |= 0;
            }
            if ( ( debugAttributes & 0x10 ) != 0 ) attrib |= 0x400;
            return attrib;
        }

        public int getClassCount() {
            return classes.length;
        }

        public BrowseClass getClass( int i ) {
            // On first use, builds and caches the class and registers it under its class name.
            // addMembers then fills its members and its constructor and method lists. The third
            // argument is true when raw modifier bit 0x400 is set, and 0x200 is always added to
            // the mapped attributes.
            if ( browseClasses[i] == null ) {
                DebugClass ct = classes[i];
                int attrib = ct.getModifiers();
                DebugClass superType = ct.getSuperClass();
                String superClass = superType == null ? null : superType.getClassName();
                // A missing superclass gives a null name and empty text; a superclass named S
                // gives "extends S".
                String extension = superType == null ? "" : "extends " + superClass;
                BrowseClass bc = new BrowseClass( new Vector(), toBrowseAttributes( attrib ) | 0x200,
                    ( attrib & 0x400 ) != 0,
                    true, getPackage(), ct.getName(), superClass, extension, file, 0, ct.getKey() );//In case of Debug Info, column value doesn't matter.
                browseClassByName.put( ct.getClassName(), bc );
                browseClasses[i] = bc;

                addMembers( bc, ct );
            }

            return browseClasses[i];
        }

        public int getFieldCount( String className ) {
            // className must be a key of this view whose class getClass has already built.
            return browseClassFor( className ).getFieldCount();
        }

        public BrowseField getField( String className, int i ) {
            return browseClassFor( className ).getField( i );
        }

        private String typeName( Type type ) {
            // A DerivedType recurses on its base type and appends one "[]" per nesting level, so
            // nesting 2 over a base named T gives "T[][]".
            if ( type instanceof DebugClass ) return ( (DebugClass) type ).getTypeName();
            if ( type instanceof DerivedType ) {
                StringBuffer buff = new StringBuffer();
                DerivedType at = (DerivedType) type;
                buff.append( typeName( at.getBaseType() ) );
                for ( int i = at.getNesting(); i > 0; i-- ) buff.append( "[]" );
                return buff.toString();
            }
            return type.getName();
        }

        private String methodSignature( int attrib, DebugMethod method, boolean forOverload ) {
            // forOverload gives types only, joined by bare commas. The other form uses each type's
            // plain getName and adds each parameter's name, with spaces inside the parentheses.
            // Take three parameters (first, int a, int _1) without bit 0x2: the first is skipped,
            // giving "(int,int)" for overloads and "( int a, int )" otherwise, because "_1"
            // matches its position.
            StringBuffer buff = new StringBuffer();
            int numParms = method.getParameterCount();
            int firstParm = 0;
            // without modifier bit 0x2 the first parameter is skipped
            if ( ( attrib & 0x2 ) == 0 ) {
                firstParm = 1;
                numParms--;
            }
            int parmIndex = firstParm;
            // The loops below stop only when the count reaches zero after a decrement, so zero
            // must return here; both forms then give "()".
            if ( numParms == 0 ) return "()";
            if ( forOverload ) {
                buff.append( "(" );
                for ( ;; ) {
                    // only display the type since this will be used for overloaded constructors
                    // and methods only
                    buff.append( typeName( method.getParameterType( parmIndex ) ) );
                    parmIndex++;
                    if ( --numParms == 0 ) break;
                    buff.append( "," );
                }
                buff.append( ")" );
            } else {
                buff.append( "( " );
                for ( ;; ) {
                    buff.append( method.getParameterType( parmIndex ).getName() );
                    String parmName = method.getParameterField( parmIndex ).getName();
                    // add parmName only if it is better than the generated name "_n"
                    if ( !parmName.equals( "_" + ( parmIndex - firstParm ) ) ) {
                        buff.append( " " );
                        buff.append( parmName );
                    }
                    parmIndex++;
                    if ( --numParms == 0 ) break;
                    buff.append( ", " );
                }
                buff.append( " )" );
            }
            return buff.toString();
        }

        private BrowseClass browseClassFor( String className ) {
            // Looks up by the same class-name key that parseFile stored and getClass registered
            // under.
            DebugClass ct = (DebugClass) classesByName.get( className );
            return (BrowseClass) browseClassByName.get( ct.getClassName() );
        }

        private void addMembers( BrowseClass bc, DebugClass ct ) {
            // Fields are sorted together with Util.sortVector before being added, so bc receives
            // them in sorted order. Static fields also get bit 0x4. Methods are added to bc in
            // declaration order, while the sorted constructor and method lists are stored per
            // class name for the getters below.
            Vector fields = new Vector();
            for ( int i = 0; i < ct.getInstanceFieldCount(); i++ ) {
                DebugField field = ct.getInstanceField( i );
                int attrib = field.getModifiers();
                String type = field.getType().toString();
                BrowseField bf = new BrowseField( bc, toBrowseAttributes( attrib ) | 0x200, type, field.getName(), file, 0 );
                fields.addElement( bf );
            }

            for ( int i = 0; i < ct.getStaticFieldCount(); i++ ) {
                DebugField field = ct.getStaticField( i );
                int attrib = field.getModifiers();
                String type = field.getType().toString();
                BrowseField bf = new BrowseField( bc,
                    toBrowseAttributes( attrib ) | 0x4 | 0x200,
                    type, field.getName(), file, 0 );
                fields.addElement( bf );
            }

            Util.sortVector( fields );
            for ( int i = 0, numFields = fields.size(); i < numFields; i++ ) {
                bc.addField( (BrowseField) fields.elementAt( i ) );
            }

            // add interfaceNames
            for ( int i = 0; i < ct.getInterfaceCount(); i++ ) {
                DebugClass iface = ct.getInterface( i );
                bc.addInterfaceName( iface.getTypeName() );
            }

            int numMethods = ct.getMethodCount();
            Vector constructors = new Vector();
            Vector methods = new Vector();
            String className = ct.getClassName();
            for ( int i = 0; i < numMethods; i++ ) {
                DebugMethod method = ct.getMethod( i );
                int attrib = method.getModifiers();
                String signature = methodSignature( attrib, method, true );
                String name, funcName;

                // constructors (modifier bit 0x10) are named after their class
                if ( ( attrib & 0x10 ) != 0 ) {
                    name = className;
                    funcName = null;
                } else {
                    name = method.getName();
                    funcName = name;
                }
                int line = 0;
                int endLine = 0;
                // The line range comes from the first and last line-table entries; with no entries
                // both stay 0.
                int numLines = method.getLineCount();
                if ( numLines > 0 ) {
                    line = method.getLineEntry( 0 ).getLineNumber();
                    endLine = method.getLineEntry( numLines - 1 ).getLineNumber();
                }
                String type = method.getReturnType().toString();
                BrowseMethod bm = new BrowseMethod( bc, toBrowseAttributes( attrib ) | 0x200,
                    type, name, methodSignature( attrib, method, false ), file, line );
                bm.setLastLine( endLine );
                // Class initializers go into neither list and are not added to bc.
                if ( !bm.isClinit() ) {
                    if ( ( attrib & 0x10 ) != 0 ) {
                        constructors.addElement( bm );
                    } else {
                        methods.addElement( bm );
                    }
                    bc.addMethod( bm );
                }
            }

            Util.sortVector( constructors );
            Util.sortVector( methods );
            bc.clearMembers();

            constructorsByClass.put( className, constructors );
            methodsByClass.put( className, methods );
        }

        public int getConstructorCount( String className ) {
            // This getter and the three after it read lists that only addMembers stores, so
            // getClass must already have run for className.
            return ( (Vector) constructorsByClass.get( className ) ).size();
        }

        public BrowseMethod getConstructor( String className, int i ) {
            return (BrowseMethod) ( (Vector) constructorsByClass.get( className ) ).elementAt( i );
        }

        public int getMethodCount( String className ) {
            return ( (Vector) methodsByClass.get( className ) ).size();
        }

        public BrowseMethod getMethod( String className, int i ) {
            return (BrowseMethod) ( (Vector) methodsByClass.get( className ) ).elementAt( i );
        }

    }
}
