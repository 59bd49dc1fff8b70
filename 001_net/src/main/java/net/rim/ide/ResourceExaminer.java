package net.rim.ide;

import net.rim.ide.core.IDEError;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Matcher;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * ResourceExaminer provides methods for processing, analyzing and generating
 * reports about resource bundles. ResourceExaminer operates on compiled resource
 * bundle (IDEResourceBundle) instances.
 */
class ResourceExaminer
{
    private IDE ide;

    private IDEResourceBundle bundle;

    // the list of resource files processed during the compile/analysis.
    private Vector resourceFiles = new Vector();

    // the file produced by compiling the bundle.
    private ResourceFile compiledFile;

    private boolean compiled = false;

    private static final String indent = "  ";

    private KeySearchListener keySearch;

    private FindReplace findReplace;

    private static ObjectCounter instanceCounter = new ObjectCounter("ResourceExaminer");

    public void finalize() throws Throwable {
        // The counter drops only when the garbage collector finalizes an instance, so it counts
        // instances not yet collected.
        instanceCounter.add(-1);
        super.finalize();
    }

    public ResourceExaminer(IDE ide, IDEResourceBundle bundle) {
        instanceCounter.add(1);
        this.ide = ide;
        this.bundle = bundle;
    }

    public ResourceExaminer(IDE ide) {
        this(ide, null);
    }

    // re-compile the bundle. return success
    boolean compile() {
        if (bundle == null) {
            ide.showErrorResource("ResourceBundleError");
            return false;
        }
        try {
            // compileBundle gets the shared resourceFiles Vector that every later check reads
            // through getResourceFiles().
            compiledFile = IDEResourceCompiler.compileBundle(ide, bundle, resourceFiles, true);
            // compiled reports whether the latest compile succeeded.
            compiled = true;
        }
        catch (IDEError error) {
            compiled = false;
            System.err.println("*** Error. compile failed:" + error);
            new Throwable().printStackTrace();
            ide.showError(error.toString());
        }
        return compiled;
    }

    ResourceFile getCompiledFile() {
        return compiledFile;
    }

    IDEResourceBundle getBundle() {
        return bundle;
    }

    Vector getResourceFiles() {
        return resourceFiles;
    }

    private void checkCompiled() {
        // Every check that calls this needs an earlier successful compile(); otherwise it fails
        // with an unchecked RuntimeException.
        if (!compiled) {
            throw new RuntimeException(ide.getResourceString("ResourceCompilerException"));
        }
    }

    // keeps only the resource files matching one of the given locales
    void filterLocales(Vector localeList) {
        checkCompiled();

        // A null list leaves the files unchanged.
        if (localeList == null)
            return;
        Vector keep = new Vector();
        int numLocales = localeList.size();
        int numRFiles = getResourceFiles().size();
        // first: filter out all resource files which aren't in the desired
        // locale list
        for (int i = 0; i < numRFiles; i++) {
            ResourceFile rFile = (ResourceFile) getResourceFiles().elementAt(i);
            String fileName = rFile.toString();
            for (int j = 0; j < numLocales; j++) {
                String locale = (String) localeList.elementAt(j);
                // allow the root locale to be kept, if specified
                if (locale.equalsIgnoreCase("root") && rFile.isRootLocale()) {
                    keep.add(rFile);
                    break;
                }
                // A locale matches by file-name suffix, so "de" keeps any file whose name ends in
                // "de". The break keeps a file from being added twice when several locales match
                // it.
                if (fileName.endsWith(locale)) {
                    keep.add(rFile);
                    break;
                }
            }
        }
        // The shared list is refilled in place, and every later check sees only the kept files. An
        // empty locale list leaves it empty.
        getResourceFiles().clear();
        getResourceFiles().addAll(keep);
    }

    /**
     * Computes and returns the path of the given file relative to the
     * workspace file.
     */
    private String getRelativePath(ResourceFile rFile) throws IDEError {
        File rf = rFile.getFile();
        File wf = ide.requireWorkspaceFiles().getWorkspaceFile();
        return Util.relativePath(rf, wf);
    }

    /**
     * Obtains the base name of the resource bundle: the file name of the
     * given file's header resource without its .rrh extension.
     */
    String getBaseName(ResourceFile rFile) {
        String name = rFile.getParentResource().getFileName();
        // Assumes the name ends in ".rrh": "Main.rrh" gives "Main". A name shorter than four
        // characters throws StringIndexOutOfBoundsException.
        return name.substring(0, name.length() - ".rrh".length());
    }

    /**
     * Searches the workspace for the given key.
     */
    void searchForKey(String aKey) {
        searchForKeyWithComments(aKey, false);
    }

    void searchForKeyWithComments(String aKey, boolean searchIncludesComments) {
        FindReplace find = getFindReplace();
        FindListener findListener = new FindListener() {
            public void searchResults(File f, int lineno, String matchedText, int offset, int length, String text) {
                clearOutput(false);
            }
        };
        findListener.setSearchString(aKey);
        findListener.setIncludeComments(searchIncludesComments);
        find.setFindListener(findListener);
        // now, just retire into the shadows for a while ...
        // must synchronize on 'findListener' object !!!
        synchronized (findListener) {
            find.startQuietSearch();
            // Same blocking rule as in searchBundleKeysWithComments: this thread waits until
            // findListener is notified, and an interrupt just returns.
            try {
                findListener.wait();
            }
            catch (InterruptedException ie) {
                // skip
            }
        }
    }

    // lazy instantiation of the IDE's FindReplace object.
    FindReplace getFindReplace() {
        // One FindReplace per examiner is shared by plain and key searches, and each search
        // installs its own listener on it.
        if (findReplace == null) {
            findReplace = new FindReplace(ide);
        }
        return findReplace;
    }

    /**
     * Searches the project for uses of the keys in the given bundle name.
     * Parameters:
     * - the project
     * - the given naming bundle for the resources to search (e.g. Project)
     * - whether or not searches must match the resource header name as part of the key (requiring MainResource.CONSTANT_ONE, for example)
     */
    void searchBundleKeys(WorkspaceFilesContents filesContents, WorkspaceProjectNode projectNode, String bundleName,
        boolean doStrictMatch) {
        searchBundleKeysWithComments(filesContents, projectNode, bundleName, doStrictMatch, false);
    }

    void searchBundleKeysWithComments(WorkspaceFilesContents filesContents, WorkspaceProjectNode projectNode,
        String bundleName, boolean doStrictMatch, boolean searchIncludesComments) {
        if (projectNode == null)
            return;
        // must get the file path for the rrh header; namely, where bundleName
        // is referenced
        ResourceSet rs = projectNode.getResourceSet();
        String path = rs.findPath(projectNode, bundleName);
        // Returning here leaves the keySearch of any earlier bundle in place, so reportUnusedKeys
        // still reports that bundle.
        if (path == null)
            return;
        FindReplace find = getFindReplace();
        // build the keyword search listener in the specified bundle name, and
        // get header path
        if (keySearch == null || !keySearch.getBundleName().equals(bundleName)) {
            keySearch = new KeySearchListener(ide, bundleName, path, projectNode, filesContents, doStrictMatch);
            // turn off display of the results; only unused keys are wanted
            keySearch.doDisplayResults(false);
        }
        find.setFindListener(keySearch);
        // use a pattern of the group of all keys to be searched. If there are
        // none, leave
        String key = keySearch.buildKeyPattern();
        // With no unused keys left, no search is started and the caller does not block.
        if (key == null) {
            return;
        }
        // plug the pattern into the listener and search
        keySearch.setSearchString(key, true);
        keySearch.setIncludeComments(searchIncludesComments);
        keySearch.setProject(projectNode);
        // now, just retire into the shadows for a while ...
        // must synchronize on 'keySearch' object !!!
        synchronized (keySearch) {
            find.startQuietSearch();
            // wait must run while holding the lock on the same object, or it throws
            // IllegalMonitorStateException. The caller blocks until another thread notifies
            // keySearch; an interrupt ends the wait silently with whatever has been recorded so
            // far.
            try {
                keySearch.wait();
            }
            catch (InterruptedException ie) {
                // skip
            }
        }
    }

    // print the bundle name and its unused keys from the last key search, if
    // there are any
    void reportUnusedKeys() {
        if (keySearch == null) {
            return;
        }
        String bundle = keySearch.getBundleName();
        Vector unused = keySearch.getUnusedKeys();
        if (unused.size() == 0) {
            return;
        }
        printObject(bundle);
        printList(unused);
    }

    /**
     * Convenience routine computing a true key for a resource bundle name and
     * desired simple key for that bundle. E.g. passing "Main" and "KEY_ONE"
     * computes "MainResource.KEY_ONE".
     */
    static String resourceKey(String bundleName, String key) {
        StringBuffer sb = new StringBuffer(bundleName);
        sb.append("Resource.");
        sb.append(key);
        return sb.toString();
    }

    /**
     * KeySearchListener implements a FindListener for searching (and processing) bundle keys. Listeners are built on specific bundle names.
     * - the listener builds a regular expression which can match any of the keys
     * - a key counts as used once a match for it has been recorded
     */
    class KeySearchListener extends FindListener
    {
        HashMap keyStatus = new HashMap();

        IDE ide;

        String bundleName;

        String rrhPath;

        WorkspaceProjectNode projectNode;

        WorkspaceFilesContents filesContents;

        String pendingKey;

        int minKeyLength = -1;

        KeySearchListener(IDE ide, String bundleName, String rrhPath, WorkspaceProjectNode projectNode,
            WorkspaceFilesContents filesContents, boolean doStrictMatch) {
            this.ide = ide;
            this.bundleName = bundleName;
            this.rrhPath = rrhPath;
            this.projectNode = projectNode;
            this.filesContents = filesContents;
            try {
                loadKeys(doStrictMatch);
            }
            catch (IDEError idee) {
                idee.printStackTrace();
            }
        }

        /**
         * Called to report a match to the search listener.
         * - 'f' is the file that matched, and lineno is line of match.
         * - 'sourceText' is the full text
         * - 'matchedText' is the substring matched in the full text
         * - 'offset' is the starting position for the match in the full text
         * - 'length' is the number of characters in the match
         */
        public void searchResults(File f, int lineno, String matchedText, int offset, int length, String sourceText) {
            recordMatch(matchedText, f.getPath());
            /*
             * Text following the match may contain further keys, so it is
             * matched again.
             * 
             * Take the text after the match; if it is blank or shorter than
             * the shortest remaining key, there is nothing more to find.
             */
            int index = sourceText.indexOf(matchedText);
            // The rest of the text starts after the first occurrence of matchedText in sourceText,
            // not at 'offset'. Each pass records a key before the pattern is rebuilt, so the
            // pattern shrinks and the recursion ends. For "A_KEY + B_KEY", the first call records
            // A_KEY and then rescans " + B_KEY" with a pattern that no longer holds A_KEY.
            String remainingText = sourceText.substring(index + matchedText.length(), sourceText.length());
            if (remainingText.trim().length() == 0) {
                return;
            }
            // minKeyLength still comes from the previous buildKeyPattern, which included the key
            // just recorded.
            if (remainingText.length() < minKeyLength) {
                return;
            }
            // if we get this far, there's a possibility for a recursive or
            // embedded match. Compile and match again
            String keys = buildKeyPattern();
            if (keys == null) {
                return;
            }
            setSearchString(keys, true);
            try {
                Pattern pattern = FindReplace.getListenerPattern(this);
                Perl5Matcher matcher = new Perl5Matcher();
                if (matcher.contains(new PatternMatcherInput(remainingText), pattern)) {
                    MatchResult result = matcher.getMatch();
                    searchResults(f, lineno, result.toString(), result.beginOffset(0), result.length(), remainingText);
                }
            }
            catch (IDEError idee) {
                Util.reportException(idee);
            }
        }

        /**
         * By calling the IDEResourceCompiler's method, returning a map of
         * entries from the generated file, save up the keys so (in the first
         * search pass) they are known to be unused.
         */
        void loadKeys(boolean doStrictMatch) throws IDEError {
            Hashtable keyToId = IDEResourceCompiler.readHeaderMap(ide, rrhPath, bundleName);
            // in the first pass, everyone's unused
            Set keys = keyToId.keySet();
            // A null value marks a key as unused; recordMatch later stores the path of the first
            // file that matched it.
            keyStatus = new HashMap(keys.size());
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                String txt = (String) iter.next();
                // Strict keys are stored in qualified form, e.g. "KEY_ONE" in bundle "Main"
                // becomes "MainResource.KEY_ONE", so only qualified references in the sources
                // count as uses.
                if (doStrictMatch) {
                    keyStatus.put(resourceKey(bundleName, txt), null);
                }
                else {
                    keyStatus.put(txt, null);
                }
            }
        }

        /**
         * Both constructs and returns a regular expression pattern as a String;
         * also records and caches the minimum string length used by matching terms in the constructed pattern.
         * Constructs a group by concatenating all accumulated key strings such that the search string is satisfied by any one of the set:
         * <pre>
         *  (a|b|c|...)
         * </pre>
         * If no keys are left and nothing is to be matched, returns null
         */
        String buildKeyPattern() {
            Vector unusedKeys = getUnusedKeys();
            int size = unusedKeys.size();
            // sort the keys
            Util.sortVector(unusedKeys);
            minKeyLength = -1;
            StringBuffer sb = new StringBuffer();
            if (size > 0) {
                sb.append("(");
                // The sorted keys are appended from last to first, so keys A, B, C give "(C|B|A)".
                // minKeyLength ends as the shortest key length, or stays -1 when there are no
                // keys.
                for (int i = size - 1; i >= 0; i--) {
                    String searchKey = (String) unusedKeys.elementAt(i);
                    int len = searchKey.length();
                    if (minKeyLength == -1 || len < minKeyLength) {
                        minKeyLength = len;
                    } // end-if
                    sb.append(searchKey);
                    if (i == 0) {
                        sb.append(")");
                    }
                    else {
                        sb.append("|");
                    } // end-if
                }
            } // end-if
            String key = sb.toString();
            // The buffer is empty only when no unused keys remain, so null means every loaded key
            // has been matched or none were loaded.
            if (key.length() == 0) {
                return null;
            } // end-if
            return key;
        }

        // the name of the bundle assigned to the receiver.
        String getBundleName() {
            return bundleName;
        }

        /**
         * Records a match for the given key and must be called each time the
         * key is used.
         */
        void recordMatch(String key, String text) {
            // don't replace previously matched entries (we just need one match)
            if (keyStatus.get(key) != null) {
                return;
            }
            // Only the first matching file is kept; later matches leave the stored path as it is.
            keyStatus.put(key, text);
        }

        /**
         * Returns a Vector of unused keys for the receiver's bundle.
         * An unused key is one with a null entry in 'keyStatus'
         */
        Vector getUnusedKeys() {
            Vector unused = new Vector();
            for (Iterator iter = keyStatus.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                if (keyStatus.get(key) == null) {
                    unused.add(key);
                }
            }
            return unused;
        }

    }

    /**
     * Ends a search over several projects. Each search waits for its own results, so nothing is
     * left pending here.
     */
    void complete() {
    }

    /**
     * Returns a Vector of all unused keys for the given bundle, or null if
     * the given bundle is not the one last searched.
     */
    Vector getUnusedKeys(String bundle) {
        if (keySearch == null) {
            return null;
        }
        if (!keySearch.getBundleName().equals(bundle)) {
            return null;
        }
        return keySearch.getUnusedKeys();
    }

    /**
     * Accepts a vector of (locale) strings, such as "de", "en", "fr_FR",
     * and reports those locales which have no resource file.
     * If 'createIfMissing' is true, the missing files are created next to the
     * first resource file, named after that file's base name, e.g.
     *
     * <path>\Main_de.rrc
     *
     * @param localeList Vector of strings with each element being the locale to be
     * checked e.g. (de, en, fr_FR)
     * @param createIfMissing boolean value indicating to create files if they are missing
     */
    void ensureLocaleFiles(Vector localeList, boolean createIfMissing) {
        checkCompiled();
        if (localeList == null) {
            return;
        }
        int numRFiles = getResourceFiles().size();
        Vector fileNameList = new Vector();
        for (int i = 0; i < numRFiles; i++) {
            ResourceFile rFile = (ResourceFile) getResourceFiles().elementAt(i);
            String localeCode = rFile.toString();
            fileNameList.add(localeCode);
        }
        // OK : Now we have a file list. Go thru the desired locale list and add
        // any files which don't exist
        int numLocales = localeList.size();
        Vector doesNotExist = new Vector();
        for (int i = 0; i < numLocales; i++) {
            String locale = (String) localeList.elementAt(i);
            // Locales are compared for exact equality with each file's toString(), unlike the
            // suffix match in filterLocales; empty strings are ignored.
            if (!fileNameList.contains(locale) && locale.length() != 0) {
                doesNotExist.add(locale);
            }
        }
        // OK : we have a list now. Create files if createIfMissing is set to
        // true.
        if (createIfMissing && numRFiles > 0) {
            ResourceFile rFile = (ResourceFile) getResourceFiles().elementAt(0);
            String fileName = rFile.getFileName();
            // Get the parent dir of the rrc file.
            String path = rFile.getFile().getParent();
            // The base name ends at the first "." or, failing that, the first "_".
            int sep = -1;
            // E.g. "Main.rrc" gives the base "Main", so locale "fr" creates <path>/Main_fr.rrc.
            sep = fileName.indexOf(".");
            if (sep == -1) {
                sep = fileName.indexOf("_");
            }
            if (sep != -1) {
                fileName = fileName.substring(0, sep);
            }
            for (int k = 0; k < doesNotExist.size(); k++) {
                String createFile = path + File.separator + fileName + "_" + doesNotExist.elementAt(k)
                    + ".rrc";
                try {
                    File f = new File(createFile);
                    // An existing file is logged and left untouched. An IOException is logged, and
                    // the remaining locales are still processed.
                    if (f.exists()) {
                        ResourceCmdLine.logInfo("File exists:   " + createFile);
                    }
                    else {
                        ResourceCmdLine.logInfo("Creating file: " + createFile);
                        f.createNewFile();
                    }
                }
                catch (IOException ioe) {
                    ResourceCmdLine.logInfo("Problem creating:" + createFile + "\n"
                        + ioe.toString());
                }
            }
        }
        // Finally, print the results.
        printResults(getCompiledFile(), doesNotExist);
    }

    void checkRootKeys() {
        checkCompiled();
        // find the root file; every other file is checked for missing keys
        Vector files = getResourceFiles();
        ResourceFile root = null;
        int count = files.size();
        // The last root-locale file in the list becomes the root. Other files are checked as the
        // loop reaches them, so their reports print before the root warning.
        for (int i = 0; i < count; i++) {
            ResourceFile rf = (ResourceFile) files.elementAt(i);
            if (rf.isRootLocale()) {
                root = rf;
            }
            else {
                checkKeysAgainst(bundle, getCompiledFile(), rf);
            }
        }
        if (root == null) {
            return;
        }
        // got the root. record each and every value according to the
        // compiled header file
        // if they're part of the root and have an entry, that's invalid;
        // so record the diagnostic
        Vector invalidKeys = new Vector();
        Vector headerLines = getCompiledFile().getLines();
        int lineCount = headerLines.size();
        for (int i = 0; i < lineCount; i++) {
            ResourceLine hLine = (ResourceLine) headerLines.elementAt(i);
            hLine.getKey();
            ResourceLine rootLine = root.getLine(hLine);
            // must always be empty. if not, record the diagnostic
            if (rootLine != null) {
                // A root entry with a non-empty value is reported as "KEY - value"; null or empty
                // values pass.
                if (rootLine.getValue() != null && (rootLine.getValue().toString().length() != 0)) {
                    invalidKeys.add(rootLine.getKey() + " - " + rootLine.getValue());
                }
            }
        }
        if (invalidKeys.size() > 0) {
            printObject(ide.getResourceString("ResourceCmdLineRootWarning"));
            printResults(root, invalidKeys);
        }
    }

    // print the keys of 'rrhFile' that have no entry in 'rFile'
    private void checkKeysAgainst(IDEResourceBundle bundle, ResourceFile rrhFile, ResourceFile rFile) {
        checkCompiled();
        Vector invalidKeys = new Vector();
        Vector headerLines = rrhFile.getLines();
        int lineCount = headerLines.size();
        for (int i = 0; i < lineCount; i++) {
            ResourceLine hLine = (ResourceLine) headerLines.elementAt(i);
            String key = hLine.getKey();
            if (!IDEResourceBundle.hasKey(rFile, key)) {
                invalidKeys.add(key);
            }
        }
        printResults(rFile, invalidKeys);
    }

    /**
     * Iterates thru each locale file of the bundle (i.e. not the original
     * bundle file) and sets the version of every non-header entry either to
     * zero or to the version the file holds for it, saving the file.
     */
    void updateVersions(boolean setToZero) {
        checkCompiled();
        ResourceFile oFile = bundle.getCurrentFile();
        if (oFile == null) {
            return;
        }
        Vector resources = getResourceFiles();
        // remove acts on the shared list itself, so the current file is gone from
        // getResourceFiles() for every later call on this examiner.
        resources.remove(oFile);
        int count = resources.size();
        for (int i = 0; i < count; i++) {
            ResourceFile rFile = (ResourceFile) resources.elementAt(i);
            int n = rFile.getLineCount();
            Vector lines = rFile.getLines();
            for (int j = 0; j < n; j++) {
                ResourceLine rLine = (ResourceLine) lines.elementAt(j);
                // Null lines and lines belonging to a header file are never versioned.
                if (rLine == null || rLine.getFile().isHeader()) {
                    continue;
                }
                try {
                    updateVersion(rFile, rLine, setToZero);
                }
                catch (IDEError idee) {
                    ide.showIdeError(idee);
                }
            }
        }
    }

    static void updateVersion(ResourceFile rFile, ResourceLine rLine, boolean setToZero) throws IDEError {
        // Null out the version or set it as per the file and save away
        if (!ResourceEditorContents.ensureWritable(rFile)) {
            return;
        }
        if (setToZero) {
            rLine.setVersion(0L);
        }
        else {
            rLine.setVersion(rFile.getVersionOf(rLine));
        }
        rFile.setChanged(true);
        rFile.saveFile(true);
    }

    /**
     * Iterates thru each bundle and warns about menu entries longer than
     * both the original entry and 29 characters.
     */
    void checkStringLengths() {
        checkCompiled();
        ResourceFile oFile = bundle.getCurrentFile();
        if (oFile == null) {
            return;
        }
        Vector resources = getResourceFiles();
        // Same in-place removal as in updateVersions.
        resources.remove(oFile);
        int count = resources.size();
        for (int i = 0; i < count; i++) {
            checkMenuLengths(oFile, (ResourceFile) resources.elementAt(i));
        }
    }

    private void checkMenuLengths(ResourceFile oFile, ResourceFile rFile) {
        Vector results = new Vector();
        Vector oLines = oFile.getLines();
        int count = oLines.size();
        for (int i = 0; i < count; i++) {
            ResourceLine oLine = (ResourceLine) oLines.elementAt(i);
            String oKey = oLine.getKey();
            // only validate menu items for lengths
            if (oKey.toLowerCase().indexOf("menu") == -1) {
                continue;
            }
            ResourceLine rLine = rFile.getLine(oKey);
            if (!rLine.isSingleValue()) {
                continue;
            }
            String oVal = oLine.getStringValue();
            String rVal = rLine.getStringValue();
            if (oVal == null || rVal == null) {
                continue;
            }
            int oLen = oVal.length();
            int rLen = rVal.length();
            // Both conditions must hold. An original of 20 with a translation of 31 warns; a
            // translation of 29 never warns; an original of 35 with a translation of 33 does not
            // warn.
            if (rLen > oLen && rLen > 29) {
                addFormatMismatch(ide.getResourceString("ResourceCmdLineStringLenDiff"), results, oKey,
                    oVal, rVal);
            }
        }
        printResults(rFile, results);
    }

    /**
     * Generates a hotkey report for each resource file.
     * The report finds hotkeys whose value is already used by another key.
     */
    void printHotkeyReport(boolean printKeyList, boolean printAllKeys) {
        checkCompiled();
        Vector resources = getResourceFiles();
        int count = resources.size();
        for (int i = 0; i < count; i++) {
            findHotkeyConflicts(getCompiledFile(), (ResourceFile) resources.elementAt(i), printKeyList, printAllKeys);
        }
    }

    // record hotkey conflicts in rFile relative to rrhFile parameters.
    private void findHotkeyConflicts(ResourceFile rrhFile, ResourceFile rFile, boolean printKeyList, boolean printAllKeys) {
        Vector results = new Vector();
        Hashtable hotkeys = new Hashtable();
        Vector headerLines = rrhFile.getLines();
        int lineCount = headerLines.size();
        ide.getResourceString("ResourceCmdLineHotkeyEmpty");
        String conflictPattern = ide.getResourceString("ResourceCmdLineHotkeyConflicts");
        for (int i = 0; i < lineCount; i++) {
            ResourceLine hLine = (ResourceLine) headerLines.elementAt(i);
            String key = hLine.getKey();
            ResourceLine rLine = rFile.getLine(key);
            if (!rLine.isSingleValue()) {
                continue;
            }
            String val = rLine.getStringValue();
            if (val == null) {
                continue;
            }
            int len = val.length();
            // Any one-character value is a hotkey; a two-character value counts only when the key
            // contains "HOTKEY" in any case. Header order decides ownership: the first key with a
            // value keeps it, and later keys with that value are reported against it. Values
            // compare case-sensitively, so "a" and "A" do not conflict.
            if (len == 1) {
                if (hotkeys.containsValue(val)) {
                    String matchingKey = findKeyByValue(hotkeys, val);
                    results.add(indent + Util.format3(conflictPattern, key, val, matchingKey));
                }
                else {
                    hotkeys.put(key, val);
                }
            }
            else if (len == 2) {
                if (key.toUpperCase().indexOf("HOTKEY") != -1) {
                    // Standard Hotkey
                    if (hotkeys.containsValue(val)) {
                        String matchingKey = findKeyByValue(hotkeys, val);
                        results.add(indent + Util.format3(conflictPattern, key, val, matchingKey));
                    }
                    else {
                        hotkeys.put(key, val);
                    }
                }
            }
        }
        boolean didPrint = false;
        // With printAllKeys, the hotkey table is printed instead of the conflicts. didPrint then
        // stays false, so the one-line key list is skipped.
        if (printAllKeys) {
            printHashResults(rFile, hotkeys);
        }
        else {
            didPrint = printResults(rFile, results);
        }
        if (didPrint && printKeyList) {
            // print all hotkeys as one line
            Vector keyList = new Vector(hotkeys.values());
            StringBuffer sb = new StringBuffer();
            sb.append(indent);
            sb.append(ide.getResourceString("ResourceCmdLineAllHotKeys"));
            int size = keyList.size();
            for (int i = 0; i < size; i++) {
                sb.append(keyList.elementAt(i));
                sb.append(" ");
            }
            printObject(sb);
        }
    }

    private String findKeyByValue(Hashtable table, Object value) {
        checkCompiled();
        // Each value is stored at most once, so at most one key can match.
        for (Enumeration enu = table.keys(); enu.hasMoreElements();) {
            String key = (String) enu.nextElement();
            Object valInTable = table.get(key);
            if (value.equals(valInTable)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Iterates thru each bundle and ensures that the format characters of the
     * translated string match the format characters of the root string
     * See ResourceExaminer.updateVersions
     */
    void checkFormatting() {
        checkCompiled();
        ResourceFile oFile = bundle.getCurrentFile();
        if (oFile == null) {
            return;
        }
        Vector resources = getResourceFiles();
        // Same in-place removal as in updateVersions.
        resources.remove(oFile);
        int count = resources.size();
        for (int i = 0; i < count; i++) {
            checkFormatPair(oFile, (ResourceFile) resources.elementAt(i));
        }
    }

    private void checkFormatPair(ResourceFile oFile, ResourceFile rFile) {
        Vector results = new Vector();
        Vector oLines = oFile.getLines();
        int count = oLines.size();
        for (int i = 0; i < count; i++) {
            ResourceLine oLine = (ResourceLine) oLines.elementAt(i);
            if (!oLine.isSingleValue()) {
                continue;
            }
            String oKey = oLine.getKey();
            String oVal = oLine.getStringValue();
            // Null or empty originals and translations are skipped, so the trailing check always
            // has at least one character on each side.
            if (oVal == null || oVal.length() == 0) {
                continue;
            }
            ResourceLine rLine = rFile.getLine(oKey);
            // A key missing from the translation prints a blank line and is not added to the
            // results.
            if (rLine == null) {
                ResourceCmdLine.printLine(ide.getResourceString("ResourceCmdLineBlankLine"));
                continue;
            }
            String rVal = rLine.getStringValue();
            if (rVal == null || rVal.length() == 0) {
                continue;
            }
            // The brace and apostrophe checks run only when the translation contains "{0}".
            if (rVal.indexOf("{0}") != -1) {
                boolean braceMissing = false;
                char c;
                char[] ca = rVal.toCharArray();
                for (int j = 0; j < ca.length; j++) {
                    c = ca[j];
                    // Each '{' must be followed by digits and then '}'. "{12}" and "{}" pass, and
                    // "{a}" fails. A '{' with no closing brace before the end fails through the
                    // index exception. Only the first brace error per value is reported.
                    if (c == '{') {
                        // lets get the next characters
                        try {
                            while (!braceMissing) {
                                j++;
                                c = ca[j];
                                if (Character.isDigit(c)) {
                                    continue;
                                }
                                if (c == '}') {
                                    break;
                                }
                                if (c != '}') {
                                    braceMissing = true;
                                }
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException e) {
                            braceMissing = true;
                        }
                    }
                    if (braceMissing) {
                        addFormatError(ide.getResourceString("ResourceCmdLineMessageFormatBracesError"),
                            results,
                            oKey,
                            rVal,
                            ide.getResourceString("ResourceCmdLineMessageFormatBracesHint"));
                        break;
                    }
                }
                int apos = rVal.indexOf("'");
                if (apos != -1) {
                    boolean quoteMissing = false;
                    ca = rVal.toCharArray();
                    // Only the first apostrophe is examined, and it passes only when doubled, as
                    // MessageFormat needs for a literal quote. So "don''t" passes, "don't" fails,
                    // and a trailing apostrophe fails through the index exception.
                    for (int k = 0; k < ca.length; k++) {
                        c = ca[k];
                        try {
                            if (c == '\'') {
                                k++;
                                c = ca[k];
                                if (c == '\'') {
                                    break;
                                }
                                else {
                                    quoteMissing = true;
                                    break;
                                }
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException e) {
                            quoteMissing = true;
                        }
                    }
                    if (quoteMissing) {
                        addFormatError(ide.getResourceString("ResourceCmdLineMessageFormatAposError"),
                            results,
                            oKey,
                            rVal,
                            ide.getResourceString("ResourceCmdLineMessageFormatAposHint"));
                    }
                }
            }
            // assertion: oVal and rVal are valid options
            // check strings from back to front. If any mismatch then bail and
            // report
            int oLen = oVal.length();
            int rLen = rVal.length();
            int len = Math.min(rLen, oLen);
            if (len == 0) {
                addFormatMismatch(ide.getResourceString("ResourceCmdLineFormatMismatch"),
                    results,
                    oKey,
                    oVal,
                    rVal);
            }
            // Starting at j = 1 compares the last characters, moving backwards while the original
            // has non-alphanumeric characters. At most len - 1 characters are compared, so
            // one-character values are never compared. "Save:" against "Sichern:" passes; "Save?"
            // against "Sichern" reports '?' and 'n'.
            for (int j = 1; j < len; j++) {
                char c = oVal.charAt(oLen - j);
                if (Character.isLetter(c) || Character.isDigit(c)) {
                    // start of next word reached or a digit. Stop
                    break;
                }
                char newC = rVal.charAt(rLen - j);
                if (newC != c) {
                    addFormatMismatchChars(ide.getResourceString("ResourceCmdLineFormatMismatch"),
                        results,
                        oKey,
                        oVal,
                        rVal,
                        c,
                        newC);
                    break;
                }
            }
        }
        printResults(rFile, results);
    }

    private void addFormatError(String header, Vector v, String key, String oVal, String rVal) {
        String pattern = ide.getResourceString("ResourceCmdLineMessageFormatPattern");
        v.add(Util.format4(pattern, header, key, oVal, rVal));
    }

    private void addFormatMismatch(String header, Vector v, String key, String oVal, String rVal) {
        String pattern = ide.getResourceString("ResourceCmdLineFormatMismatchPattern");
        v.add(Util.format4(pattern, header, key, oVal, rVal));
    }

    private void addFormatMismatchChars(String header, Vector v, String key, String oVal, String rVal, char o, char r) {
        StringBuffer sb = new StringBuffer();
        String pattern = ide.getResourceString("ResourceCmdLineFormatMismatchPattern");
        String pattern2 = ide.getResourceString("ResourceCmdLineFormatMismatchPatternChars");
        String info = Util.format4(pattern, header, key, oVal, rVal);
        info += Util.format2(pattern2, new Character(o), new Character(r));
        v.add(info);
    }

    /*
     * ================================== ResourceCmdLine usage &
     * implementation SUPPORT OF COMMAND LINE FUNCTIONALITY BELOW THIS POINT
     * ===================================
     */
    /**
     * Checks all resource files against the current bundle, optionally
     * printing the diagnostics and fixing up the files.
     */
    void checkAllFiles(boolean printReports, boolean fixupFiles) {
        checkAgainstBundle(bundle, getCompiledFile(), getResourceFiles(), printReports, fixupFiles);
    }

    /**
     * For each resource file record diagnostics for entries differing from the
     * original bundle and (optionally) print diagnostics generated for a file.
     */
    private void checkAgainstBundle(IDEResourceBundle bundle, ResourceFile rrhFile, Vector resourceFiles,
        boolean printReports, boolean fixupFiles) {
        checkCompiled();
        ResourceFile oFile = bundle.getCurrentFile();
        if (oFile == null) {
            return;
        }
        // compare all entries
        int count = resourceFiles.size();
        for (int i = 0; i < count; i++) {
            ResourceFile rFile = (ResourceFile) resourceFiles.elementAt(i);
            if (rFile.isParsed()) {
                continue;
            }
            Vector invalidLines = compareEntries(rrhFile, oFile, rFile, fixupFiles);
            if (printReports) {
                printResults(rFile, invalidLines);
            }
        }
    }

    /**
     * Compares the object and resource entries for each header entry:
     * - single or multiple value
     * - entry versions
     * - empty single values
     * - number of values (optionally padding the resource entry)
     */
    private Vector compareEntries(ResourceFile rrhFile, ResourceFile oFile, ResourceFile rFile, boolean fixupFiles) {
        checkCompiled();
        Vector invalidLines = new Vector();
        ResourceLine headerLine = null;
        ResourceLine olLine = null;
        ResourceLine rLine = null;
        // for each header entry, get bundle and file line( null if none
        // exists).
        // If exists for both but versions are not same, then record problem.
        // for non-singular values, ensure that the number of values matches
        Vector hLines = rrhFile.getLines();
        for (int i = 0; i < hLines.size(); i++) {
            headerLine = (ResourceLine) hLines.elementAt(i);
            olLine = IDEResourceBundle.findLine(headerLine, oFile);
            rLine = IDEResourceBundle.findLine(headerLine, rFile);
            // Keys absent from either file are not reported here.
            if (olLine == null || rLine == null) {
                continue;
            } // end-if there's no correspondence
            // A kind mismatch is reported once, and the other checks are skipped for that key.
            if (olLine.isSingleValue() != rLine.isSingleValue()) {
                invalidLines
                    .add(olLine.getKey() + " - " + ide.getResourceString("ResExEntriesDiffer"));
                continue;
            }
            // version mismatch?
            if (olLine.getVersion() != rLine.getVersion()) {
                // A key can be listed twice, once for its version and once for an empty value.
                invalidLines.add(olLine.getKey());
            }
            // number entry mismatch?
            if (rLine.isSingleValue()) {
                String txt = rLine.getStringValue();
                // missing entry error
                if (txt != null && txt.length() == 0) {
                    // Only an empty string counts as a missing entry; a null value is not
                    // reported.
                    invalidLines.add(olLine.getKey());
                }
            }
            else {
                // non-single-valued entry
                int oSize = olLine.getValues().size();
                int rSize = rLine.getValues().size();
                if (oSize != rSize) {
                    invalidLines.add(olLine.getKey() + " - "
                        + ide.getResourceString("ResExNumberEntriesDiffer"));
                    if (fixupFiles) {
                        // pad a shorter value list with placeholder entries,
                        // then reset the version to '0'
                        if (oSize > rSize) {
                            Vector rList = rLine.getValues();
                            int diff = oSize - rSize;
                            for (int j = 0; j < diff; j++) {
                                rList.add("??TRANSLATE??");
                            }
                            rLine.setValue(rList);
                        }
                        try {
                            updateVersion(rFile, rLine, true);
                        }
                        catch (IDEError idee) {
                            ide.showIdeError(idee);
                        }
                    }
                }
            }
        }
        return invalidLines;
    }

    /**
     * Prints paths of compiled files and each source resource file mapped to
     * the given resource file.
     */
    void listPaths() throws IDEError {
        checkCompiled();
        Vector paths = new Vector();
        // include the compiled header file
        paths.add(getRelativePath(getCompiledFile()));
        // get each source resource file path
        Vector resources = getResourceFiles();
        int count = resources.size();
        for (int j = 0; j < count; j++) {
            ResourceFile rf = (ResourceFile) resources.elementAt(j);
            paths.add(getRelativePath(rf));
        }
        printList(paths);
    }

    /**
     * If there are results, sorts and prints them. Returns whether or not
     * results were printed.
     */
    boolean printResults(ResourceFile rFile, Vector stringResults) {
        // With no results, not even the file header is printed.
        if (stringResults.size() < 1) {
            return false;
        }
        printFileHeader(rFile);
        // The caller's Vector is sorted in place, so its elements must be mutually comparable, as
        // the String results here are.
        Collections.sort(stringResults);
        printList(stringResults);
        ResourceCmdLine.printLine("");
        return true;
    }

    /**
     * For a Hashtable containing messages to print (not null), print a list
     * alphabetized by key. Returns whether or not anything was printed.
     */
    boolean printHashResults(ResourceFile rFile, Hashtable ht) {
        if (ht.size() < 1) {
            return false;
        }
        printFileHeader(rFile);
        printTable(ht);
        ResourceCmdLine.printLine("");
        return true;
    }

    /**
     * Prints a separator line followed by a relative file path for the given resource file.
     */
    void printFileHeader(ResourceFile rFile) {
        ResourceCmdLine.printLine("----");
        String path = null;
        try {
            path = getRelativePath(rFile);
        }
        catch (Throwable t) {
            // If the path cannot be computed, the error is shown and the header line is still
            // printed.
            ide.showError(t.toString());
        }
        ResourceCmdLine.printLine(path);
    }

    /**
     * Prints each object from the give vector of strings, with an indent
     */
    void printList(Vector stringResults) {
        int size = stringResults.size();
        for (int i = 0; i < size; i++) {
            ResourceCmdLine.printLine(indent + stringResults.elementAt(i).toString());
        }
    }

    /**
     * Prints each key and value from the give hashtable, sorted by key, with an indent
     */
    void printTable(Hashtable ht) {
        Vector keyList = new Vector(ht.keySet());
        Collections.sort(keyList);
        int size = keyList.size();
        for (int i = 0; i < size; i++) {
            Object key = keyList.elementAt(i);
            Object val = ht.get(key);
            ResourceCmdLine.printLine(indent + key + " - " + val);
        }
    }

    // centralized spot to print messages; prints "null" if the given object is null.
    void printObject(Object o) {
        ResourceCmdLine.printLine(o == null ? "null" : o.toString());
    }

    /**
     * Copies every non-empty entry of the new file that differs from the
     * original file into the original file, saves the original under its path
     * plus the reconcile extension, and exits.
     */
    void reconcileFile(String rrhPath, String origFilePath, String newFilePath) {
        checkCompiled();
        if (origFilePath == null || newFilePath == null || rrhPath == null) {
            return;
        }
        Vector v = getResourceFiles();
        // At least two resource files are needed. The first counts as the original when it is the
        // same file as origFilePath; otherwise the second does.
        ResourceFile test = (ResourceFile) v.elementAt(0);
        ResourceFile origResource;
        ResourceFile newResource;
        if (Util.sameFile(new File(test.getFilePath()), new File(origFilePath))) {
            origResource = test; // already compiled
            newResource = (ResourceFile) v.elementAt(1); // already compiled
        } // end-if first pair is orig, 2nd is other
        else {
            newResource = test; // already compiled
            origResource = (ResourceFile) v.elementAt(1); // already compiled
        }
        Vector lines = getCompiledFile().getLines();
        int count = lines.size();
        for (int i = 0; i < count; i++) {
            ResourceLine hLine = (ResourceLine) lines.elementAt(i);
            ResourceLine nLine = newResource.getLine(hLine.getKey());
            // Entries that are absent in the new file, or have no value or an empty one there, are
            // never copied.
            if (nLine == null || nLine.getValue() == null || nLine.getValue().toString().length() == 0 ||
                !origResource.getLines().contains(nLine)) {
                continue;
            } // end-if nLine not found in origResource
            ResourceLine oLine = origResource.getLine(hLine.getKey());
            // Entries whose value equals the original's are left alone.
            if (oLine != null && nLine.getValue().equals(oLine.getValue())) {
                continue;
            }
            String pattern = ide.getResourceString("ResourceCmdLineReconcileAdding");
            ResourceCmdLine.printLine(Util.format2(pattern, nLine.getKey(), nLine.getValue()));
            origResource.getLines().remove(nLine);
            oLine = nLine.copy();
            // The copy is re-pointed at the original file, because it is added to that file's
            // lines and saved with it.
            oLine.setFile(origResource); // INCREDIBLY important!
            // Copied entries always carry version 0.
            oLine.setVersion(0L); // reset version
            origResource.getLines().add(oLine);
        } // end-for copy changed entries from newResource into origResource
        String recExt = ide.getResourceString("ResourceCmdLineReconcileExt");
        try {
            // The save goes to origFilePath plus the reconcile extension, so the original path is
            // not overwritten. A save failure is printed, and the "saved as" line and
            // Util.exitNormally still follow.
            origResource.saveTo(new File(origFilePath + recExt));
        }
        catch (Throwable t) {
            ResourceCmdLine.printLine(t.toString());
        }
        ResourceCmdLine.printLine(ide.getResourceString("ResourceCmdLineReconcileSavedAs") + origFilePath + recExt);
        Util.exitNormally();
    }

}
