package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import net.rim.sdk.resources.ResourceCompiler;
import net.rim.sdk.resources.ResourceEntry;
import net.rim.sdk.resources.ResourceHeaderItem;

/**
 * Container class that controls a query on a set of RRCs (and optionally a RRH) and form an
 * application of view of the bundle
 */

class IDEResourceBundle {
    static final String HEADER_MARKER = "!!HEADER!!";

    /**
     * Constructor. Constructor that must be used if a header (RRH) should be auto detected from the
     * paths given. This assumes there is only 1 RRH file for the bundle. More than one RRH could be
     * given but only the last one found will be used.
     * 
     * @param resourcePaths List of path strings
     * @see #IDEResourceBundle(IDE, AbstractCollection, String)
     */
    public IDEResourceBundle(IDE ide, AbstractCollection resourcePaths) {
        this.ide = ide;
        // Fills pathToFile and takes the last .rrh found. Without one, no compiler is created, and
        // updateLocale, updateCompilerFor and loadLines cannot run.
        headerPath = findHeaderPath(resourcePaths);
        if (isValid()) {
            createCompiler();
        }
    }

    /**
     * Constructor. Constructor that must used if a header file (RRH) was given.
     * 
     * @param resourcePaths The list of paths to any resources to include in this bundle. Null
     *        entries are skipped.
     * @param rrhPath The path to the header file.
     */
    public IDEResourceBundle(IDE ide, AbstractCollection resourcePaths, String rrhPath) {
        this.ide = ide;
        headerPath = rrhPath;
        // Called only to register the RRC paths. The header it finds is ignored so that rrhPath
        // wins; collectPaths uses a local variable, so the field set above is not overwritten.
        findHeaderPath(resourcePaths);
        if (isValid()) {
            createCompiler();
        }
    }

    void createMissingFiles() {
        // Creates empty files for registered RRC paths that do not exist. A failure is reported
        // and the remaining paths are still processed.
        Iterator iter = pathToFile.keySet().iterator();

        while (iter.hasNext()) {
            String path = (String)iter.next();
            try {
                File f = new File(path);

                if (!f.exists()) {
                    f.createNewFile();
                }
            } catch (IOException ioe) {
                ide.showError(ioe.toString());
            }
        }
    }

    /**
     * Find header path.
     * 
     * @param pathsToResources The paths to parse out the header path for
     */
    String findHeaderPath(AbstractCollection pathsToResources) {
        if (pathsToResources == null) {
            return null;
        }
        return collectPaths(pathsToResources.iterator());
    }

    /**
     * Given an iterator over paths to resources find any header file for use as <code>headerPath</code>.
     * 
     * @param iter An iterator over a set of resource paths.
     */
    String collectPaths(Iterator iter) {
        // Clears earlier registrations, so each call replaces the set of RRC paths rather than
        // adding to it. Paths are canonicalized so that the keys match the canonical paths
        // loadFile puts; if that fails, the given path is used. Extension tests are case sensitive
        // and other files are ignored. With several .rrh paths, the last one wins.
        pathToFile.clear();
        String headerPath = null;
        while (iter.hasNext()) {
            String path = (String)iter.next();

            if (path == null) {
                // Skip null entries
                continue;
            }

            File f = new File(path);
            try {
                path = f.getCanonicalPath();
            } catch (IOException ioe) {
                // Just use the given version
            }

            if (path.endsWith(".rrh")) {
                headerPath = path;
            } else if (path.endsWith(".rrc")) {
                // Registered without a file; it is loaded later
                pathToFile.put(path, null);
            }
        }
        return headerPath;
    }

    String getHeaderPath() {
        return headerPath;
    }

    ResourceFile getHeaderFile() {
        return headerFile;
    }

    ResourceFile getCurrentFile() {
        return currentFile;
    }

    boolean hasCurrentFile() {
        return (currentFile != null);
    }

    /**
     * The file's path must equal the header path exactly, and a null file is rejected too.
     */
    void setHeaderFile(ResourceFile rFile) throws IDEError {
        // Need to verify that this file at least has the same name of the one
        // we think should be here
        if ((rFile != null) && (rFile.getFilePath().equals(getHeaderPath()))) {
            headerFile = rFile;
        } else {
            throw new IDEError(ide.getResourceString("REErrorGivenHeaderFileIsWrong") + " <"
                    + rFile + ">");
        }
    }

    /**
     * @return A sorted Vector of paths
     */
    Vector getSortedPaths() {
        Iterator iter = pathToFile.keySet().iterator();
        Vector paths = new Vector();
        while (iter.hasNext()) {
            String p = (String)iter.next();
            if (p != null) {
                paths.add(p);
            }
        }
        Collections.sort(paths);
        return paths;
    }

    /**
     * @return The paths, one per line
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator iter = pathToFile.keySet().iterator();

        while (iter.hasNext()) {
            sb.append((String)iter.next());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * @return A sorted Vector of the loaded ResourceFile objects
     */
    Vector getRrcFiles() {
        Collection col = pathToFile.values();
        Vector v = new Vector(col);
        // Vector.remove(Object) drops one null per call and returns true while it found one, so
        // the loop removes every path that is not yet loaded.
        while (v.remove(null)) {
            // Simply remove all of the null's from the list
        }
        sortByName(v);
        return v;
    }

    static void sortByName(Vector v) {
        Collections.sort(v, new Comparator() {
            public int compare(Object o1, Object o2) {
                if ((o1 == null) || (o2 == null)) {
                    return -1;
                }
                String one = ((ResourceFile)o1).toString();
                String two = ((ResourceFile)o2).toString();
                if ((one == null) || (two == null)) {
                    return -1;
                }
                return one.compareTo(two);
            }
        });
    }

    boolean isValid() {
        // pathToFile is created with the object and never set to null, so validity rests on the
        // header path. The error is shown only when that path is missing.
        boolean b = ((pathToFile != null) && (headerPath != null));
        if (!b && (headerPath == null)) {
            ide.showErrorResource("ResourceCompilerExceptionRRHFilesNull");
        }
        return b;
    }

    void createCompiler() {
        compiler = new ResourceCompiler(headerPath);
        compiler.load();
    }

    ResourceCompiler getCompiler() {
        return compiler;
    }

    /**
     * Update locale. Update the actively referenced locale in the compiler object.
     */
    void updateLocale(ResourceFile rFile) { /* extract the locale from this file */
        if (rFile == null) {
            return;
        }

        if (rFile.isHeader()) {
            // Set the compiler at the root level
            compiler.selectRoot();
            return;
        }

        // An unresolvable locale leaves the compiler selection unchanged.
        Locale loc = rFile.resolveLocale();
        if (loc == null) {
            return;
        }
        compiler.selectLocale(loc);
    }

    void updateCompilerFor(File f) {
        if (f == null) {
            return;
        }

        String filePath = f.getPath();
        // Chosen by the extension of the path as given.
        if (filePath.endsWith(".rrh")) {
            compiler.selectRoot(); // Root level file
        } else if (filePath.endsWith(".rrc")) {
            compiler.selectLocale(ResourceFile.localeFromFileName(f));
        }
    }

    ResourceFile getFileByPath(String key) {
        return (ResourceFile)pathToFile.get(key);
    }

    HashMap copyPathMap() {
        // Shallow copy: the ResourceFile objects stay shared with this bundle.
        return (HashMap)pathToFile.clone();
    }

    // Creates a temporary line with the given key (not added anywhere) and returns the
    // matching line of the file, if any
    static ResourceLine createLine(String key, ResourceFile rFile) {
        if ((key == null) || (rFile == null)) {
            return null;
        }

        // The probe carries only the key and an empty value, and is never added to a file's lines.
        ResourceLine rLine = new ResourceLine(null, rFile, key, "");
        return findLine(rLine, rFile);
    }

    /**
     * Search the given file for the existence of the given line. This was written to speed up line
     * by line compares
     */
    static ResourceLine findLine(ResourceLine rLine, ResourceFile rFile) {
        if ((rLine == null) || (rFile == null)) {
            return null;
        }
        int index = -1;
        // Matching uses ResourceLine.equals through Vector.indexOf. The file's own line is
        // returned rather than the probe, so changes made through it reach the file.
        if ((index = rFile.getLines().indexOf(rLine)) != -1) {
            return (ResourceLine)rFile.getLines().elementAt(index);
        }
        return null;
    }

    /**
     * Return the keys in the current header file for the application of this bundle. This is used
     * to compare against the RRC keys to determine if any new keys exist
     */
    HashSet getHeaderKeys() {
        // Returns null without a header file. Lines without a key are skipped.
        if (headerFile == null) {
            return null;
        }
        int count = headerFile.getLineCount();
        HashSet rrhKeys = new HashSet();
        for (int i = 0; i < count; i++) {
            ResourceLine rLine = headerFile.getLineAt(i);
            String key = rLine.getKey();
            if (key != null) {
                rrhKeys.add(key);
            }
        }
        return rrhKeys;
    }

    /**
     * Compares the version of the given line with the version of the matching line in the current
     * file. Lines that have no match are treated as up to date.
     */
    boolean isLineUpToDate(ResourceFile rFile, ResourceLine rLine) throws IDEError {
        // Requires a current file. A line with no match, or a null line, counts as up to date;
        // otherwise the versions must be equal.
        ResourceFile olFile = getCurrentFile();
        if (olFile == null) {
            throw new IDEError(ide.getResourceString("ResourceEditorLocaleDoesNotExist"));
        }

        // Then, the key
        ResourceLine olLine = findLine(rLine, olFile);
        if ((olLine == null) || (rLine == null)) {
            // The line does not exist
            return true;
        }
        return (olLine.getVersion() == rLine.getVersion());
    }

    static boolean hasLineKey(ResourceFile rFile, ResourceLine rLine) {
        return hasKey(rFile, rLine.getKey());
    }

    /**
     * Search this resource file (and its hierachry) for a local key reference
     */
    static boolean hasKey(ResourceFile rFile, String key) {

        // Current file check
        if (rFile.hasKeyRecursive(key)) {
            return true;
        }
        // Parent resource
        if (rFile.isRootLocale()) {
            return false;
        }

        // Upper resources are checked in the order linkFamilies added them, so for a country file
        // the language file comes before the root.
        Vector p = rFile.getUpperResources();
        int pcount = p.size();

        for (int i = 0; i < pcount; i++) {
            rFile = (ResourceFile)p.elementAt(i);
            if (rFile.hasKeyRecursive(key)) {
                return true;
            }
        }
        return false; // Nothing found yet
    }

    /**
     * Assumes a properly ordered RRC list
     */
    void linkFamilies() {
        // Relies on the name order from getRrcFiles. A root-locale file starts a family, and a
        // language-only file links under the latest root. Any other file links under the latest
        // language-only file and the root, or under the root alone when no language-only file came
        // before it. Links are cleared first, so calling this again rebuilds them instead of
        // duplicating them.
        ResourceFile currentRoot = null;
        ResourceFile current1st = null;
        if (pathToFile.size() < 1) {
            return;
        }

        getHeaderFile();

        Vector rrcFiles = (Vector)getRrcFiles().clone();
        int size = rrcFiles.size();
        for (int i = 0; i < size; i++) {
            ResourceFile resource = (ResourceFile)rrcFiles.elementAt(i);

            if (resource != null) {
                resource.clearLinks();

                if (resource.isRootLocale()) { // Start a new family
                    currentRoot = resource;
                } else if (resource.isLanguageOnly()) {
                    current1st = resource;
                    if (currentRoot != null) {
                        currentRoot.addLowerResource(resource);
                        resource.addUpperResource(currentRoot);
                    }
                } else if (current1st != null) {
                    // This has to link with current1st
                    current1st.addLowerResource(resource);
                    resource.addUpperResource(current1st);
                    if (currentRoot != null) {
                        resource.addUpperResource(currentRoot);
                    }
                } else if (currentRoot != null) {
                    currentRoot.addLowerResource(resource);
                    resource.addUpperResource(currentRoot);
                }
            }
        }
        if (currentRoot == null) {
            return;
        }
        HashSet headerKeys = getHeaderKeys();
        Iterator hIter = headerKeys.iterator();

        while (hIter.hasNext()) {
            String testKey = (String)hIter.next();

            currentRoot.hasKeyRecursive(testKey);
        }
    }

    private static boolean isComplete(ResourceFile rFile) {
        if ((rFile == null) || !rFile.checkRealFile() || !rFile.isEditable()) {
            // Not in a state to handle the modification
            return false;
        }
        return true;
    }

    /**
     * Interface for an operation that should be applied on all applicable files for a particular
     * key.
     */
    abstract class KeyOperation {
        String key;

        /**
         * Constructor.
         * 
         * @param key The key affected by this operation.
         */
        KeyOperation(String key) {
            if (key == null) {
                throw new IllegalArgumentException("The resource key cannot be null");
            }
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Apply the modification.
         * 
         * @param rFile The file to apply the modification on.
         * @param rLine The line in that file which corresponds to the key this operation affects.
         */
        abstract void apply(ResourceFile rFile, ResourceLine rLine);
    }

    /**
     * Apply an operation to all files that contain a specified key.
     * 
     * @param operation The code to execute for each applicable line in the bundle
     */
    private void forEachFile(KeyOperation operation) {
        // RRC files are processed in name order, then the header. The updating flag is set only
        // for the length of this pass.
        updating = true;
        // The RRC files first, then the header file
        Vector rrcFiles = getRrcFiles();
        int size = rrcFiles.size();
        for (int i = 0; i < size; i++) {
            ResourceFile resourceFile = (ResourceFile)rrcFiles.elementAt(i);
            applyToFile(resourceFile, operation);
        }
        ResourceFile rrhFile = getHeaderFile();
        applyToFile(rrhFile, operation);
        updating = false;
    }

    private void applyToFile(ResourceFile resourceFile, KeyOperation operation) {
        // A file that is null, lacks the key, is not a real file or is not editable is left
        // unchanged. Only files that are changed get marked as changed.
        if (resourceFile == null) {
            return; // Nothing to update
        }
        ResourceLine rLine = createLine(operation.getKey(), resourceFile);
        if (rLine == null) {
            return; // Key not found/used in this file
        }
        resourceFile.ensureLoaded();
        if (!isComplete(resourceFile)) {
            return; // File not in valid state to proceed
        }
        // Update
        operation.apply(resourceFile, rLine);
        resourceFile.setChanged(true);
    }

    /**
     * Update a key.
     * 
     * @param key The key to update
     */
    void updateVersion(String key) {
        forEachFile(new KeyOperation(key) {
            void apply(ResourceFile rFile, ResourceLine rLine) {
                // fix the version
                rLine.setVersion(rFile.getVersionOf(rLine));
            }
        });
    }

    /**
     * Remove a key from the bundle.
     * 
     * @param key The key to remove
     */
    void removeKeyLines(final String key) {
        forEachFile(new KeyOperation(key) {
            void apply(ResourceFile rFile, ResourceLine rLine) {
                // Removes the first line equal to rLine.
                rFile.getLines().remove(rLine);
            }
        });
    }

    /**
     * Reset a key in the bundle to be a vector. In other words, reset all associated values for
     * this key in all bundle files.
     * 
     * @param key The key to reset
     */
    void resetKey(final String key) {
        forEachFile(new KeyOperation(key) {
            void apply(ResourceFile rFile, ResourceLine rLine) {
                rLine.convertToVector();
                rLine.touch();
            }
        });
    }

    /**
     * Flag a key in the bundle to be a string/normal value. In other words, flag all associated
     * values of this key in all bundle files.
     * 
     * @param key The key to flag
     */
    void flagKey(String key) {
        forEachFile(new KeyOperation(key) {
            void apply(ResourceFile rFile, ResourceLine rLine) {
                rLine.convertToString();
                rLine.touch();
            }
        });
    }

    /**
     * Rename a key in the bundle.
     * 
     * @param oldKey The old key
     * @param nKey The new key
     */
    void renameKey(final String oldKey, final String nKey) {
        final String newKey = nKey;
        // A null key or an empty new key makes this a no-op. Files are selected by the old key.
        if ((oldKey == null) || (newKey == null) || (newKey.length() == 0)) {
            return;
        }
        forEachFile(new KeyOperation(oldKey) {
            void apply(ResourceFile rFile, ResourceLine rLine) {
                rLine.setKey(newKey, false);
                rLine.touch();
            }
        });
    }

    /**
     * Loads a file into this bundle, reusing the IDE's registered resource file if there is one.
     * 
     * @param f
     * @return ResourceFile
     * @throws IDEError
     */
    ResourceFile loadFile(File f) throws IDEError {
        // A missing file gives null and is not registered. The canonical file is the registry key,
        // so all bundles share one ResourceFile per file. An already registered file is not parsed
        // again, only moved to this bundle.
        if (f == null) {
            return null;
        }
        if (!f.exists()) {
            return null;
        }

        // Ensure this is a clean file object
        f = Util.canonicalFile(f);

        // Check if this file is already registered with the IDE
        ResourceFile resourceFile = ide.findResourceFile(f);
        if (resourceFile == null) {
            resourceFile = parseFile(f);

            // Put this file into the global storage
            ide.registerResourceFile(f, resourceFile);
        }

        if (!resourceFile.isCurrentBundle(this)) {
            resourceFile.setBundle(this);
        }

        try {
            String path = f.getCanonicalPath();
            // An .rrc is recorded under its canonical path, replacing the null placeholder from
            // collectPaths. An .rrh replaces the header path and file. Other files are returned
            // but not recorded.
            if ((path != null) && path.endsWith(".rrc")) {
                pathToFile.put(path, resourceFile);
            } else if ((path != null) && path.endsWith(".rrh")) {
                // The header needs to be reset here
                headerPath = path;
                headerFile = resourceFile;
            }
        } catch (IOException ioe) {
            // We at least have a resource file
        }

        return resourceFile;
    }

    /**
     * Import a RRC file into this bundle and not allow the IDE to set any locale
     */
    ResourceFile parseFile(File f) throws IDEError {
        /* read the file into lines */
        Vector lines = new Vector();
        // The compiler locale is chosen from the file name before compiling, because compiled data
        // lands in whichever locale is selected; afterwards it is reselected from the resolved
        // locale. An IOException is wrapped in IDEError.
        try {
            FileInputStream in = new FileInputStream(f);
            IDEFile.readSourceLines(ide, null, in, lines);
            in.close();
        } catch (IOException e) {
            throw new IDEError(e);
        }

        // Load the compiler with the data
        updateCompilerFor(f);

        IDEResourceCompiler.compileLines(ide, this, f.getPath(), lines);

        // Create the resource file object
        ResourceFile resourceFile = new ResourceFile(ide, new Vector(), f, this);

        // Create the resource lines of the file using the compiler output
        loadLines(resourceFile);

        // Re-fix the compiler for loading next file
        updateLocale(resourceFile);

        return resourceFile;
    }

    /**
     * Given a resource file, load it's line contents
     * 
     * @param rFile The current resource file to load the lines for.
     */
    void loadLines(ResourceFile rFile) throws IDEError {
        // Replaces all lines of the file with compiler output for the currently selected locale. A
        // header gets one line per compiler id, plus its package name, original locale and value,
        // and must then pass setHeaderFile's path check. An RRC gets one line per entry of its
        // locale's bundle, in hashtable order. updateOriginalFlags reads the header file, so the
        // header must be loaded before any RRC.
        if (rFile == null) {
            return;
        }
        rFile.getLines().clear();

        if (rFile.isHeader()) {
            Enumeration enu = compiler.getIds();
            while (enu.hasMoreElements()) {
                String idString = (String)enu.nextElement();
                ResourceHeaderItem rItem = compiler.getItem(idString);
                rFile.getLines().add(createLineFromItem(rItem, rFile));
            }

            rFile.setPackageName(compiler.getPackageName());
            rFile.setOriginalLocale(compiler.getOriginalLocale());
            rFile.setValue(compiler.getHeaderValue(), false);

            // Reset the header file now
            setHeaderFile(rFile);
        } else {

            /* create resource lines from the data */
            Hashtable bundle = compiler.getBundle(rFile.resolveLocale());
            Enumeration enu = bundle.elements();

            ResourceEntry rid = null;
            while (enu.hasMoreElements()) {
                rid = (ResourceEntry)enu.nextElement();
                rFile.getLines().add(createLineFromRid(rid, rFile));
            }
        }

        updateOriginalFlags();
    }

    /*
     * Enumerate over files in bundle and set the parsed flag and known original locale
     */
    void updateOriginalFlags() {
        // Among the loaded RRC files, each whose tab name equals the header's original locale is
        // marked parsed, refreshed and made currentFile, so the last match wins. All other files
        // are marked unparsed. With no original locale or no match, currentFile becomes null.
        String nlr = getHeaderFile().getOriginalLocale();
        ResourceFile rFile = null;
        String abbr = "";
        Vector rrc = getRrcFiles();
        int size = rrc.size();
        boolean isOriginal = false;
        for (int i = 0; i < size; i++) {
            rFile = (ResourceFile)rrc.elementAt(i);
            abbr = ResourceEditorContents.tabNameFor(ide, rFile);

            // Both could possibly be null
            if ((nlr != null) && (nlr.length() != 0) && nlr.equals(abbr)) {
                rFile.setParsed(true);
                currentFile = rFile;
                isOriginal = true;
                rFile.refreshValues();
            } else {
                rFile.setParsed(false);
            }
        }
        if (!isOriginal) { // No file for the original locale was found
            currentFile = null;
        }
    }

    private ResourceLine createLineFromRid(ResourceEntry rid, ResourceFile rFile) {
        ResourceLine rLine = new ResourceLine(ide, rFile);
        rLine.setKey(rid.getKey(), false);
        rLine.applyValue(rid.getValue(), false);
        rLine.setVersion(rid.getVersion());
        rLine.setError(rid.getError());
        rLine.setComment(rid.getComment(), false);
        rLine.setIde(ide);
        return rLine;
    }

    private ResourceLine createLineFromItem(ResourceHeaderItem ri, ResourceFile rFile) {
        ResourceLine rLine = new ResourceLine(ide, rFile);
        rLine.setKey(ri.getKey(), false);
        rLine.setVersion(ri.getVersion());
        rLine.applyValue(ri.getValue(), false);
        rLine.setId(ri.getId()); rLine.setComment(ri.getDetail(), false);
        rLine.setIde(ide);
        return rLine;
    }

    /**
     * Fetch the most recent explicit errors from the target file. These are errors for the current
     * bundle and the currently "in use" file.
     */
    Vector getErrors(ResourceFile rFile) {
        // If the compiler isn't created there won't be any errors
        if (compiler == null) {
            return null;
        }
        // Returns null when there is no compiler or no error table for the file's locale. Null
        // entries are skipped, and the lines built here are not added to the file.
        Hashtable errs = compiler.getErrors(rFile.resolveLocale());
        if (errs == null) {
            return null;
        }
        Vector newErrs = new Vector();
        ResourceEntry rid = null;
        Enumeration enu = errs.keys();
        while (enu.hasMoreElements()) {
            rid = (ResourceEntry)errs.get(enu.nextElement());
            if (rid == null) {
                continue;
            }
            newErrs.add(createLineFromRid(rid, rFile));
        }
        return newErrs;
    }

    private void removeFile(ResourceFile rFile) {
        if (rFile == null) {
            return;
        }
        // Removing through the values view deletes the whole first entry mapping to rFile, so its
        // path is no longer registered.
        Collection col = pathToFile.values();
        // There should only be 1 anyway...
        col.remove(rFile);
    }

    private String headerPath = null; // Header (RRH) file path
    private ResourceFile headerFile;
    private ResourceFile currentFile; // The file of the header's original locale, if found
    private IDE ide;
    private ResourceCompiler compiler;
    private HashMap pathToFile = new HashMap(); // String->ResourceFile
    private boolean updating;

    // ---- members the editor, the command line and the database call ----

    /**
     * The file of the header's original locale (null if there is none).
     */
    ResourceFile getOriginalFile() {
        return getCurrentFile();
    }

    ResourceFile getOriginalLocaleFile() {
        return getCurrentFile();
    }

    ResourceFile getRootFile() {
        return getCurrentFile();
    }

    /**
     * -generate writes every locale file of the bundle, so the missing ones are created first.
     */
    void prepareForGenerate() {
        createMissingFiles();
    }

    String getPath() {
        return getHeaderPath();
    }

    Vector getResourceFiles() {
        return getRrcFiles();
    }

    /**
     * True if the header or a locale file has changes not saved yet.
     */
    boolean isModified() {
        if ((headerFile != null) && headerFile.isChanged()) {
            return true;
        }
        Vector rrc = getRrcFiles();
        for (int i = 0; i < rrc.size(); i++) {
            if (((ResourceFile)rrc.elementAt(i)).isChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks up a changed original locale of the header.
     */
    void refresh() {
        updateOriginalFlags();
    }
}
