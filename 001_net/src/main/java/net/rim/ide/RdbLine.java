package net.rim.ide;

import java.util.Locale;
import java.util.Vector;

/**
 * This class represents one line of resource as a value object.
 *
 */
class RdbLine
   extends ResourceLine
   implements Cloneable, Comparable
{
   private IDE ide;
   private ResourceDB resourceDb;

   private String bundle;
   private Locale locale;
   private String localeString;
   private String versionString;

   private String key2;


   /**
    * Counts live instances: each constructor adds one and finalize subtracts one.
    */
   private static ObjectCounter counter = new ObjectCounter("RdbLine");

   public void finalize() throws Throwable {
      counter.add(-1);
      super.finalize();
   }

   /**
    * Creates a line with the given key and value.
    */
   public RdbLine(IDE ide, ResourceDB rdb, String key, Object value)
   {
      super(ide, rdb, key, value);
      counter.add( 1 );
      this.ide = ide;
      resourceDb = rdb;
      // Simple build of RdbLine
      init(key, value);
      // This runs after init, so the formatted line sees the key and value. Bundle and locale are
      // still unset at this point.
      updateKey();
   }


   /**
    * Creates an empty line belonging to the given resource db.
    */
   RdbLine(IDE ide, ResourceDB rdb)
   {
      super(ide, rdb);
      counter.add( 1 );
      this.ide = ide;

      resourceDb = rdb;

      updateKey();
   }

   /**
    * This constructor clones an existing ResourceLine. Always uses the provided properties.
    */
   RdbLine(IDE ide, ResourceDB rdb, ResourceLine rLine)
   {
      super(ide, rdb);
      counter.add( 1 );
      this.ide = ide;

      resourceDb = rdb;

      init(rLine.getKey(), rLine.getValue());

      setId(rLine.getId());
      setError(rLine.getError());
      setVersion(rLine.getVersion());
      setComment(rLine.getComment(true), true);

      // -----------------------------
      // Link this file
      ResourceFile rFile = rLine.getFile();
      if (rFile != null)
      {
         rFile.getDiskFile().lastModified();
         Locale locale = rFile.resolveLocale();
         String bundleName = rFile.getBundleName();
         setBundle(bundleName);
         setLocale(locale);
      }
      // This runs last so the key includes the bundle and locale just copied. setBundle and
      // setLocale do not refresh it on their own.
      updateKey();
   }

   void updateKey()
   {
      key2 = getFormattedLine();
   }

   /**
    * Return the bundle for the current line.
    */
   public String getBundle()
   {
      return bundle;
   }

   public String getBundleString()
   {
      return getBundle();
   }


   /**
    * Always ensure that the bundle name doesn't have .rrc included in it.
    */
   public void setBundle(String bundleName)
   {
      // A null bundle name leaves the current bundle unchanged.
      if (bundleName == null)
         return;

      // The suffix is stripped so "Strings.rrc" becomes "Strings".
      if (bundleName.endsWith(".rrc"))
         bundleName = bundleName.substring(0, bundleName.length() - 4);

      bundle = bundleName;
   }

   /**
    * Return string version of long version.
    */
   public String getVersionString()
   {
      if (versionString == null)
         // convert the version into hex
         versionString = Long.toString(getVersion(), 16);

      return versionString;
   }

   /**
    * Set the version int value. Also will convert this into a hex display string.
    */
   public void setVersion(long l)
   {
      super.setVersion(l);
      // The cache is cleared and immediately rebuilt so it matches the new version.
      versionString = null;
      getVersionString();
   }

   protected Object clone()
   {
      return super.clone();
   }

   public Locale getLocale()
   {
      return locale;
   }

   public String getLocaleString()
   {
      if (localeString == null)
      {
         localeString = ResourceFile.localeToName(ide, getLocale());
         // A null name and the root locale's name both show as an empty string.
         if (localeString == null || localeString.equals(ide
                  .getResourceString("ResourceEditorContentsTabRoot")))
            localeString = "";
      }
      return localeString;
   }

   public void setLocale(Locale locale)
   {
      this.locale = locale;
      this.localeString = null;
      getLocaleString();
   }

   void reset()
   {
      super.reset();
   }

   /**
    * Get the formatted line prefixed by locale and bundle. If the key is null,
    * returns null.
    */
   String getFormattedLine()
   {
      if (getKey() == null)
         return null;

      String line = super.getFormattedLine();
      if (line == null)
         line = "";

      // The format is "locale#bundle#line"; the root locale gives "#Strings#...". A null bundle is
      // appended as "null".
      StringBuffer sb = new StringBuffer();
      sb.append(getLocaleString());
      sb.append("#");
      sb.append(getBundleString());
      sb.append("#");
      sb.append(line);

      return sb.toString();
   }

   /**
    * The key and hex version are joined with no separator; key "A" with version 31 gives "A1f".
    * compareTo and equals use identity() instead, which keeps the key and version apart.
    */
   public String toString(){
     return new StringBuffer().append(getKey()).append(getVersionString()).toString();
   }

   private String identity()
   {
      return getKey() + "\0" + getVersionString();
   }

   /**
    * Equal lines have equal toString text, so that text gives the hash code.
    */
   public int hashCode()
   {
      return toString().hashCode();
   }

   /**
    * Return the position of the row in the resource db, or -1 if it is not there.
    */
   int indexInFile()
   {
      // Matching uses equals, so this finds the first line with the same key and version text.
      return resourceDb.getLines().indexOf(this);
   }

   void setResourceDb(ResourceDB file)
   {
      resourceDb = file;
      super.setResourceDb(file);
   }

   /**
    * compare this object to another item (must be RdbLine)
    */
   public int compareTo(Object o) {
      // Orders lines by key, then version, and any non-RdbLine compares as -1.
      if (o instanceof RdbLine) {
         
         if ( o == null )
            return -1;
         String thisKey = this.identity();
         String thatKey = ((RdbLine)o).identity();
         
         if ( thisKey == null )
            return -1;
         if ( thatKey == null )
            return 1;
         
         return thisKey.compareTo(thatKey);
         
      } else {
         return -1;
      }

   }

   /**
    * Compares this rdbLine to the specified object.
    */
   public boolean equals(Object o) {
      // Bundle, locale and value are ignored, so lines with the same key and version are equal
      // across files.
      if (o == null || !(o instanceof RdbLine))
        return false;

      RdbLine oLine = (RdbLine)o;
      return this.identity().equals(oLine.identity());
   }

   // ---- members the database and its window call ----

   /**
    * The description of a database entry is the text of its comment.
    */
   void setDescription(String text)
   {
      setComment(text, false);
   }

   void setText(Object value, boolean isUnicode)
   {
      applyValue(value, isUnicode);
   }

   /**
    * Recomputes the text the line is kept and written under.
    */
   void refresh()
   {
      updateKey();
   }

   String getName()
   {
      return getKey();
   }

   boolean hasSingleValue()
   {
      return isSingleValue();
   }

   String getSingleValue(boolean isUnicode)
   {
      return getStringValueOf(isUnicode);
   }

   Vector getMultipleValues(boolean isUnicode)
   {
      return getValuesOf(isUnicode);
   }
}
