package net.rim.sdk.resources;

/**
 * An entry of a resource locale file, under the name the resource editor uses (ResourceId holds
 * it).
 */
public class ResourceEntry extends ResourceId
{
  /**
   * Package-private: only classes of this package create entries.
   */
  ResourceEntry( String key, Object value, long version, String comment, int line )
  {
    super( key, value, version, comment, line );
  }
}
