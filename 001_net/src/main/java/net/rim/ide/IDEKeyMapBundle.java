package net.rim.ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Util;
import net.rim.sdk.resources.ResourceStringUtil;
import net.rim.sdk.resources.ResourceCollection;
import net.rim.sdk.resources.ResourceParser;
import net.rim.sdk.resources.ResourceId;

/**
 *  Provides an interface for editing key map strings
 *  within key map ResourceFiles and KeyCode/Status id's within the key map header.
 *
 */
class IDEKeyMapBundle {
  /**
   *  Constant used to balance out inappropriate zero values derived from literals.
   */
  private final static int zeroValue = 0;

  /**
   *  A handle to the IDE.
   */
  private IDE ide;

  /**
   *  An object needed to access information related to the default key file.
   */
  private KeyMapUtil keyMapUtil;
  /**
   *  Contains all of the information parsed by the
   *  ResourceParser - a class of pairs.
   */
  ResourceCollection _collection;

  /**
   *  Table containing all of the key maps contained
   *  in the bundle. The table maps locale strings to
   *  the actual KeyMapResourceFile.
   */
  private Hashtable keyMaps = new Hashtable();

  /**
   *  Vector containing the path for each of the key maps.
   */
  private Vector keyMapPaths = new Vector();

  /**
   *  Name of the java package used in the BlackBerry project.
   */
  private String packageName;

  /**
   *  Contains the drag and drop template string in unicode format.
   */
  private String dndTemplate;

  /**
   *  Name of the default header file. (This is combined with prefix to give default.)
   */
  private String headerFileName;

  /**
   *  The prefix of each of the rcmap key files.
   */
  private String baseName;

  /**
   *  Name of the directory where all the rcmap files are kept.
   */
  private String directory;

  /**
   *  The key map header file.
   */
  private KeyMapHeaderFile header;

  /**
   *  Table containing all the key code id mapped with the string
   *  representation of their key code.
   */
  private Hashtable keyCodeIds = new Hashtable();

  /**
   *  Table containing all the status id mapped with the string
   *  representation of their status.
   */
  private Hashtable statusIds = new Hashtable();

  /**
   *  Indicates if the keymap is dirty or not.
   */
  private boolean dirty;

  /**
   *  Key of the package property.
   */
  public static final String PACKAGE = "package";
  /**
   *  Key of the drag and drop template string property.
   */
  public static final String DND_TEMPLATE_STRING = "dndTemplateString";

  /**
   *  Value displayed to the user for a key in the table
   *  which corresponds to no key.
   */
  public static final String META_DATA_KEY_LABEL = "VK_NULL";

  /**
   *  Overridden finalize() method keeps track of the garbage collection
   *  using the ObjectCounter class.
   * @throws Throwable
   */
  public void finalize() throws Throwable {
    // Removes the instance from ObjectCounter before the superclass finalizer runs.
    ObjectCounter.remove(this);
    super.finalize();
  }

  /**
   *  Constructor for IDEKeyMapBundle.
   *
   * @param ide  a reference to the ide to access ErrorDialog
   * @param fileName  path of a key map or header file of the bundle
   */
  IDEKeyMapBundle(IDE ide, String fileName) throws IDEError {

    // Paired with ObjectCounter.remove in finalize to track live instances.
    ObjectCounter.add(this);
    // Sets the ide since it will be needed again.
    this.ide = ide;

    // Instantiates the keyMapUtil and takes care of setting up defaults.
    keyMapUtil = KeyMapUtil.getKeyMapUtil(this.ide);

    // A File pointing at the location of the defaultHeaderFile.
    File f = new File(fileName);

    // Stores the directory of the rcmap files.
    directory = f.getParent();

    // Stores the base name of the key maps.
    headerFileName = getHeaderName(f.getName());
    // The base name is the header name without its extension, so "keys.rhmap" gives "keys".
    baseName = headerFileName.substring(0, headerFileName.lastIndexOf("."));

    // The order matters. Paths are found, the files are parsed into the collection, the collection
    // is copied into the header and maps, and the maps are linked.
    setUpBundle();
  }

  /**
   *  This method groups together all the bundle set up into one acessible function
   *  so that the KeyMapBundle can be reset.
   * @throws IDEError
   */
  void setUpBundle() throws IDEError {
    // Create a file handler to the already existing header.
    File rhmap = new File(directory, headerFileName);
    //If the header file does not exist, leave the method
    if (rhmap == null) {
      return;
    }

    // Instantiate a KeyMapHeaderFile object using the corresponding file.
    KeyMapHeaderFile headerFile = new KeyMapHeaderFile(ide, new Vector(), rhmap, this);
    // The header must be set before compileKeyMaps, which reads its path through getHeaderPath.
    header = headerFile;

    // Need the key maps for the alphabet. Search through the directory and
    // find all rcmap files that match the header.
    findKeyMaps();

    // Get all the information from the key maps. At the same time find and keep the header source lines.
    compileKeyMaps();

    // Parse the data stored in the collection for KeyMapGroup related data.
    retrieveDataFromCollection();

    // Hooks up the key map hierarchy.
    buildKeyMapHierarchy();
  }

  /**
   *  Finds all the key maps in the current directory that are related to the
   *  bundle's header file.
   */
  void findKeyMaps() {
    // Create a new File based on the directory path.
    File folder = new File(directory);

    // If the directory doesn't exist, leave the method.
    if (folder == null) {
      return;
    }

    // Get the list of files in the target directory that match the predefined criteria.
    // The list is an integral part of a new anonymous inner class implementation.
    File[] files = folder.listFiles(new FilenameFilter() {
      // A file is accepted only if "_" or "." follows the base name. With base "keys",
      // "keys.rcmap" and "keys_fr.rcmap" match, but "keysx_fr.rcmap" belongs to another bundle and
      // does not.
      public boolean accept(File dir, String name) {
        // If it doesn't even have the proper extension: false.
        if (!name.endsWith(".rcmap")) {
          return false;
        }
        // If the file doesn't start with the base key map name then it doesn't
        // belong to this bundle.
        else if (!name.startsWith(baseName + "_") && !name.startsWith(baseName + ".")) {
          return false;
        }
        // The key map checks out.
        else {
          return true;
        }
      }
    }
    );

    // Leave if it's null.
    if (files == null) {
      return;
    }

    // Files were found! Parse through each one.
    for (int i = 0; i < files.length; i++) {
      // Add the path of the file to our list of key map ResourceFiles.
      keyMapPaths.addElement(files[i].getPath());
    }
  }

  /**
   *  Uses the found file paths to compile the key maps and header bundle and
   *  to populate the collection with the data.
   *
   * @throws IDEError
   */
  void compileKeyMaps() throws IDEError {
    // Add the header file to the resource collection.
    _collection = new ResourceCollection(getHeaderPath());
    // The header is parsed into the collection before any key map, and the key maps follow in
    // directory listing order.
    _collection.initialize();

    // Creates a file handler for the header file.
    File f = new File(directory, headerFileName);

    // Vector to contain the source lines read.
    Vector headerLines = new Vector();

    // Parsing method for the header file.
    try {
      header.readSourceLines(new FileInputStream(f), headerLines);
      ResourceParser.parse(_collection, new IDEResourceReader(headerLines), f.getPath(), true);
    }
    catch (Throwable ex) {
      // Any Throwable, including Errors, is reported as an IDEError prefixed with the header file
      // name.
      throw new IDEError(f.getName() + " : " + ex);
    }

    // Parse all the key maps into the collection.
    for (int i = 0; i < keyMapPaths.size(); i++) {
      compileKeyMap((String) keyMapPaths.elementAt(i));
    }
  }

  /**
   *  Method which handles compiling the rcmap files one at a time. Used upon
   *  instantiation of an IDEKeyMapBundle and when a
   *  new rcmap is added to a bundle.
   */
  void compileKeyMap(String path) throws IDEError {
    // Find the file and parse it.
    File f = new File(path);
    // Create a file handler for the key map file.
    KeyMapResourceFile kmFile = new KeyMapResourceFile(ide, new Vector(), f, this);

    // Add the key map to the hashtable of key maps.
    keyMaps.put(kmFile.getStrLocale(), kmFile);

    // Used to hold the key map lines.
    Vector lines = new Vector();

    // Read in the opened file for processing.  Take special care to throw in the
    // error message string upon failure.
    try {
      // The map is already registered in keyMaps by locale before parsing, so it stays registered
      // if parsing fails. A second file with the same locale string replaces the first in keyMaps,
      // but both paths stay in keyMapPaths.
      kmFile.readSourceLines(new FileInputStream(f), lines);
      ResourceParser.parse(_collection, new IDEResourceReader(lines), f.getPath(), true);
    }
    catch (Exception e) {
      // Unlike the header, only Exceptions are wrapped here. Errors propagate unchanged.
      throw new IDEError(f.getName() + " : " + e);
    }
  }

  /**
   *  Helper method used by the constructor to set up resource collection information,
   *  including package name and drag and drop template.
   */
  void retrieveDataFromCollection() throws IDEError {
    // Package name.
    packageName = _collection.getPackage();

    // Drag and drop template.
    setDNDTemplateString(_collection.getDndTemplate(), false);

    // The first step in this populating process will be retrieving the set of keys used.
    // Enumerate over all of the keys in the file. This which will populate keyCodes and statuses.
    Enumeration keys = _collection.getKeys();
    // Every key is registered in the header before any key map is filled. A key code or status
    // conflict throws IDEError and stops loading.
    while (keys.hasMoreElements()) {
      // The next key.
      String key = (String) keys.nextElement();
      // The id that corresponds to that key.
      int value = _collection.getId(key);
      // Updates our KeyCode and Status information based on its values.
      addKeyToHeader(key, value);
    }

    // The second step in this process will be updating each of the key maps with the
    // information in the collection. Most of the work will be in parsing the individual cells.
    Vector locales = getAllLocales();

    // Now we need to add individual cells to each of the key maps.
    int size = keyMaps.size();
    for (int i = 0; i < size; i++) {
      // locales is sorted and has exactly keyMaps.size() entries, so every map is filled once.
      setKeyMapFromCollection((String) locales.elementAt(i));
    }
  }

  /**
   *  Updates the header with the appropriate ids found in the key string key
   *  based on what the KeyCode and Status values are.
   * This method will take into account the case where both the key's key code and status
   *  are different than any others previously found.
   * Additionally addKeyToHeader() need take into account when key's key code has the same value
   *  as that of another different key code indicating a contradiction that this method must
   *  gracefully handle.
   * @throws IDEError
   */
  void addKeyToHeader(String key, int value) throws IDEError {
    // Record the key and separate it into its components.
    header.addKey(key);
    // header.addKey runs before the conflict checks, so the key is recorded even when one of the
    // checks below throws.
    String keyCode = KeyMapUtil.extractKeyCodeFromKey(key);
    String status = KeyMapUtil.extractStatusFromKey(key);
    // The Key Code id, an integer corresponding to a valid keyCode string.
    int keyCodeID = KeyMapUtil.getKeyCodeIDFromFullID(value);
    // The Status id, an integer corresponding to a valid status string.
    int statusID = KeyMapUtil.getStatusIDFromFullID(value);

    // Check for some possible conflicting information that the user might have typed in.
    addKeyCodeToHeader(keyCode, keyCodeID, false);
    // The key code is checked first. A key code conflict throws before the status is recorded.
    addStatusToHeader(status, statusID, false);
  }

  /**
   *  Given the key code keyCode and id keyCodeID this method will handle
   *  adding the keyCode to the header, in the case where either of the two
   *  are already present.
   * If the key code contains a different id than parameter id keyCodeID then
   *  an exception should be thrown because there is a contradiction.
   * If the key code is not already present, then its possible that there is
   *  another key code using id keyCodeID.
   * If that's the case then an exception will be thrown.
   * If the key code is not already present and its id is unique, we can add parameter keyCode
   *  with parameter id keyCodeID.
   * @param keyCode
   * @param keyCodeID
   * @param ignoreExceptions
   * @throws IDEError
   */
  void addKeyCodeToHeader(String keyCode, int keyCodeID, boolean ignoreExceptions) throws IDEError {

    // If the keyCode is already in the header.
    if (keyCodeIds.containsKey(keyCode)) {
      // If the id we're trying to map it to is not the id that it is already mapped to.
      if (!keyCodeIds.get(keyCode).equals(new Integer(keyCodeID))) {
        // Throw an error, If exceptions are NOT to be ignored.
        if (ignoreExceptions) {
          // When conflicts are ignored, the existing id stays in place and the new id is discarded
          // without notice.
          return;
        }
        String msg = "This file contains the key code %1 mapped to %2 and %3.";
        msg = Util.subst(msg, keyCode, "0x" + Integer.toHexString(((Integer) keyCodeIds.get(keyCode)).intValue()), "0x" + Integer.toHexString(keyCodeID));
        throw new IDEError(msg);
      }
    }

    // If the keyCode is not already in the header, but its id is already in the header.
    if (!keyCodeIds.containsKey(keyCode) && keyCodeIds.contains(new Integer(keyCodeID))) {
      // Throw an error, If exceptions are NOT to be ignored.
      if (ignoreExceptions) {
        // Hashtable.contains tests values, not keys. The condition above therefore catches a
        // second key code claiming an id already in use. When ignoring conflicts, the new key code
        // is simply not recorded.
        return;
      }
      String msg = "This file contains the id %1 twice for two key codes.";
      msg = Util.subst(msg, "0x" + Integer.toHexString(keyCodeID));
      throw new IDEError(msg);
    }

    // At this point, the KeyCode is not used and the keyId is not in use.
    keyCodeIds.put(keyCode, new Integer(keyCodeID));
  }

  /**
   *  Given the key code keyCode, assumes that it's a default key code, retrieves its default id and
   *  adds it to the header with that id.
   * This is equivalent to adding a row in the resource editor of a key map.
   * @param keyCode
   */
  void addKeyCodeToHeader(String keyCode) {
    // If the keyCode is already in the header.
    if (keyCodeIds.containsKey(keyCode)) {
      // The default id is used as is and is not checked against ids already in the table.
      return;
    }

    // If the keyCode is an entry in the defaults.
    else if (keyMapUtil.getKeyCodeId(keyCode) != null) {
      // Record the entry along with its default id.
      keyCodeIds.put(keyCode, keyMapUtil.getKeyCodeId(keyCode));
    }

    // If the keyCode isn't in the defaults.
    else {
      // Without a default id, the header is left unchanged.
      ide.infoDialog("KeyCode ID not found.");
    }
  }

  /**
   *  Given the status status and id statusID, this method will handle
   *  adding the status to the header.
   * If the status string is already in the header, but is mapped to another id,
   *  an exception is thrown.
   * If the status is not already in the header but statusID is already used by
   *  another status, an exception is thrown as well.
   * @throws IDEError
   */
  void addStatusToHeader(String status, int statusID, boolean ignoreExceptions) throws IDEError {

    // If the status is already in the header.
    if (statusIds.containsKey(status)) {
      // If the id we're trying to map it to is not the id that it is already mapped to.
      if (!statusIds.get(status).equals(new Integer(statusID))) {
        // Throw an error, If exceptions are NOT to be ignored.
        if (ignoreExceptions) {
          return;
        }
        String msg = Util.subst("This file contains the status %1 mapped to %2 and %3.", status, "0x" + Integer.toHexString(((Integer) statusIds.get(status)).intValue()), "0x" + Integer.toHexString(statusID));
        throw new IDEError(msg);
      }
    }

    // If the status is not already in the header, but its id is already in the header.
    if (!statusIds.containsKey(status) && statusIds.contains(new Integer(statusID))) {
      // Throw an error, If exceptions are NOT to be ignored.
      if (ignoreExceptions) {
        return;
      }
      String msg = Util.subst("This file contains the id %1 twice for two statuses.", "0x" + Integer.toHexString(statusID));
      throw new IDEError(msg);
    }

    // At this point, the Status is not used and the Id is not in use.
    statusIds.put(status, new Integer(statusID));
  }

  /**
   *  Given the status string status, assumes that it's a default status, grabs its default id and
   *  adds it to the header with that id.
   * This is equivalent to adding a column in the resource editor of a key map.
   * @param status
   */
  void addStatusToHeader(String status) {
    // If the status is already in the header.
    if (statusIds.containsKey(status)) {
      return;
    }

    // If the status is an entry in the defaults.
    else if (keyMapUtil.getStatusId(status) != null) {
      // Puts the status in the header with the default id.
      statusIds.put(status, keyMapUtil.getStatusId(status));
    }

    // If the status isn't in the defaults.
    else {
      ide.infoDialog("Status ID not found.");
    }
  }

  /**
   *  Given a locale from the keyMaps hashtable, imports all of the keys and
   *  values from the collection into the key map.
   *
   * @param localeStr  a locale string
   */
  void setKeyMapFromCollection(String localeStr) {
    // The key map ResourceFile that owns the key's value.
    KeyMapResourceFile kmrFile = (KeyMapResourceFile) getKeyMap(localeStr);

    // A java locale corresponding to this key map.
    Locale locale = kmrFile.getLocale();

    // Table containing all the keys that need to be updated in the current key map.
    Hashtable ht = _collection.getResourcesForLocale(locale);

    // Each cell is first created with an empty value and then fetched, so the value and comment
    // from the collection land on that cell.
    Enumeration keys = ht.keys();
    // Iterates throw all the keys that need setups for the current key maps.
    while (keys.hasMoreElements()) {
      // The ResourceId originally used as key for this key in the collection.
      ResourceId rid = (ResourceId) ht.get(keys.nextElement());
      // Adds the key to the keymap with an empty value.
      kmrFile.setCell(rid.getKey(), "");
      // Finds the cell in the keyMap that was just created.
      KeyCell kCell = kmrFile.getCell(rid.getKey());
      // Updates the keyCell's value with the value in the rid.
      kCell.setValue((String) rid.getValue(), false);
      // Update the keyCell's comment with the comment in the rid.
      kCell.setComment(rid.getComment(), false);

    }
  }

  /**
   *  For a given key map file name (fileName) this method will determine
   *  the key map header name and return it.
   * @param fileName
   * @return Returns the file name of the header for parameter fileName.
   */
  static String getHeaderName(String fileName) {
    // The fileName must be of the following
    // form: {prefix}_**#**.rcmap
    // or: {prefix}_[,].rcmap

    // If there's no underscore in the name, there's no number.
    int ubarloc = fileName.indexOf("_");
    // The header name is everything before the first underscore, or before the last dot if there
    // is no underscore, plus ".rhmap". For example, "keys_fr.rcmap" and "keys.rcmap" both give
    // "keys.rhmap", and "my_keys_fr.rcmap" gives "my.rhmap". A name with neither an underscore nor
    // a dot makes substring throw StringIndexOutOfBoundsException.
    String headerName = null;
    // Strip the extension.
    if (ubarloc == -1) {
      headerName = fileName.substring(0, fileName.lastIndexOf("."));
    }
    else {
      // Since there is an underscore in the name, remove the number so we can
      // strip off extraneous info including the file extension.
      headerName = (fileName.substring(0, ubarloc));
    }
    return headerName + ".rhmap";
  }

  /**
   *  Returns the header file.
   *
   * @return  handle to this IDEKeyMapBundle's header file
   */
  KeyMapHeaderFile getHeader() {
    return header;
  }

  /**
   *  Returns the path of this IDEKeyMapBundle's header file.
   *
   * @return  the absolute file path in the form of a String.
   */
  String getHeaderPath() {
    return header.getFilePath();
  }

  /**
   *  Determines whether the given locale is in this IDEKeyMapBundle's
   *  list of locales.
   *
   * @param l  a Java locale
   * @return   true if the given locale is already in the list of this
   *           IDEKeyMapBundle's locales, false otherwise
   */
  boolean containsKeyMap(Locale l) {
    return getKeyMap(l) != null;
  }

  /**
   *  Returns the key map for the given locale.
   *
   * @param l  java locale
   * @return   the key map ResourceFile for all strings with the given locale
   */
  KeyMapResourceFile getKeyMap(Locale l) {
    return getKeyMap(l.toString());
  }

  /**
   *  Returns the key map for the given standard string locale.
   *
   * @param locale  locale string
   * @return        KeyMapResourceFile for the specified locale
   */
  KeyMapResourceFile getKeyMap(String locale) {
    // Maps are keyed by Locale.toString(), so Locale("fr", "CA") is looked up as "fr_CA".
    return (KeyMapResourceFile) keyMaps.get(locale);
  }

  /**
   *  Retrieves all the locales in this IDEKeyMapBundle.
   *
   * @return  sorted vector of the locale strings in this IDEKeyMapBundle
   */
  Vector getAllLocales() {
    // Get an enumeration of all the locales.
    Enumeration locales = keyMaps.keys();

    // Vector of locale strings to be returned.
    Vector v = new Vector(keyMaps.size());

    // Parse through all the keys and record the locales.
    while (locales.hasMoreElements()) {
      v.add((String) locales.nextElement());
    }

    // Sort for easy access and return.
    Util.stringSort(v);
    return v;
  }

  /**
   *  Retrieves all of the key maps contained in this IDEKeyMapBundle.
   *
   * @return         vector of KeyMapResourceFiles
   */
  Vector getAllKeyMaps() {
    Vector locales = getAllLocales();
    Vector v = new Vector(locales.size());
    for (int i = 0; i < locales.size(); i++) {
      v.add(keyMaps.get(locales.elementAt(i)));
    }
    return v;
  }

  /**
   *  Returns all of the key map file paths.
   *
   * @return         A vector of Strings representing the key map file paths.
   */
  Vector getKeyMapPaths() {
    // The bundle's own vector is returned, so changes made through it affect the bundle.
    return keyMapPaths;
  }

  /**
   *  Adds the key map to the bundle, assuming all the proper default entries have
   *  already been handled.
   * Assumes that the default file has already been updated.
   * @param rcmapPath
   * @throws IDEError
   */
  void addKeyMap(String rcmapPath) throws IDEError {
    // If we already have the keymap, don't add it again.
    if (keyMapPaths.contains(rcmapPath)) {
      // Duplicates are detected by the exact path string only.
      return;
    }
    // Creates a file handler for the rcmap file.
    File rcmap = new File(rcmapPath);
    // If the file can't be found, get outta here.
    if (rcmap == null) {
      return;
    }
    // If the file doesn't exist then leave.
    if (!rcmap.exists()) {
      return;
    }
    // Adding file to the collection of key maps.
    keyMapPaths.addElement(rcmapPath);
    KeyMapResourceFile.getLocale(rcmap);
    compileKeyMap(rcmapPath);
    // Only the new map's locale is filled from the collection. Other maps are not reloaded.
    setKeyMapFromCollection(KeyMapResourceFile.getLocale(rcmap).toString());
  }

  /**
   *  Returns this IDEKeyMapBundle's package name.
   *
   * @return   a string that represents this IDEKeyMapBundle's package name
   */
  String getPackage() {
    return packageName;
  }

  /**
   *  Sets the packageName of the key maps.
   *
   * @param aPackage
   */
  void setPackage(String aPackage) {
    packageName = aPackage;
  }

  /**
   *  Returns the unicode string drag and drop template.
   *
   * @return   unicode string for the drag and drop template
   */
  String getDNDTemplateString() {
    return getDNDTemplateString(true);
  }

  /**
   *  Returns the requested (unicode/escaped) template string of the key maps.
   *
   * @param isUnicode a boolean stating if the template should be in unicode string or in escaped string
   * @return          the string for the drag and drop template.
   */
  String getDNDTemplateString(boolean isUnicode) {
    if (!isUnicode) {
      // The stored template is always unicode. The escaped form is produced on each call.
      return KeyMapUtil.unicodeToEscaped(dndTemplate);
    }
    else {
      return dndTemplate;
    }
  }

  /**
   *  Sets the dndTemplate.
   *
   * @param template
   */
  void setDNDTemplateString(String template, boolean isUnicode) {
    // Reduce the string to proper form.
    if (template != null) {
      // Trimming happens before unescaping, so escaped whitespace at the ends is kept.
      template = template.trim();
    }

    // In this case the input string is in escaped string format.
    if (!isUnicode) {
      template = ResourceStringUtil.escapedToUnicode(template);
    }

    dndTemplate = template;
  }

  /**
   *  Returns the KeyLine from the key map file corresponding to the given local
   *  for the keyCode component of the key.
   *
   * @param locale
   * @param keyCode
   * @return the KeyLine or null, if none exists
   */
  KeyLine getKeyLine(String locale, String keyCode) {
    // An unknown locale makes getKeyMap return null, which throws NullPointerException here.
    return getKeyMap(locale).getKeyLine(keyCode);
  }

  /**
   *  Returns a KeyCell for the given locale, keycode and status.
   *
   * @param locale
   * @param keyCode
   * @return the KeyCell or null, if no KeyLine exists
   */
  KeyCell getKeyLine(String locale, String keyCode, String status) {
    KeyLine kl = getKeyLine(locale, keyCode);
    if (kl == null) {
      return null;
    }
    return kl.getCell(status);
  }

  /**
   *  A little helper method.
   *
   * @param kmFile  a key map file
   * @return boolean whether the rc file is writable
   */
  private static boolean isWritableFile(KeyMapFile kmFile) {
    // A key map file counts as writable only if it is a real file and can be written.
    if (kmFile != null && kmFile.getIsRealFile() && kmFile.canWrite()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Contract for bundle-wide edits. applyToHeader runs once, and applyToKeyMap runs for every key
   * map in sorted locale order. affectsKeyMap decides whether that map must be checked out and
   * marked changed.
   */
  private abstract class KeyMapChange {
    abstract void applyToHeader();
    abstract void applyToKeyMap(KeyMapResourceFile keyMap);
    abstract boolean affectsKeyMap(KeyMapResourceFile km);
  }

  /**
   * The header is checked out first. If it cannot be written, neither the header nor any key map
   * is touched, so a change is never half applied to the maps alone.
   */
  private void applyChange(KeyMapChange kmc) {
    // Check out the header file now, if it isn't writable, then leave.
    header.autoCheckout();
    if (!isWritableFile(header)) {
      return;
    }

    // Apply the change to the header.
    kmc.applyToHeader();
    // Update the header.
    header.setChanged(true);

    // Vector of key map ResourceFiles.
    Vector keyMapList = getAllKeyMaps();

    // Apply the change to each of the key maps.
    int size = keyMapList.size();
    for (int i = 0; i < size; i++) {
      KeyMapResourceFile kmrf = (KeyMapResourceFile) keyMapList.elementAt(i);
      applyChangeToKeyMap(kmrf, kmc);
    }
  }

  /**
   * A change that affects a map needs the map checked out and writable, and the map is then marked
   * changed. A change that does not affect it is still applied in memory, without checkout and
   * without marking the map changed.
   */
  private void applyChangeToKeyMap(KeyMapResourceFile kmrf, KeyMapChange kmc) {
    if (kmc.affectsKeyMap(kmrf)) {
      kmrf.autoCheckout();
      if (!isWritableFile(kmrf)) {
        return;
      }
      kmc.applyToKeyMap(kmrf);
      kmrf.setChanged(true);
    }
    else {
      kmc.applyToKeyMap(kmrf);
    }
  }

  /**
   *  Adds the key code to the header and to all of the key map files.
   *
   * @param keyCode
   */
  void addRowInAll(final String keyCode) {
    // No map is marked changed for a new row. Only the header is marked, and the empty lines are
    // added to the maps in memory.
    applyChange(new KeyMapChange() {

        void applyToHeader() {
          addKeyCodeToHeader(keyCode);
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {
          keyMap.addKeyLine(keyCode);
        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          return false;
        }
      });
  }

  /**
   *  Adds the key code and the corresponding keycode id (id) to the header and to
   *  all of the key map files.
   * @param keyCode
   * @param id
   * @param addToDefault
   */
  void addRowInAll(final String keyCode, final int id, final boolean addToDefault) {
    applyChange(new KeyMapChange() {

        void applyToHeader() {
          try {
            // Conflicts are swallowed, so an id already in use leaves the header without this key
            // code.
            addKeyCodeToHeader(keyCode, id, true);
          }
          catch (Throwable e) {
          }

          if (addToDefault) {
            // The defaults are updated even when the header add was skipped because of a conflict.
            keyMapUtil.addKeyCodeId(keyCode, id);
          }
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {
          keyMap.addKeyLine(keyCode);
        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          return false;
        }
      });
  }

  /**
   *  Removes the key code from the header and all of the key map files.
   *
   * @param keyCode
   */
  void deleteRowFromAll(final String keyCode) {
    applyChange(new KeyMapChange() {
        void applyToHeader() {
          // Both the header source and the id table drop the key code, so they stay in step.
          header.removeKeyCode(keyCode);
          keyCodeIds.remove(keyCode);
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {
          keyMap.removeKeyLine(keyCode);
        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          // A map counts as affected only if the row holds a non-empty value. Empty rows are
          // removed in memory without checkout.
          KeyLine kl = km.getKeyLine(keyCode);
          Vector keyCells = kl.getCells();
          int size = keyCells.size();
          for (int i = 0; i < size; i++) {
            KeyCell kCell = (KeyCell) keyCells.elementAt(i);
            if ((kCell != null) && (kCell.getValue() != null) && (!kCell.getValue().equals(""))) {
              return true;
            }
          }
          return false;
        }
      });
  }

  /**
   *  Removes the status from the header and all of the key map files.
   *
   * @param status
   */
  void deleteColumnFromAll(final String status) {
    applyChange(new KeyMapChange() {

        void applyToHeader() {
          header.removeStatus(status);
          statusIds.remove(status);
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {
          keyMap.removeStatus(status);
        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          // A map is affected if any header key code combined with this status has a value in it.
          Enumeration enu = keyCodeIds.keys();
          while (enu.hasMoreElements()) {
            String keyCode = (String) enu.nextElement();
            String key = KeyMapUtil.makeKey(status, keyCode);
            if (km.containsValueForKey(key)) {
              return true;
            }
          }
          return false;
        }
      });
  }

  /**
   *  Removes the KeyCell from the header and from all of the key maps.
   *
   * @param key
   */
  void deleteCellFromAll(final String key) {
    applyChange(new KeyMapChange() {

        void applyToHeader() {
          header.removeKey(key);
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {
          keyMap.removeKeyCell(key);
        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          if (km.containsValueForKey(key)) {
            return true;
          }
          return false;
        }

      });
  }

  /**
   *  Renames the key code from oldKeyCode to newKeyCode in all of
   *  the key map files.
   *
   * @param oldKeyCode
   * @param newKeyCode
   */
  void renameRowInAll(final String oldKeyCode, final String newKeyCode) {
    applyChange(new KeyMapChange() {

        void applyToHeader() {
          // The old key code is dropped before the default id of the new one is looked up. If the
          // new key code has no default id, only a dialog is shown and the row has no key code
          // entry in the table.
          header.removeKeyCode(oldKeyCode);
          keyCodeIds.remove(oldKeyCode);
          addKeyCodeToHeader(newKeyCode);
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {
          keyMap.changeKeyLine(oldKeyCode, newKeyCode);
        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          KeyLine kl = km.getKeyLine(oldKeyCode);
          Vector keyCells = kl.getCells();
          int size = keyCells.size();
          for (int i = 0; i < size; i++) {
            KeyCell kCell = (KeyCell) keyCells.elementAt(i);
            if ((kCell != null) && (kCell.getValue() != null) && (!kCell.getValue().equals(""))) {
              return true;
            }
          }
          return false;
        }
      }
      );
  }

  /**
   *  Renames the key code from oldKeyCode to newKeyCode in all of
   *  the key map files with the newID.
   * @param oldKeyCode
   * @param newKeyCode
   * @param newID
   * @param addToDefault
   */
  void renameRowInAll(final String oldKeyCode, final String newKeyCode, final int newID, final boolean addToDefault) {
    applyChange(new KeyMapChange() {

        void applyToHeader() {
          header.removeKeyCode(oldKeyCode);
          keyCodeIds.remove(oldKeyCode);
          try {
            // The old key code is removed first so its id is free again. Giving the new key code
            // the same id then does not count as a duplicate. A conflict with another key code is
            // swallowed, and the new key code is then left out of the table.
            addKeyCodeToHeader(newKeyCode, newID, true);
          }
          catch (Throwable e) {
          }
          if (addToDefault) {
            keyMapUtil.addKeyCodeId(newKeyCode, newID);
          }
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {
          keyMap.changeKeyLine(oldKeyCode, newKeyCode);
        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          KeyLine kl = km.getKeyLine(oldKeyCode);
          Vector keyCells = kl.getCells();
          int size = keyCells.size();
          for (int i = 0; i < size; i++) {
            KeyCell kCell = (KeyCell) keyCells.elementAt(i);
            if ((kCell != null) && (kCell.getValue() != null) && (!kCell.getValue().equals(""))) {
              return true;
            }
          }
          return false;
        }
      }
      );
  }

  /**
   *  Sets the value of key (which is already in the file) to value.
   *
   * @param key
   * @param value
   */
  void setCell(final String key, final String value, KeyMapResourceFile kmrf) {
    // Only kmrf is changed. Because affectsKeyMap is always true, that map must be checked out and
    // writable before the value is set.
    KeyMapChange kmc = new KeyMapChange() {

        // This doesn't change anything in the header.
        void applyToHeader() {
        }

        // Changes the value of the key.
        // Important note: this is not entirely true. Remeber the case where the value
        // is being set to empty string. This is going to result in no value being present
        // so this would result in the line being removed and remarking of key comments
        // so this change DOES change the position of the keys and comments.
        void applyToKeyMap(KeyMapResourceFile keyMap) {

          // Changes the value of the keyCell in the keyMap for this particular key.
          keyMap.setCell(key, value);

          // Add the key to the header if the header does not contain it
          // or no key map uses it.
          if (!header.containsKey(key) || !usesKey(key)) {
            // usesKey is evaluated after the new value has been set, so it already reflects this
            // edit.
            header.addKey(key);
            header.setChanged(true);
          }
        }

        // The given key map is always affected.
        boolean affectsKeyMap(KeyMapResourceFile km) {
          return true;
        }

      };
    // Only the given key map is changed; the header changes only if necessary.
    applyChangeToKeyMap(kmrf, kmc);
  }

  /**
   *  Adds the status to the header.
   *
   * @param status
   */
  void addColumnInAll(final String status) {
    applyChange(new KeyMapChange() {
        // Adds the status to the header with its default id.
        void applyToHeader() {
          // Columns live only in the header, so the key maps are not changed.
          addStatusToHeader(status);
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {

        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          return false;
        }
      });

  }

  void addColumnInAll(final String status, final int id, final boolean addToDefault) {
    applyChange(new KeyMapChange() {
        // Adds the status to the header and, if requested, to the defaults.
        void applyToHeader() {
          try {
            // As with rows, a conflicting status or id is silently skipped, while the defaults may
            // still be updated.
            addStatusToHeader(status, id, true);
          }
          catch (Throwable e) {
          }

          if (addToDefault) {
            keyMapUtil.addStatusId(status, id);
          }
        }

        void applyToKeyMap(KeyMapResourceFile keyMap) {

        }

        boolean affectsKeyMap(KeyMapResourceFile km) {
          return false;
        }
      });

  }

  /**
   *  Checks if any of the key map files contain the key string, fullKey.
   *
   * @param fullKey
   * @return  true or false, depending on whether the key map files contain the key for the key map file
   */
  boolean usesKey(String fullKey) {

    Vector keyMapFiles = getAllKeyMaps();
    int size = keyMapFiles.size();
    for (int i = 0; i < size; i++) {

      KeyMapResourceFile kmrFile = (KeyMapResourceFile) keyMapFiles.elementAt(i);
      if (kmrFile.containsValueForKey(fullKey)) {
        return true;
      }
    }

    return false;
  }

  /**
   *  After the user confirms, adds key codes and statuses that are missing in
   *  the defaults to the defaults and updates the header ids to match the defaults.
   */
  void syncWithDefaults() {
    // No changes will be made to the defaults if the user presses no.
    if (!ide.confirm("QuestionKeyMapSync")) {
      // Declining leaves both the defaults and the header ids unchanged.
      return;
    }
    // Boolean reflecting whether or not any changes were made to the header.
    boolean changeMadeHeader = false;

    Enumeration keyCodes = keyCodeIds.keys();
    while (keyCodes.hasMoreElements()) {
      String keyCode = (String) keyCodes.nextElement();
      // The id of the key code in this file.
      Integer fileID = (Integer) keyCodeIds.get(keyCode);
      // The id of the same key code in the default file.
      Integer defaultID = keyMapUtil.getKeyCodeId(keyCode);
      // The ids were equal.
      if (fileID.equals(defaultID)) {
        continue;
      }
      // The key code didn't have an entry in the defaults.
      if (defaultID == null) {
        // The id wasn't already used.
        if (!keyMapUtil.containsKeyCodeId(fileID)) {
          // Adds the keyCode with its corresponding ID to the defaults.
          keyMapUtil.addKeyCodeId(keyCode, fileID);
        }
        // The id was already used.
        else {
          ide.infoDialog(Util.subst("Conflict for key code %1 and id %2, id already used in default.", keyCode, "0x" + Integer.toHexString(fileID.intValue())));
        }
      }
      // The IDs for the same key code did not match.
      else {
        // The id wasn't already present in the file.
        if (!containsKeyCodeID(defaultID.intValue(), false)) {
          //Updates the keyCode in the header to that of the default id.
          keyCodeIds.put(keyCode, defaultID);
          // Replacing the value of an existing key adds no entry, so the enumeration keeps walking
          // the same key codes.
          changeMadeHeader = true;
        }
        // The id was already present in the file.
        else {
          ide.infoDialog(Util.subst("Conflict for key code %1 and id %2, id already used in file.", keyCode, "0x" + Integer.toHexString(defaultID.intValue())));
        }
      }
    }

    Enumeration statuses = statusIds.keys();
    // Repeat the above process with the statuses.
    while (statuses.hasMoreElements()) {
      String status = (String) statuses.nextElement();
      // The id of the status in this file.
      Integer fileID = (Integer) statusIds.get(status);
      // The id of the same status in the default file.
      Integer defaultID = keyMapUtil.getStatusId(status);
      // The ids were equal.
      if (fileID.equals(defaultID)) {
        continue;
      }
      // The status didn't have an entry in the defaults.
      if (defaultID == null) {
        // The id wasn't already used.
        if (!keyMapUtil.containsStatusId(fileID)) {
          // Adds the status with its corresponding ID to the defaults.
          keyMapUtil.addStatusId(status, fileID);
        }
        // The id was already used.
        else {
          ide.infoDialog(Util.subst("Conflict for status %1 and id %2, id already used in default.", status, "0x" + Integer.toHexString(fileID.intValue())));
        }
      }
      // The IDs for the same status did not match.
      else {
        // The id wasn't already present in the file.
        if (!containsStatusID(defaultID.intValue(), false)) {
          //Updates the status in the header to that of the default id.
          statusIds.put(status, defaultID);
          changeMadeHeader = true;
        }
        // The id was already present in the file.
        else {
          ide.infoDialog(Util.subst("Conflict for status %1 and id %2, id already used in file.", status, "0x" + Integer.toHexString(defaultID.intValue())));
        }
      }
    }

    // At this point the header itself has been updated to match the defaults.
    if (changeMadeHeader) {
      // The id tables are already updated in memory. The header is only marked changed if it can
      // be edited after checkout.
      header.autoCheckout();
      if (header.canEdit()) {
        header.setChanged(true);
      }
    }

  }

  /**
   *  Builds a vector of keys by collecting them from
   *  all of the key map files in the bundle and from the header's key codes and statuses.
   *
   * @return  vector of keys contained in this IDEKeyMapBundle's header and all of its key maps
   */
  Vector buildKeyList() {
    // Hashtable used to filter out duplicates.
    Hashtable keyList = new Hashtable();

    // Vector of key map files in this bundle.
    Vector kmFiles = getAllKeyMaps();

    // Add all of the keys from the key map files to the Hashtable.
    for (int i = 0; i < kmFiles.size(); i++) {
      addKeysFrom(keyList, (KeyMapResourceFile) kmFiles.elementAt(i));
    }

    // Make sure every key code and status is represented.
    maintainRowsAndCols(keyList);

    // Vector of returned keys.
    Vector keys = new Vector();
    // The keys come back in Hashtable order, not sorted.
    Enumeration enu = keyList.keys();
    // Add the key list keys to the vector so they can be returned.
    while (enu.hasMoreElements()) {
      String el = (String) enu.nextElement();
      keys.addElement(el);
    }

    // Return the key list vector.
    return keys;

  }

  /**
   *  Given parameter keyList, which is a Hashtable, this method will
   *  make sure that keyList contains at least one key for each of the
   *  key codes and statuses in the header.
   * If there are no key codes, nothing is added.
   * This is necessary for the drag and drop operations between rows and
   *  columns.
   * @param keyList
   */
  void maintainRowsAndCols(Hashtable keyList) {

    // If there are no key codes there is nothing we can do.
    if (keyCodeIds.size() == 0) {
      return;
    }

    String status;

    // If the NONE status is present, use it.
    if (statusIds.containsKey("NONE")) {
      // "NONE" is preferred as the status for the per-key-code entries.
      status = "NONE";
    }

    // If there are no statuses, take the one status we need.
    else if (statusIds.size() == 0) {
      // With no statuses at all, "NONE" is used even though it is not in statusIds.
      status = "NONE";
    }

    // If there are statuses this will have to do.
    else {
      // Otherwise an arbitrary status, the first in Hashtable order, is used.
      status = (String) statusIds.keys().nextElement();
    }

    // Enumerator of keys.
    Enumeration enu = keyCodeIds.keys();

    // Add a key using all the key codes and the status to keyList.
    while (enu.hasMoreElements()) {
      String keyCode = (String) enu.nextElement();

      // The key isn't present in keyList, this will add it.
      keyList.put(KeyMapUtil.makeKey(status, keyCode), "");
    }

    // The key code to be used for all the added keys.
    String keyCode = (String) keyCodeIds.keys().nextElement();

    // Enumerator for the statuses.
    enu = statusIds.keys();

    // Add keys with each of the statuses and the same key code to keyList.
    while (enu.hasMoreElements()) {
      String s = (String) enu.nextElement();
      // Each status is paired with one arbitrary key code. For example, key codes A and B with
      // statuses NONE and ALT yield NONE/A, NONE/B and ALT with one of them.
      keyList.put(KeyMapUtil.makeKey(s, keyCode), "");
    }
  }

  /**
   *  Adds all of the keys in the key map file to the given hashtable.
   *
   * @param keys      hashtable containing keys read while searching through key map files
   * @param kmrFile   the key map currently being searched for keys
   */
  private void addKeysFrom(Hashtable keys, KeyMapResourceFile kmrFile) {
    // Vector containing all the keys in this key map file.
    Vector fileKeys = kmrFile.getKeyList();

    // Set all of the keys in the file to the keyList.
    for (int i = 0; i < fileKeys.size(); i++) {
      keys.put(fileKeys.elementAt(i), "");
    }
  }

  /**
   *  Links the ResourceFiles together according to the hierarchy definition
   *  and rules adopted by the resource model.
   */
  void buildKeyMapHierarchy() {
    // The most recent root key map.
    KeyMapResourceFile currentRoot = null;

    // The most recent first level key map.
    KeyMapResourceFile current1st = null;

    // The most recent second level key map.
    KeyMapResourceFile current2nd = null;

    // If there aren't any key maps then leave.
    if (keyMaps.size() < 1) {
      return;
    }

    getHeader();

    // Vector of key map ResourceFiles.
    Vector keyMapFiles = getAllKeyMaps();

    // Parse through each of the key maps and assign its parents and children.
    int size = keyMapFiles.size();
    // The most recent root, first-level and second-level maps seen become the parents of the maps
    // that follow. The links are therefore only right because getAllKeyMaps returns the maps in
    // sorted locale order.
    for (int i = 0; i < size; i++) {

      // The next key map resource file to setup.
      KeyMapResourceFile keyMap = (KeyMapResourceFile) keyMapFiles.elementAt(i);

      // Skip missing key maps.
      if (keyMap == null) {
        // A null here means a locale had no map in keyMaps.
        continue;
      }

      // Clear the links set up previously.
      keyMap.clearKeyMaps();

      // Links from an earlier build were cleared just above, so rebuilding does not duplicate
      // them.
      if (keyMap.isRoot()) {
        currentRoot = keyMap;
      }

      else if (keyMap.isFirstLevel()) {
        current1st = keyMap;
        // If there is no root key map then the first level
        // key map has no parent.
        if (currentRoot != null) {
          currentRoot.addChildKeyMap(keyMap);
          keyMap.addParentKeyMap(currentRoot);
        }
      }

      else if (keyMap.isSecondLevel()) {
        current2nd = keyMap;
        // If there's a 1st level key map the parent of this 2nd level key map
        // will be the 1st level key map.
        if (current1st != null) {
          current1st.addChildKeyMap(keyMap);
        }

        // If there's no 1st level key map but a root. Then the root is the parent.
        else if (currentRoot != null) {
          currentRoot.addChildKeyMap(keyMap);
        }
        // Straight forward.
        if (current1st != null) {
          // A second-level map lists its first-level map and the root as parents, even though only
          // one of them adds it as a child.
          keyMap.addParentKeyMap(current1st);
        }

        if (currentRoot != null) {
          keyMap.addParentKeyMap(currentRoot);
        }
      }
      // Creates the hierarchy for the remaining key maps, which are below the second level.
      else {
        // If there's a 2nd level key map the parent of this key map
        // will be the 2nd level key map.
        if (current2nd != null) {
          current2nd.addChildKeyMap(keyMap);
        }

        // If there's a 1st level key map but not a 2nd level key map.Then the 1st level key map will be the parent.
        else if (current1st != null) {
          current1st.addChildKeyMap(keyMap);
        }

        // If there's a root, but no 2nd level key map nor a 1st level key map,
        // Then the root is the parent.
        else if (currentRoot != null) {
          currentRoot.addChildKeyMap(keyMap);
        }

        // Parents are added nearest first: second level, then first level, then root.
        if (current2nd != null) {
          keyMap.addParentKeyMap(current2nd);
        }
        // Straight forward again.
        if (current1st != null) {
          keyMap.addParentKeyMap(current1st);
        }

        if (currentRoot != null) {
          keyMap.addParentKeyMap(currentRoot);
        }
      }
    }
  }

  /**
   *  Returns the number of key codes loaded in the Header.
   *
   * @return int  number of unique keycodes
   */
  int getNumUniqueKeyCodes() {
    return keyCodeIds.size();
  }

  /**
   *  Returns the number of statuses loaded in the Header.
   *
   * @return int  the number of statuses
   */
  int getNumUniqueStatuses() {
    return statusIds.size();
  }

  /**
   *  Returns a vector of all the key codes.
   *
   * @return Vector  vector containing all of this IDEKeyMapBundle's keycodes
   */
  Vector getAllKeyCodes() {
    Enumeration enu = keyCodeIds.keys();
    Vector keyCodes = new Vector();
    while (enu.hasMoreElements()) {
      keyCodes.addElement(enu.nextElement());
    }
    Util.stringSort(keyCodes);
    return keyCodes;
  }

  /**
   *  Returns a vector of all the statuses.
   *
   * @return Vector  vector containing all of this IDEKeyMapBundle's statuses
   */
  Vector getAllStatuses() {
    Enumeration enu = statusIds.keys();
    Vector statuses = new Vector();
    while (enu.hasMoreElements()) {
      statuses.addElement(enu.nextElement());
    }
    KeyMapUtil.sortStatuses(statuses);
    return statuses;
  }

  /**
   *  Determines whether parameter keyCode is in this IDEKeyMapBundle's header.
   *
   * @param keyCode
   * @return boolean  true if the keycode is present, false otherwise
   */
  boolean containsKeyCode(String keyCode) {
    if (keyCodeIds.containsKey(keyCode)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *  Determines whether parameter status is in this IDEKeyMapBundle's header.
   *
   * @param status  name of status to search for
   * @return boolean where true is returned if the status is present, else false
   */
  boolean containsStatus(String status) {
    if (statusIds.containsKey(status)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *  Determines whether parameter id is being used for one of the key codes in the header.
   *
   * @param id
   * @return  boolean of whether the ID was found as one of the header's KeyCode IDs
   */
  boolean containsKeyCodeID(int id, boolean checkDefault) {
    if (keyCodeIds.contains(new Integer(id))) {
      return true;
    }

    // If the value is not in the header but in default, it cannot be used.
    else if (checkDefault && keyMapUtil.containsKeyCodeId(id)) {
      // When checkDefault is true, an id taken only by the defaults also counts as used.
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *  Determines whether parameter id is being used for one of the statuses in the header.
   * @param id
   * @return  boolean of whether the ID was found as one of the header's Status IDs
   */
  boolean containsStatusID(int id, boolean checkDefault) {
    if (statusIds.contains(new Integer(id))) {
      return true;
    }
    // If the value is not in the header but in default, it cannot be used.
    else if (checkDefault && keyMapUtil.containsStatusId(id)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *  Checks to see if a given keyCode has an ID.
   *
   * @param keyCode
   * @return boolean of whether the keycode has an id in the header or in the defaults.
   */
  boolean keyCodeHasID(String keyCode) {
    if (keyCodeIds.get(keyCode) != null) {
      return true;
    }
    // If the default file has an entry then we can use it.
    else if (keyMapUtil.getKeyCodeId(keyCode) != null) {
      return true;
    }

    return false;
  }

  /**
   *  Checks to see if a given status has an ID.
   *
   * @param status
   * @return boolean of whether the status has an id in the header or in the defaults.
   */
  boolean statusHasID(String status) {
    if (statusIds.get(status) != null) {
      return true;
    }
    // If the default file has an entry then we can use it.
    else if (keyMapUtil.getStatusId(status) != null) {
      return true;
    }

    return false;
  }

  /**
   *  Returns the combined id based on the key code and status id.
   *
   * @param key   full key containing status and key code
   * @return int  combined ids for key or -1 if the key can't be found
   */
  int getID(String key) {
    String keyCode = KeyMapUtil.extractKeyCodeFromKey(key);
    String status = KeyMapUtil.extractStatusFromKey(key);

    // The individual ids.
    int keyCodeID = getKeyCodeId(keyCode);
    int statusID;

    // If either of the ids is -1 return -1.
    if (keyCodeID == -1) {
      return -1;
    }

    // Get the status.
    statusID = getStatusId(status);

    // Can't find the status, fail.
    if (statusID == -1) {
      return -1;
    }

    // Now we can build the full id.
    int id = ((statusID) * (65536)) + keyCodeID;

    // The full id packs the status id above the key code id as statusID * 65536 + keyCodeID. For
    // example, status id 0x2 and key code id 0x41 give 0x20041. Either part missing makes the
    // whole result -1.
    return id;
  }

  /**
   *  Given keyCode returns its id from this bundle or, failing that, from the
   *  defaults. If it is in neither, returns -1.
   * @param keyCode
   * @return int  int containing the id or -1
   */
  int getKeyCodeId(String keyCode) {
    // If its in the keyCodeIds table return its value there.
    if (keyCodeIds.containsKey(keyCode)) {
      // An id in the header takes precedence over the default id.
      return ((Integer) keyCodeIds.get(keyCode)).intValue();
    }
    // If the default file has an entry then we can use it.
    else if (keyMapUtil.getKeyCodeId(keyCode) != null) {
      return keyMapUtil.getKeyCodeId(keyCode).intValue();
    }
    // Otherwise, we're screwed.
    else {
      // -1 marks "no id", because 0 is a valid id; the meta key code uses 0.
      return -1;
    }
  }

  /**
   *  Given status returns its id from this bundle or, failing that, from the
   *  defaults. If it is in neither, returns -1.
   *
   * @param status  the status
   * @return     int containing the id or -1
   */
  int getStatusId(String status) {
    // If its in the statusIds table return its value there.
    if (statusIds.containsKey(status)) {
      return ((Integer) statusIds.get(status)).intValue();
    }
    // If the default file has an entry then we can use it.
    else if (keyMapUtil.getStatusId(status) != null) {
      return keyMapUtil.getStatusId(status).intValue();
    }
    // Otherwise, we're screwed.
    else {
      return -1;
    }
  }

  /**
   *  Returns the KeyMapUtil associated with the current
   *  keyCode and status ids.
   *
   * @return    The local KeyMapUtil
   */
  public KeyMapUtil getKeyMapUtil() {
    return keyMapUtil;
  }

  /**
   *  Returns the highest symbol group listed.
   *
   * @return    Returns the highest symbol group listed.
   */
  int getHighestSymbolGroupNumber() {
    Vector statuses = getAllStatuses();
    int result = 0;
    for (int i = 0; i < statuses.size(); i++) {
      String status = (String) statuses.elementAt(i);
      if (status.startsWith("SYMBOL_GROUP_")) {
        int lastDelimiterIndex = status.lastIndexOf('_');
        // The number is taken after the last underscore, so "SYMBOL_GROUP_12" gives 12. A
        // non-numeric suffix throws NumberFormatException.
        int groupNumber = Integer.parseInt(status.substring(lastDelimiterIndex + 1));
        if (groupNumber > result) {
          result = groupNumber;
        }
      }
    }
    // The result is 0 when there are no symbol group statuses.
    return result;
  }

  /**
   *  Converts the symbols of a keyCode into a symbol group.
   *
   */
  void convertSymbolsToGroups() {
    // First, delete all the symbol groups.
    int highestGroup = getHighestSymbolGroupNumber();
    // All existing groups from 0 up to the highest are deleted before extraction, so the columns
    // are rebuilt from scratch.
    for (int i = 0; i <= highestGroup; i++) {
      String status = "SYMBOL_GROUP_" + i;
      deleteColumnFromAll(status);
    }

    // Now, find all the symbols and place them in the symbol group columns.
    Vector keyMapList = getAllKeyMaps();
    for (int i = 0; i < keyMapList.size(); i++) {
      KeyMapFile kmf = (KeyMapFile) keyMapList.elementAt(i);
      if (kmf instanceof KeyMapResourceFile) {
        KeyMapResourceFile kmrf = (KeyMapResourceFile) kmf;
        List symbolGroups = kmrf.extractSymbolGroups();
        for (int j = 0; j < symbolGroups.size(); j++) {
          // Extracted groups are numbered from 1.
          int groupNumber = j + 1;
          // For later key maps the same status and id are already present, so the header table
          // stays as it is.
          addSymbolGroupColumn(groupNumber);
          Map group = (Map) symbolGroups.get(j);
          Set keyCodes = group.keySet();
          Iterator it = keyCodes.iterator();
          while (it.hasNext()) {
            String keyCode = (String) it.next();
            Character symbol = (Character) group.get(keyCode);
            kmrf.setSymbol(groupNumber, keyCode, symbol);
          }
        }
      }
    }
  }

  /**
   *  Adds the META_DATA_KEY_LABEL key code if it isn't already present.
   *
   * @return boolean  indicating if the metaDataKeyLabel was added
   */
  boolean addMetaDataHeader() {
    if (!containsKeyCode(META_DATA_KEY_LABEL)) {
      // The meta key code gets id 0. Conflicts are ignored, and the defaults are not updated.
      addRowInAll(META_DATA_KEY_LABEL, zeroValue, false);
      return true;
    }
    return false;
  }

  /**
   *  Converts the symbols in all the key map bundles of the current directory and places
   *  them in symbol group columns.
   *
   */
  void convertSymbolsToGroupsFromAllKeyMapBundles() {
    // Each bundle, including one for this bundle's own header, is freshly loaded from disk. This
    // instance's in-memory state is not the one converted.
    List keyMapBundles = getAllKeyMapBundles();
    for (int i = 0; i < keyMapBundles.size(); i++) {
      IDEKeyMapBundle kmb = (IDEKeyMapBundle) keyMapBundles.get(i);
      kmb.convertSymbolsToGroups();
      // Each bundle is saved right after conversion, so a failure leaves the earlier bundles
      // saved.
      kmb.saveAll();
    }
  }

  /**
   *  Saves the header and all of the bundle's rcmap files. Handles IDE error by throwing Runtime Exception.
   *
   */
  void saveAll() {
    try {
      // The header is saved first. Any IDEError is rethrown unchecked and stops the remaining
      // saves.
      header.save(true);
    }
    catch (IDEError e) {
      throw new RuntimeException(e);
    }
    Vector keyMapList = getAllKeyMaps();
    for (int i = 0; i < keyMapList.size(); i++) {
      KeyMapFile kmf = (KeyMapFile) keyMapList.elementAt(i);
      try {
        kmf.save(true);
      }
      catch (IDEError e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   *  Creates a List of all the key bundles in the directory of this bundle.
   *  List contains Objects of IDEKeyMapBundle.
   *
   * @return    List    The list of all key map bundles.
   */
  List getAllKeyMapBundles() {
    List keyMapBundles = new ArrayList();
    File mapDir = new File(directory);

    // Find all rhmap files.
    String[] files = mapDir.list();
    for (int i = 0; i < files.length; i++) {
      String file = files[i];
      if (file.endsWith(".rhmap")) {
        try {
          // A bundle that fails to load aborts the whole listing with a RuntimeException.
          keyMapBundles.add(new IDEKeyMapBundle(ide, directory + KeyMapUtil.SEPARATOR + file));
        }
        catch (IDEError e) {
          throw new RuntimeException(e);
        }
      }
    }
    return keyMapBundles;
  }

  /**
   *  Calls addColumnInAll but with a correctly set up status name and id.
   *
   * @param    groupNumber    The group number.
   */
  private void addSymbolGroupColumn(int groupNumber) {
    // Symbol group statuses get the id 0x8000 ORed with the group number, so group 3 gets status
    // id 0x8003. Conflicts are ignored and the defaults are left alone.
    addColumnInAll("SYMBOL_GROUP_" + groupNumber, 0x8000 | groupNumber, false);
  }
}
