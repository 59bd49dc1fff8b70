package net.rim.ide;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Maps each header key (directory plus base name with extension and locale suffix removed) to a
 * sorted TreeSet of full file paths sharing that key. The rrh file and its language resources all
 * land in one set.
 */
class ResourceSet extends Hashtable {
  private static final String fileSeparator = System.getProperty("file.separator");

  /**
   * Add a FileNode that represents a Java language resource or a resource
   * header. The file's full path is stored in the set kept under the
   * node's resource header key.
   */
  public void add( WorkspaceFileNode nde ) {
    // A null key means the node is neither a header nor a language resource, so it is ignored.
    String rrh = getResourceHeaderKey( nde );
    if ( rrh == null ) return;
    String path = nde.getFullName();

    // Both branches do the same thing: create the set on first use, otherwise add to it. A
    // duplicate path is absorbed by the TreeSet.
    if ( nde.getIsLanguageResource() ) {
      if ( containsKey( rrh ) ) {
        TreeSet ts = (TreeSet)get( rrh );
        ts.add( path );
      } else {
        TreeSet ts = new TreeSet();
        ts.add( path );
        put( rrh, ts );
      }
    } else if ( nde.getIsResourceHeader() ) {
      if ( !containsKey( rrh ) ) {
        TreeSet ts = new TreeSet();
        ts.add( path );
        put( rrh, ts );
      } else {
        TreeSet ts = (TreeSet)get( rrh );
        ts.add( path );
      }
    }
  }

  /**
   * Returns the base names of all resource headers that are used by files
   * in the given node's dependency tree.
   */
  Vector listNames( WorkspaceProjectNode projectNode ) {
    Vector nameList = new Vector();
    collectEntries( projectNode, nameList, null );
    return nameList;
  }

  /**
   * Returns the path of the rrh file for the resource with the given base
   * name, or null if there is none.
   */
  String findPath( WorkspaceProjectNode projectNode, String title ) {
    Vector pathList = new Vector();
    Vector nameList = new Vector();
    collectEntries( projectNode, nameList, pathList );
    int index = nameList.indexOf( title );
    if ( index != -1 ) {
      return (String)pathList.elementAt( index );
    } else return null;
  }

  /*
   * Collects the base names and rrh paths of all resource headers used by
   * files in the project node's dependency tree.
   */
  private void collectEntries( WorkspaceProjectNode projectNode, Vector nameList, Vector pathList ) {
    // Overall loop, one iteration for each header key.
    Enumeration enu = keys();
    while ( enu.hasMoreElements() ) {
      String rrhName = (String)enu.nextElement();
      String testHeader = null;
      WorkspaceFileNode node = null;
      int nodeFiles = 0;

      // 
      // First make a Vector of all the nodes to search for
      // 
      Vector nodeList = new Vector();
      // The project itself is searched first, before its dependencies.
      nodeList.add( projectNode );

      // Include all dependencies.
      // The dependencies of the project this one is an entry for are scanned too, if there is one.
      HashMap hm = new HashMap();
      // The dependency map is rebuilt for every header key even though it does not depend on the
      // key.
      projectNode.generateDependencyTree( hm );
      WorkspaceProjectNode ef = projectNode.getEntryFor();
      if ( ef != null ) ef.generateDependencyTree( hm );

      Iterator i = hm.keySet().iterator();
      while ( i.hasNext() ) {
        WorkspaceProjectNode p = (WorkspaceProjectNode)i.next();
        if ( p != null ) nodeList.add( p );
      }

      // 
      // Loop for each node of searched keys.
      // 
      nodeFiles = nodeList.size();
      for ( int j = 0; j < nodeFiles; ++j ) {
        WorkspaceProjectNode pn = (WorkspaceProjectNode)nodeList.elementAt( j );
        int count = pn.getNumFiles();
        for ( int i1 = 0; i1 < count; ++i1 ) {
          node = pn.getFileNode( i1 );
          testHeader = getResourceHeaderKey( node );
          if ( testHeader != null && rrhName.equals( testHeader ) ) {
            // Both exist, so write out the entry.
            String rrhPath = findHeaderPath( rrhName );
            if ( rrhPath != null ) {
              // Only the part after the last file separator is reported as the name. For example,
              // a key ending in "/src/Strings" becomes "Strings".
              int index = rrhName.lastIndexOf( fileSeparator );
              int length = rrhName.length();
              if ( index != -1 && index < length ) {
                // This reassigns rrhName, so any later comparison in this key's loop would use the
                // short name. The break below keeps that from happening.
                rrhName = rrhName.substring( index + 1, length );
              }
              // Either list may be null when the caller wants only names. When both are given,
              // they stay index-aligned because they are appended together.
              if ( nameList != null ) nameList.add( rrhName );
              if ( pathList != null ) pathList.add( rrhPath );
            }
            // Each header is listed at most once per project node scanned. The outer node loop
            // continues, though, so a header used in several nodes is added once per node.
            break;
          }
        }
      }
    }
  }

  /*
   * Remove a FileNode that represents a Java language resource or a
   * resource header from the set kept under its header key.
   */
  public void remove( WorkspaceFileNode nde ) {
    String rrh = getResourceHeaderKey( nde );
    if ( rrh == null ) return;
    String path = nde.getFullName();

    // The key is kept even when its set becomes empty, so later lookups still find the key but no
    // path.
    if ( ( nde.getIsResourceHeader() || nde.getIsLanguageResource() ) && containsKey( rrh ) ) {

      TreeSet ts = (TreeSet)get( rrh );
      ts.remove( path );
    }
  }

  /*
   * Takes a FileNode and returns the location to its rrh
   * file or null if there is none.
   */
  String findPathFor( WorkspaceFileNode node ) {
    String rrh = getResourceHeaderKey( node );
    return findHeaderPath( rrh );
  }

  /**
   * Returns the first path ending in ".rrh", in sorted order. A key holding only language
   * resources yields null.
   */
  String findHeaderPath( String rrh ) {
    if ( rrh == null ) return null;
    if ( containsKey( rrh ) ) {
      TreeSet ts = (TreeSet)get( rrh );
      Iterator iter = ts.iterator();
      String path;
      while ( iter.hasNext() ) {
        path = (String)iter.next();
        if ( path.endsWith( ".rrh" ) ) return path;
      }
    }
    return null;
  }

  /*
   * Takes a FileNode that represents a resource header or language resource
   * and returns the key under which it is stored in the ResourceSet data structure
   */
  String getResourceHeaderKey( WorkspaceFileNode nde ) {
    // Every other file type has no key. Callers rely on this null to skip such nodes.
    if ( !nde.getIsResourceHeader() && !nde.getIsLanguageResource() ) return null;

    String name = nde.getDisplayName();
    String path = nde.getFullName();

    // ensure that paths that point to the same file match
    path = canonicalPath( path );

    // strip the extension
    name = name.substring( 0, name.length() - 4 );

    // an underscore in the display name marks a locale suffix. Strip that off too.
    int underbar = name.indexOf( '_' );
    if ( underbar != -1 ) {
      name = name.substring( 0, underbar );
    }

    // strip the display name from the path, leaving only the directory
    // and leading part of the file name.
    int index = path.lastIndexOf( name );

    // Uses the last occurrence of the base name in the canonical path, so a directory with the
    // same name earlier in the path does not interfere. When the name is not found, the whole path
    // is kept and the name is appended to it.
    if ( index > 0 ) {
      path = path.substring( 0, index );
    }

    return path+name;
  }

  String canonicalPath( String path ) {
    File f = new File( path );
    f = Util.canonicalFile( f );
    return f.getPath();
  }

  /**
   * The argument must match a stored full path exactly; it is not canonicalized here. Returns the
   * rrh path of the first key whose set contains it.
   */
  String findResource( String anyResourceFile ) {
    Iterator i = keySet().iterator();
    while ( i.hasNext() ) {
      String header = (String)i.next();
      TreeSet ts = (TreeSet)get( header );
      if ( ts.contains( anyResourceFile ) ) {
        return findHeaderPath( header );
      }
    }
    return null;
  }

  /**
   * The title a resource editor shows for a file of a set: the base name of the set's key, e.g.
   * "Strings" for ".../src/Strings_fr.rrc". A file in no set is shown under its own name.
   */
  String getTitle( String anyResourceFile ) {
    Iterator i = keySet().iterator();
    while ( i.hasNext() ) {
      String header = (String)i.next();
      if ( ((TreeSet)get( header )).contains( anyResourceFile ) ) {
        return header.substring( header.lastIndexOf( fileSeparator ) + 1 );
      }
    }
    return new File( anyResourceFile ).getName();
  }
}
