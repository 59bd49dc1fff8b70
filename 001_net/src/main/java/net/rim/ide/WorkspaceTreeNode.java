/*
 * A workspace tree node that stands for one file, with a display name and a relative name. Two
 * nodes are equal when their files have the same path, and the hash code is consistent with that.
 * A node built from a File stores its canonical form and returns it directly. A node built from a
 * plain string uses that string as its file, display name and relative name.
 */
package net.rim.ide;

import java.io.File;

abstract class WorkspaceTreeNode extends MyDefaultMutableTreeNode
{
  WorkspaceTreeNode( File nodeFile, String relativeName )
  {
    // The tree's user object is the File as given, while the file field holds its canonical form.
    super( nodeFile );
    file = Util.canonicalFile( nodeFile );
    wasSC = true;
    displayName = nodeFile.getName();
    this.relativeName = relativeName;
  }

  WorkspaceTreeNode( String desc )
  {
    super( desc );
    file = new File( desc );
    this.displayName
    = this.relativeName
    = this.file.getPath();
  }

  final public File getFile()
  {
    return file;
  }

  final public String getDisplayName()
  {
    return displayName;
  }

  void setDisplayName( String newName )
  {
    displayName = newName;
  }

  final String getRelativeName()
  {
    return relativeName;
  }

  final public String toString()
  {
    // toString yields the relative name, not the display name.
    String result = relativeName;
    return result;
  }

  final public String getFullName()
  {
    return file.getPath();
  }

  /**
   * A node built from a File holds its canonical file already; one built from a plain name
   * resolves it on each call.
   */
  File getCanonicalFile()
  {
    if( wasSC )
      return file;
    return Util.canonicalFile( file );
  }

  public int hashCode()
  {
    // Equal paths give equal File hash codes, so this agrees with equals.
    return file.hashCode();
  }

  public boolean equals( Object obj )
  {
    try
    {
      if( obj == null )
        return false;
      // An object that is not a WorkspaceTreeNode fails this cast, and the catch below returns
      // false.
      WorkspaceTreeNode wtr = (WorkspaceTreeNode)obj;
      if( file == wtr.file )
        return true;
      return file.getPath().equals( wtr.file.getPath() );
    }
    catch( ClassCastException ignored ) {}
    return false;
  }

  protected File file;
  protected String relativeName;
  protected String displayName;
  /**
   * True only for nodes built from a File, whose file field is already canonical.
   */
  private boolean wasSC;
}
