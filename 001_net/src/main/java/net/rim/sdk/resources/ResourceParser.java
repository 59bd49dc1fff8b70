package net.rim.sdk.resources;

import java.io.IOException;
import java.io.Reader;

import net.rim.sdk.SourceParseException;

/**
 * Reads a resource file into a ResourceCollection (ResourceValidator under the name the key-map
 * bundle uses), choosing the header or the locale by the file name.
 */
public class ResourceParser
{
  public static void parse( ResourceCollection collection, Reader reader, String path, boolean strict )
    throws SourceParseException, IOException
  {
    // the collection holds the header and every locale: the part is chosen by the file name
    String name = new java.io.File( path ).getName();
    // For "hello_fr_CA.rrc", ubar is 5 and dot is 11, giving "fr_CA". "hello.rrc" has no
    // underscore and gives "".
    int ubar = name.indexOf( '_' ), dot = name.indexOf( '.' );
    // .rrh and .rhmap files go to the header; every other name is a locale file.
    if ( name.endsWith( ".rrh" ) || name.endsWith( ".rhmap" ) )
      collection.selectRoot();
    else
      collection.selectLocale( net.rim.sdk.util.TextUtil.parseLocale(
        ubar == -1 ? "" : name.substring( ubar + 1, dot == -1 ? name.length() : dot ) ) );
    // A ResourceCollection is a ResourceCompiler, so the shared reader fills it.
    ResourceValidator.validate( collection, reader, path, strict );
  }
}
