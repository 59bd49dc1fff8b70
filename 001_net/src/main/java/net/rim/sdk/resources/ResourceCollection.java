package net.rim.sdk.resources;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * A compiled resource bundle under the names the key-map bundle uses (ResourceCompiler does
 * the work).
 */
public class ResourceCollection extends ResourceCompiler
{
  public ResourceCollection( String headerPath )
  {
    super( headerPath );
  }

  public void initialize()
  {
    // Only selects the header. Nothing is read, and existing data is kept.
    selectRoot();
  }

  public String getPackage()
  {
    return getPackageName();
  }

  public String getDndTemplate()
  {
    return getHeaderValue();
  }

  public Enumeration getKeys()
  {
    return getIds();
  }

  public int getId( String key )
  {
    // A key that is not in the header makes getItem return null, which throws NullPointerException
    // here.
    return getItem( key ).getId();
  }

  public Hashtable getResourcesForLocale( Locale locale )
  {
    // A null locale means the empty-name locale. A missing bundle is created empty.
    return getBundle( locale );
  }
}
