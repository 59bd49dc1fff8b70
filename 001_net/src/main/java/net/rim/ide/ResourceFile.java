package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import net.rim.sdk.util.TextUtil;

/**
 * A resource file of a resource bundle: either a locale-specific .rrc file or the .rrh
 * header file.  Holds the file's ResourceLines and the links to its lower and upper
 * resources.
 */
class ResourceFile extends IDEFile {
  /**
   * Used to look up resource strings, unregister this file and report load errors.
   */
  private IDE ide;
  // true if there are changes that have not been saved yet
  private boolean modified;
  // true once the file has been loaded into memory
  private boolean parsed;
  // header files get written out differently
  private boolean header;
  // true for the root file (no language and no country)
  private boolean rootLocale;
  // true for a file with a language but no country, e.g. "fr"
  private boolean languageOnly;
  // locale deduced from the file name
  private Locale locale;
  // name shown to the user
  private String displayName;
  // package name from the header file
  private String packageName;
  // original locale from the header file
  private String originalLocale;
  // dndTemplateString value from the header file
  private String value;
  private boolean ignoredFlag;

  // files linked below and above this one
  private Vector lowerResources = new Vector();
  private Vector upperResources = new Vector();

  // result of the last validation
  private boolean allValid;

  // true if the file was found to be missing
  private boolean missing;

  // the bundle that owns this file
  private IDEResourceBundle bundle;

  // the keyword for identifying a package name in a file
  public final static String PACKAGE = "package";

  // for header: stores the original locale used for specifying resources
  public final static String ORIGINAL_LOCALE = "originalLocale";

  // for header: stores the template string used for drag n drop
  public final static String DND_TEMPLATE_STRING = "dndTemplateString";

  /**
   * Constructs a new ResourceFile from the given lines.
   */
  ResourceFile(IDE ide, Vector fileLines, File file, IDEResourceBundle bundle) {
    // The parent must be built first: resolveLocale reads getPath(), and linkLines walks the lines
    // the parent holds.
    super(ide, fileLines, file);
    this.ide = ide;
    // locale is still null here, so this always derives the locale from the file name.
    locale = resolveLocale();

    // Must set correct bundle before determining file type.
    setBundle(bundle);
    // Determine the type of locale for this file, based on the file extension and locale object.
    detectLocaleType();
    // Associate the loaded lines with this file.
    linkLines();
  }

  /**
   * Constructs a new ResourceFile in a new, empty bundle.
   */
  ResourceFile(IDE ide, Vector fileLines, File file) {
    // The new bundle owns no other files, so getParentResource and resolveLine look only inside
    // this bundle.
    this(ide, fileLines, file, new IDEResourceBundle(ide, new TreeSet(), ""));
  }

  /**
   * Sets the bundle that owns this file.
   */
  void setBundle(IDEResourceBundle b) {
    bundle = b;
  }

  /**
   * Returns whether the supplied bundle is the registered container of this file.
   */
  boolean isCurrentBundle(IDEResourceBundle bndl) {
    return bndl == bundle;
  }

  void notifyIde() {
    // Removes this file's path from the IDE's register of resource files.
    ide.unregisterResourceFile(getPath());
  }

  /**
   * Returns the header file of the owning bundle.
   */
  ResourceFile getParentResource() {
    return bundle.getHeaderFile();
  }

  /**
   * Returns the version of the bundle line that matches the supplied line.  If the line
   * is null, -1 is returned.  If no matching line is found or the lookup fails, 0 is
   * returned.
   */
  long getVersionOf(ResourceLine rLine) {
    // The three results differ: -1 for a null line, 0 for no match or a failed lookup, otherwise
    // the stored version of the match.
    if (rLine == null) {
      return -1;
    } else {
      ResourceLine oLine = null;
      try {
        oLine = resolveLine(rLine);
      } catch (IDEError ex) {
        return 0;
      }
      if (oLine == null) {
        return 0;
      }
      return oLine.getVersion();
    }
  }

  ResourceLine findLineByKey(String key) throws IDEError {
    // Builds a throwaway line with only the key, because lines match on their key alone.
    return resolveLine(IDEResourceBundle.createLine(key, this));
  }

  /**
   * Finds the line of the bundle's current file that matches the one passed in.
   */
  ResourceLine resolveLine(ResourceLine rLine) throws IDEError {
    if (bundle == null) {
      throw new IDEError(ide.getResourceString("ResourceEditorNoResourceBundleError"));
    }
    // Must run before the lookup. The line is looked up in the bundle's current file, which need
    // not be this file.
    bundle.updateOriginalFlags();
    return IDEResourceBundle.findLine(rLine, bundle.getCurrentFile());
  }

  /**
   * If all file validation checks are met, true is returned, else false.
   */
  boolean isAllValid() {
    return allValid;
  }

  /**
   * Validates this resource file: the file must be real and its contents must pass the
   * parent class check.
   */
  void validate() {
    // Short-circuits: when the file is not real, checkContents is never run and allValid is false.
    allValid = checkRealFile() && checkContents();
  }

  /**
   * Checks the file through the parent class and marks it as missing if the check
   * fails.
   */
  boolean checkRealFile() {
    boolean isReal = getIsRealFile() && exists();

    if (!isReal) {
      // Only ever sets the flag. A later successful check does not clear it; use setMissing(false)
      // for that.
      missing = true;
    }
    return isReal;
  }

  /**
   * True if this file was found to be missing.
   */
  boolean isMissing() {
    return missing;
  }

  void setMissing(boolean missing) {
    this.missing = missing;
  }

  /**
   * Binds every line of this file to this file.  Should be called whenever lines are
   * replaced or added.
   */
  void linkLines() {
    for (int i = 0; i < getLineCount(); i++) {
      getLineAt(i).setFile(this);
    }
  }

  /**
   * Re-applies the value of every line so that its stored form and version are
   * recomputed.  Does nothing if the file has not been parsed.
   */
  void refreshValues() {
    // Lines of an unparsed file get version 0 anyway, so there is nothing to recompute.
    if (!isParsed()) {
      return;
    }

    Enumeration elements = getLines().elements();
    ResourceLine rLine = null;
    while (elements.hasMoreElements()) {
      rLine = (ResourceLine) elements.nextElement();
      if (rLine == null) {
        continue;
      }
      // Assigning the same value again runs applyValue, which recomputes the Adler32 version of a
      // parsed file.
      rLine.setValue(rLine.getValue()); // re-assert string mapping value
    }
  }

  /**
   * Determines specific locale type by processing the filename and the locale object.
   */
  private void detectLocaleType() {
    String country = getCountryCode();
    String language = getLanguageCode();

    // The extension wins: a .rrh file is only ever a header, never root or language-only, whatever
    // its locale.
    if (getPath().endsWith(".rrh")) {
      header = true;
    } else if ((country.length() == 0) && (language.length() == 0)) {
      rootLocale = true;
    } else if ((language.length() != 0) && (country.length() == 0)) {
      languageOnly = true;
    }
  }

  void setChanged(boolean changed) {
    modified = changed;
    if (changed) {
      markChanged();
    } else {
      clearChanged();
    }
  }

  boolean isChanged() {
    return modified;
  }

  /**
   * The package name specified in the header file.
   */
  void setPackageName(String pack) {
    packageName = pack;
  }

  String getPackageName() {
    // Never returns null, so buildOutputLines can trim the result without a check.
    if (packageName != null) {
      return packageName;
    }
    return "";
  }

  /**
   * The original locale specified in the header file.
   */
  String getOriginalLocale() {
    return originalLocale;
  }

  void setOriginalLocale(String locale) {
    originalLocale = locale;
  }

  /**
   * Raw string value parsed from the header file.
   */
  void setValue(String text, boolean isUnicode) {
    if (text != null) {
      // Trimmed before the conversion, so spaces that only appear after toUnicode are kept.
      text = text.trim();
    }
    if (!isUnicode) {
      text = TextUtil.toUnicode(text);
    }
    value = text;
  }

  String getValue() {
    return getValueText(true);
  }

  String getValueText(boolean unicode) {
    if (unicode) {
      return value;
    }
    if (value == null) {
      return null;
    }
    // Turns the internal Unicode form back into the form written to the header file.
    return TextUtil.fromUnicode(value);
  }

  /**
   * True indicates that the file was successfully loaded into memory.
   */
  boolean isParsed() {
    return parsed;
  }

  void setParsed(boolean parsed) {
    this.parsed = parsed;
  }

  /**
   * The country code of this file's locale, e.g. "US" or "CA".
   */
  String getCountryCode() {
    if (locale == null) {
      return null;
    }
    return locale.getCountry();
  }

  /**
   * The language code of this file's locale, e.g. "en" or "fr".
   */
  String getLanguageCode() {
    if (locale == null) {
      return null;
    }
    return locale.getLanguage();
  }

  /**
   * Returns the name shown to the user.
   */
  public String toString() {
    if (header) {
      // Headers get this fixed marker instead of a locale name.
      return "!!HEADER!!";
    }

    if (displayName == null) {
      // Computed once and cached. A later change to the locale does not change the name.
      displayName = localeToName(ide, locale);
    }

    if (displayName == null) {
      return "";
    }
    return displayName;
  }

  /**
   * True iff this file is the resource header file.
   */
  boolean isHeader() {
    return header;
  }

  /**
   * True iff this file corresponds to the root locale.
   */
  boolean isRootLocale() {
    return rootLocale;
  }

  /**
   * True iff this file corresponds to a language specification, like "fr" (as opposed
   * to "" for pure root and "fr_FR" for explicit language & country).
   */
  boolean isLanguageOnly() {
    return languageOnly;
  }

  /**
   * Returns the locale of this file, deducing it from the file name if not yet known.
   */
  Locale resolveLocale() {
    if (locale != null) {
      return locale;
    }
    return localeFromFileName(new File(getPath()));
  }

  /**
   * Deduces a locale from the part of the file name after the first underscore, up to
   * the extension.  A name without an underscore gives the root locale text "".
   * @param file an RRC or RRH IDEFile
   * @return the pertinent locale, or null if the file or its name is null
   */
  static Locale localeFromFileName(File file) {
    if (file == null) {
      return null;
    }

    String name = file.getName();
    if (name == null) {
      return null;
    }

    // Only the first underscore counts. For example, "App_fr_CA.rrc" gives "fr_CA".
    int ubar = name.indexOf('_');
    int length = name.length();
    String localeText = "";
    if ((ubar != -1) || (ubar + 1 > length)) {
      // take the text after the underscore, without the extension
      int ext = name.indexOf('.');
      if (ext != -1) {
        length = ext;
      }
      localeText = name.substring(ubar + 1, length);
    }

    // "" is passed through as the root locale text.
    return TextUtil.parseLocale(localeText);
  }

  /**
   * @return Vector of type ResourceLine
   */
  Vector getLines() {
    return super.getLines();
  }

  int getLineCount() {
    return getLines().size();
  }

  ResourceLine getLineAt(int index) {
    if ((index < 0) || (index >= getLineCount())) {
      return null;
    }
    return (ResourceLine) getLines().elementAt(index);
  }

  /**
   * Delegates to the parent class check.
   */
  boolean checkValid() {
    if (!checkContents()) {
      return false;
    }
    return true;
  }

  static String localeToName(IDE ide, Locale loc) {
    // Returns null if either argument is null; toString then shows "".
    if ((ide == null) || (loc == null)) {
      return null;
    }

    String isoCountry = loc.getCountry();
    String isoLang = loc.getLanguage();
    String variant = loc.getVariant();

    if (variant == null) {
      variant = "";
    }

    // Treat it as a default file if there's no specified language or country.
    if ((isoLang.length() == 0) && (isoCountry.length() == 0)) {
      // No language and no country: the localized name of the root tab.
      return ide.getResourceString("ResourceEditorContentsTabRoot");
    } else if (isoLang.length() == 0) {
      if (variant.length() == 0) {
        return isoCountry;
      }

      // A country and variant with no language, e.g. ("", "US", "X") gives "__US_X".
      return "__" + isoCountry + "_" + variant;
    } else if (isoCountry.length() == 0) {
      if (variant.length() == 0) {
        return isoLang;
      }

      // The double underscore marks the empty country: ("fr", "", "X") gives "fr__X". ("fr", "CA",
      // "") gives "fr_CA".
      return isoLang + "__" + variant; // to distinguish between country variants.
    } else if (variant.length() == 0) {
      return isoLang + "_" + isoCountry;
    } else {
      return isoLang + "_" + isoCountry + "_" + variant;
    }
  }

  void loadFrom(FileInputStream input, Vector lines) throws IDEError {
    // Lines are read and compiled into the bundle first, then applied to this file.
    loadLines(ide, bundle, this, input, lines);
    linkLines();
  }

  /**
   * Load in lines and compile rrc files.  Loading in a header file will cause all
   * associated rrc files to be compiled. If a lines vector is passed in, then all the
   * loaded lines will be written to this vector.
   */
  static void loadLines(IDE ide, IDEResourceBundle bundle, ResourceFile resource, FileInputStream input,
                        Vector lines) throws IDEError {
    Vector fileLines = new Vector();

    // The lines are read into a local vector, so the caller's vector is only touched in the copy
    // below.
    IDEFile.readSourceLines(ide, resource, input, fileLines);

    if (lines != null) { // copy contents of lines Vector into supplied one
      // Any earlier contents of the caller's vector are replaced, not appended to.
      lines.clear();
      lines.addAll(fileLines);
    }

    // If file was successfully loaded:
    // read file into resource cache system
    if (resource.checkRealFile()) {
      bundle.updateLocale(resource);

      if (resource.isHeader()) {
        // The header is compiled and loaded first. Then every .rrc file of the bundle is compiled
        // again against it.
        IDEResourceCompiler.compileLines(ide, bundle, resource.getPath(), fileLines);
        bundle.loadLines(resource);

        // Compile all rrc files based on this header file
        IDEResourceCompiler.compileBundle(ide, bundle, bundle.getRrcFiles(), true);
      } else {
        IDEResourceCompiler.compileLines(ide, bundle, resource.getPath(), fileLines);
        bundle.loadLines(resource);
      }
    }
  }

  void reload() {
    // The old lines are dropped before reading. If the load fails, the file stays empty.
    getLines().clear();

    // because all sorts of exceptions can be thrown here
    try {
      FileInputStream input = new FileInputStream(getFile());
      loadLines(ide, bundle, this, input, null);
      input.close();
    } catch (Throwable ex) {
      // Only the first failure is shown. Reporting is then switched off, so later failures stay
      // silent until it is turned back on.
      if (isErrorReportingEnabled()) {
        setErrorReportingEnabled(false);
        ide.showIdeError(new IDEError(ex));
      }
    }
    // Runs even after a failure, so the file is no longer flagged out of date either way.
    updateLastModified();
    setOutOfDate(false);
  }

  /**
   * Kept across calls to formatLine, so whether a line is inside a block comment depends on the
   * lines formatted before it.
   */
  private boolean inComment = false;

  /**
   * Formats a given line for writing to the output file.  Returns null if the line has
   * an error or cannot be formatted.
   */
  String formatLine(ResourceLine rLine) {
    String line = "";

    if (rLine.getError() != null) {
      return null;
    }

    line = rLine.getFormattedLine();
    if (line == null) {
      return null;
    }

    if (line.indexOf("/*") != -1) {
      inComment = true;
    }
    if (line.indexOf("*/") != -1) {
      inComment = false;
    }

    if (inComment) {
      // if currently in a comment block, make sure everything ends in a new line
      if (!line.endsWith(ResourceLine.LINE_SEPARATOR)) {
        line = line + ResourceLine.LINE_SEPARATOR;
      }
    } else if (line.indexOf("//") != -1) {
      // if has a regular comment at the end of the line, make sure there's a new line
      // char
      if (!line.endsWith(ResourceLine.LINE_SEPARATOR)) {
        line = line + ResourceLine.LINE_SEPARATOR;
      }
    }

    return line;
  }

  /**
   * Builds the lines to write out: the header statements (for a header file) followed
   * by the sorted resource lines.
   */
  Vector buildOutputLines() {
    linkLines();
    // A shallow copy: sorting does not reorder the file, but ids set during the sort change the
    // file's own lines.
    Vector lines = (Vector) getLines().clone();
    int size = lines.size();

    // header files sort on ids, assigning free ids to lines without one;
    // other files sort on string keys
    if (isHeader()) {
      // This comparator gives ids to lines during the sort. A line with NO_ID takes the first free
      // id above the other line's id. For example, against id 5 with 6 already taken, it gets 7.
      Collections.sort(lines, new Comparator() {
        public int compare(Object o1, Object o2) {
          int first = ((ResourceLine) o1).getId();
          int second = ((ResourceLine) o2).getId();

          if (first == ResourceLine.NO_ID) {
            // assign id based on last id assigned
            int val = second + 1;
            // isIdFree scans the file's lines, which are the same objects as in the copy, so an id
            // given earlier in the sort is not given again.
            while (!isIdFree(val)) {
              val = val + 1;
            }
            ((ResourceLine) o1).setId(val);
            first = val;
          }

          if (second == ResourceLine.NO_ID) {
            // assign id based on last id assigned
            int val = first + 1;
            while (!isIdFree(val)) {
              val = val + 1;
            }
            ((ResourceLine) o2).setId(val);
            second = val;
          }

          if (first > second) {
            return 1;
          } else if (first < second) {
            return -1;
          }
          return 0;
        }
      });
    } else {
      Collections.sort(lines);
    }

    // a single line is never compared, so it may still lack an id
    if (size == 1) {
      ResourceLine firstLine = (ResourceLine) lines.elementAt(0);

      // A single line is never compared, so it can still hold NO_ID (-1).
      if (firstLine.getId() < 0) { // choose any id, in this case 0
        firstLine.setId(0);
      }
    }

    // add the header data
    Vector allLines = new Vector();

    if (header) {
      // add package
      String packageStmt = getPackageName().trim();

      // "com.x" becomes "package com.x;". An empty name gives "package ;".
      if (!packageStmt.startsWith(PACKAGE + " ")) { // prefix "package " to package name
        packageStmt = PACKAGE + " " + packageStmt;
      }

      if (!packageStmt.endsWith(";")) { // ensure that package statement ends in a semi-colon
        packageStmt = packageStmt + ";";
      }

      allLines.insertElementAt(packageStmt + ResourceLine.LINE_SEPARATOR, 0);

      // add dndTemplateString
      if ((value != null) && (value.length() > 0)) {
        // Inserted at 1 before originalLocale is also inserted at 1. The final order is package,
        // originalLocale, dndTemplateString, then the resource lines.
        allLines.insertElementAt(
          DND_TEMPLATE_STRING + "=\"" + getValueText(false) + "\";" + ResourceLine.LINE_SEPARATOR, 1);
      }

      // add originalLocale
      if ((getOriginalLocale() != null) && (getOriginalLocale().length() > 0)) {
        allLines.insertElementAt(
          ORIGINAL_LOCALE + " " + getOriginalLocale() + ";" + ResourceLine.LINE_SEPARATOR, 1);
      }
    }

    // add resource mappings:
    for (int i = 0; i < size; i++) {
      ResourceLine rLine = (ResourceLine) lines.elementAt(i);
      // Lines with an error or no key give null and are left out of the output.
      String formattedLine = formatLine(rLine);

      if (formattedLine != null) {
        allLines.add(formattedLine);
      }
    }

    return allLines;
  }

  /**
   * True if the exploratory (id) number is not currently assigned.
   */
  boolean isIdFree(int test) {
    int size = getLineCount();

    for (int i = 0; i < size; i++) {
      // Compares against every line's id, including NO_ID, so -1 is never free while any line
      // lacks an id.
      int id = ((ResourceLine) getLines().elementAt(i)).getId();

      if (test == id) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if the key exists in this file, or if it exists in all of its lower
   * resources (checked recursively).  Returns false if there are no lower resources
   * and the key is not in this file.
   */
  boolean hasKeyRecursive(String key) {
    if (key == null) {
      return false;
    }

    // A key missing here counts as present only when every lower resource has it, checked
    // recursively. With no lower resources it counts as missing.
    if (!hasKey(key)) {
      boolean existInAllChildResources = true;

      // see if it is in all its lower resources
      int lowerFiles = lowerResources.size();

      if (lowerFiles == 0) { // no lower resources exists
        existInAllChildResources = false;
      }

      // All lower resources are visited even after one lacks the key.
      for (int i = 0; i < lowerFiles; i++) {
        ResourceFile resource = (ResourceFile) lowerResources.elementAt(i);
        boolean keyExists = resource.hasKeyRecursive(key);

        if (!keyExists) {
          existInAllChildResources = false;
        }
      }

      if (!existInAllChildResources) {
        return false;
      } else {
        return true;
      }
    }
    return true;
  }

  /**
   * Validates whether the given key line string exists within this current resource
   * file.
   */
  boolean hasKey(String key) {
    if (key == null) {
      return false;
    }

    int size = getLineCount();

    for (int i = 0; i < size; i++) {
      ResourceLine rLine = getLineAt(i);
      if (rLine != null) {
        // The key is compared in its internal Unicode form.
        if ((rLine.getKey() != null) && rLine.getKey().equals(key)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Removes the ResourceLine with matching key. Returns the removed line or null if not
   * found.
   */
  ResourceLine removeLine(String key) {
    if (key == null) {
      return null;
    }

    int size = getLineCount();

    for (int i = 0; i < size; i++) {
      ResourceLine rLine = getLineAt(i);
      if (rLine != null) {
        if ((rLine.getKey() != null) && rLine.getKey().equals(key)) {
          // Removes only the first line with this key. Any duplicates stay.
          getLines().removeElementAt(i);
          return rLine;
        }
      }
    }

    return null;
  }

  /**
   * Add a file as a lower resource of this resource.
   */
  void addLowerResource(ResourceFile lowerResource) {
    lowerResources.add(lowerResource);
  }

  /**
   * Add a file as an upper resource of this resource.
   */
  void addUpperResource(ResourceFile parent) {
    upperResources.add(parent);
  }

  /**
   * Returns a clone of lowerResources Vector.
   */
  Vector getLowerResources() {
    // Callers get a copy of the list, so adding to it does not change the links. The files it
    // holds are shared.
    return (Vector) lowerResources.clone();
  }

  /**
   * Returns a clone of upperResources Vector.
   */
  Vector getUpperResources() {
    return (Vector) upperResources.clone();
  }

  /**
   * Clear the upper and lower resources links of this resource.
   */
  void clearLinks() {
    lowerResources.clear();
    upperResources.clear();
  }

  /**
   * Updates the bundle with this file, then saves it.
   */
  void saveFile(boolean explicit) throws IDEError {
    // The bundle is updated before the parent writes the file.
    bundle.updateLocale(this);
    super.save(explicit);
  }

  /**
   * Updates the bundle with this file, then saves it to the given file.
   */
  void saveTo(File file) throws IDEError {
    bundle.updateLocale(this);
    super.saveAs(file);
  }

  /**
   * Returns the ResourceLine matching the given key.  If none is found, a new line with
   * that key and an empty value is returned.
   */
  public ResourceLine getLine(String key) {
    // Matching works because equals compares keys only. If there is no match, the probe line
    // itself is returned and is never added to the file.
    ResourceLine line = new ResourceLine(null, this, key, "");
    int index = 0;
    Vector lines = super.getLines();
    if ((index = lines.indexOf(line)) != -1) {
      line = (ResourceLine) lines.elementAt(index);
    }

    return line;
  }

  /**
   * Returns the line matching the supplied line's key.
   */
  public ResourceLine getLine(ResourceLine rLine) {
    // A null argument throws NullPointerException here.
    return getLine(rLine.getKey());
  }

  // ---- members the resource editor, the examiner and the database call ----

  private boolean errorReporting = true;
  private boolean outOfDate;
  private boolean updated;

  String getPath() {
    return getFilePath();
  }

  /**
   * True if no line of the file has an error.
   */
  boolean checkContents() {
    return !hasErrors();
  }

  boolean hasErrors() {
    for (int i = 0; i < getLineCount(); i++) {
      ResourceLine rLine = getLineAt(i);
      if ((rLine != null) && (rLine.getError() != null)) {
        return true;
      }
    }
    return false;
  }

  void markChanged() {
    setDirty();
  }

  void clearChanged() {
    clearDirty();
  }

  boolean isErrorReportingEnabled() {
    return errorReporting;
  }

  void setErrorReportingEnabled(boolean enabled) {
    errorReporting = enabled;
  }

  void updateLastModified() {
    recordFileState();
  }

  void setOutOfDate(boolean outOfDate) {
    this.outOfDate = outOfDate;
  }

  /**
   * True if the file changed on disk since it was read or written, or was marked out of date.
   */
  boolean needsReload() {
    return outOfDate || ((getFile() != null) && (getFile().lastModified() != getLastModified()));
  }

  boolean isStale() {
    return needsReload();
  }

  void clearStale() {
    outOfDate = false;
    recordFileState();
  }

  boolean isLoaded() {
    return !needsReload();
  }

  void ensureLoaded() {
    if (!isLoaded()) {
      reload();
    }
  }

  void setUpdated(boolean updated) {
    this.updated = updated;
  }

  boolean isReadOnlyChanged() {
    return (getFile() != null) && (getFile().canWrite() != canWrite());
  }

  void setReadOnlyChanged(boolean changed) {
    if (!changed) {
      recordFileState();
    }
  }

  void refreshStatus() {
    recordFileState();
  }

  void makeWritable() {
    autoCheckout();
  }

  boolean isWritable() {
    return canWrite();
  }

  boolean isEditable() {
    return canWrite();
  }

  boolean isValid() {
    return checkRealFile();
  }

  void setDirty(boolean dirty) {
    setChanged(dirty);
  }

  void setModified(boolean changed) {
    setChanged(changed);
  }

  boolean isModified() {
    return isChanged();
  }

  /**
   * The original-locale file: its versions are computed from its values, never set by hand.
   */
  boolean isOverride() {
    return isParsed();
  }

  /**
   * The header holds keys only, no values.
   */
  boolean isKeyOnly() {
    return isHeader();
  }

  boolean isErrorFile() {
    return isKeyOnly();
  }

  boolean containsKey(String key) {
    return hasKey(key);
  }

  boolean definesKey(String key) {
    return hasKey(key);
  }

  ResourceLine removeKey(String key) {
    return removeLine(key);
  }

  long computeVersion(ResourceLine rLine) {
    return getVersionOf(rLine);
  }

  Vector getParentFiles() {
    return getUpperResources();
  }

  Vector getLineKeys() {
    Vector keys = new Vector();
    for (int i = 0; i < getLineCount(); i++) {
      keys.add(getLineAt(i).getKey());
    }
    return keys;
  }

  String getName() {
    return getFileName();
  }

  File getDiskFile() {
    return getFile();
  }

  /**
   * The bundle name: the file name up to the locale ("Hello_fr.rrc" gives "Hello").
   */
  String getBundleName() {
    String name = getFileName();
    int end = name.indexOf('_');
    if (end == -1) {
      end = name.indexOf('.');
    }
    return (end == -1) ? name : name.substring(0, end);
  }

  String getPackage() {
    return getPackageName();
  }

  void setPackage(String pack) {
    setPackageName(pack);
  }

  String getDndText() {
    return getValue();
  }

  void setDndText(String text, boolean isUnicode) {
    setValue(text, isUnicode);
  }

  static Locale getLocale(File file) {
    return localeFromFileName(file);
  }

  static String getLocaleName(IDE ide, Locale loc) {
    return localeToName(ide, loc);
  }

  void setActive(boolean active) {
    setIsOpen(active);
  }

  boolean saveWithPrompt(boolean yesToAll) {
    return promptForSave(yesToAll);
  }

  /**
   * Releases the file when its editor closes.
   */
  void flush() {
    setIsOpen(false);
    notifyIde();
  }

  void readSourceLines(FileInputStream input, Vector lines) throws IDEError {
    loadLines(ide, bundle, this, input, (lines == getLines()) ? null : lines);
  }

  /**
   * The text written to disk, one element per line.
   */
  Vector getAllLines() {
    Vector out = new Vector();
    Vector lines = buildOutputLines();
    for (int i = 0; i < lines.size(); i++) {
      String text = (String) lines.elementAt(i);
      if (text.endsWith(ResourceLine.LINE_SEPARATOR)) {
        text = text.substring(0, text.length() - ResourceLine.LINE_SEPARATOR.length());
      }
      out.add(text);
    }
    return out;
  }
}
