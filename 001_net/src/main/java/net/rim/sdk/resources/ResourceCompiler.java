package net.rim.sdk.resources;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The compiled form of one resource bundle: the keys and ids of its header file (.rrh) and the
 * entries of each of its locale files (.rrc).  ResourceValidator fills it, one file at a time,
 * into the part chosen by selectRoot (the header) or selectLocale.
 */
public class ResourceCompiler
{
  private String _headerPath;
  private String _packageName;
  private String _originalLocale;
  private String _headerValue;
  // key -> ResourceHeaderItem
  private Hashtable _items = new Hashtable();
  // Locale -> (key -> ResourceEntry)
  private Hashtable _bundles = new Hashtable();
  // Locale -> (key -> ResourceEntry) of the entries with an error
  private Hashtable _errors = new Hashtable();
  // null while the header is selected
  private Locale _selected;

  public ResourceCompiler( String headerPath )
  {
    _headerPath = headerPath;
  }

  /**
   * Reads the header file, so that the keys of the bundle are known before its locale files
   * are read.  A header that cannot be read leaves the bundle without keys; the error is
   * reported when the header itself is compiled.
   */
  public void load()
  {
    // With no path or no file, nothing is read and any keys already held stay.
    if ( _headerPath == null || !new File( _headerPath ).exists() )
      return;
    // The selection is saved so that a caller part way through a locale keeps it.
    Locale was = _selected;
    selectRoot();
    try
    {
      Reader r = new FileReader( _headerPath );
      try
      {
        // validate empties the header part first, so keys from an earlier load are replaced.
        ResourceValidator.validate( this, r, _headerPath, false );
      }
      finally
      {
        r.close();
      }
    }
    catch ( Exception e )
    {
    }
    // This runs after the catch as well, so a failed read still restores the selection.
    _selected = was;
  }

  public String getHeaderPath()
  {
    return _headerPath;
  }

  /**
   * Selects the header file as the part the next file is read into.
   */
  public void selectRoot()
  {
    _selected = null;
  }

  /**
   * Selects the locale file of the given locale as the part the next file is read into.
   */
  public void selectLocale( Locale locale )
  {
    _selected = locale;
  }

  boolean isRootSelected()
  {
    return _selected == null;
  }

  /**
   * Empties the selected part before a file is read into it.
   */
  void clearSelected()
  {
    // Clearing the header drops its keys and fields but keeps every locale's entries.
    if ( _selected == null )
    {
      _items.clear();
      _packageName = null;
      _originalLocale = null;
      _headerValue = null;
    }
    else
    {
      // The map is replaced, not cleared, so a map a caller got earlier from getBundle keeps its
      // old entries.
      _bundles.put( _selected, new Hashtable() );
      _errors.remove( _selected );
    }
  }

  void setPackageName( String name )
  {
    _packageName = name;
  }

  void setOriginalLocale( String locale )
  {
    _originalLocale = locale;
  }

  void setHeaderValue( String value )
  {
    _headerValue = value;
  }

  void addItem( ResourceHeaderItem item )
  {
    _items.put( item.getKey(), item );
  }

  void addEntry( ResourceEntry entry )
  {
    getBundle( _selected ).put( entry.getKey(), entry );
    if ( entry.getError() != null )
    {
      // Error entries are also kept in their own map, so getErrors can list them without scanning
      // the bundle.
      Hashtable errs = (Hashtable) _errors.get( _selected );
      if ( errs == null )
      {
        errs = new Hashtable();
        _errors.put( _selected, errs );
      }
      errs.put( entry.getKey(), entry );
    }
  }

  boolean isIdUsed( int id )
  {
    // A linear scan over the header keys only; ids in locale files are not checked.
    for ( Enumeration e = _items.elements(); e.hasMoreElements(); )
      if ( ( (ResourceHeaderItem) e.nextElement() ).getId() == id )
        return true;
    return false;
  }

  public String getPackageName()
  {
    return _packageName;
  }

  public String getOriginalLocale()
  {
    return _originalLocale;
  }

  /**
   * The dndTemplateString of the header, in file form, or null.
   */
  public String getHeaderValue()
  {
    return _headerValue;
  }

  /**
   * The keys of the header, in the order of their ids.
   */
  public Enumeration getIds()
  {
    // Sorts a copy of the keys. Keys with equal ids come out in no set order, since Hashtable
    // order is unspecified.
    Vector keys = new Vector( _items.keySet() );
    Collections.sort( keys, new Comparator()
    {
      public int compare( Object a, Object b )
      {
        int one = getItem( (String) a ).getId();
        int two = getItem( (String) b ).getId();
        // Compares without subtracting. A subtraction could overflow, for example
        // Integer.MIN_VALUE minus 1.
        return one < two ? -1 : ( one == two ? 0 : 1 );
      }
    } );
    return keys.elements();
  }

  public ResourceHeaderItem getItem( String key )
  {
    return (ResourceHeaderItem) _items.get( key );
  }

  /**
   * The entries (key -> ResourceEntry) read for a locale; empty if none were read.
   */
  public Hashtable getBundle( Locale locale )
  {
    // Hashtable keys cannot be null, so null maps to the empty-name Locale.
    if ( locale == null )
      locale = new Locale( "" );
    Hashtable ht = (Hashtable) _bundles.get( locale );
    // The empty map is stored, so repeated calls return the same object until clearSelected
    // replaces it.
    if ( ht == null )
    {
      ht = new Hashtable();
      _bundles.put( locale, ht );
    }
    return ht;
  }

  /**
   * The entries of a locale that have an error (key -> ResourceEntry), or null.
   */
  public Hashtable getErrors( Locale locale )
  {
    // Unlike getBundle, there is no mapping to the empty-name locale: null returns null.
    if ( locale == null )
      return null;
    return (Hashtable) _errors.get( locale );
  }
}
