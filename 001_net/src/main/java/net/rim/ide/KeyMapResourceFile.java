package net.rim.ide;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.Util;

class KeyMapResourceFile extends KeyMapFile {

    // Constants
    private static final int ROW_COUNT = 3;
    private static final int BYTE_MASK = 0xff;

    // Hierarchical location information
    private boolean root;
    private boolean firstLevel;
    private boolean secondLevel;

    // Used to populate locale, country, and variant
    private Locale locale;
    private String packageName;

    // Used to build the hierarchy
    private Vector childKeyMaps = new Vector();
    private Vector parentKeyMaps = new Vector();

    // The actual table data
    private Hashtable keyLines = new Hashtable();
    private boolean _hasChanged; //if map has changed
    private boolean _canEdit;
    private KeyMapUtil keyMapUtil;

    /**
     * @see KeyMapFile#readSourceLines(FileInputStream, Vector)
     */
    void readSourceLines(FileInputStream in, Vector lines) throws IDEError {
        IDEFile.readSourceLines(_ide, this, in, lines);
        // The lines are handed on after the shared reader has filled them.
        sourceLinesRead(lines);
    }
    
    // ============================================================
    // Constructors
    // ============================================================

    KeyMapResourceFile(IDE ide, Vector lines, File file, IDEKeyMapBundle bundle) {
        super(ide, lines, file, bundle);
        init();
        try {
            // Failure is rethrown unchecked because the constructor does not declare IDEError.
            keyMapUtil = KeyMapUtil.getKeyMapUtil(ide);
        } catch (IDEError e) {
            throw new RuntimeException(e);
        }
    }

    // ========================================================
    // Initialization
    // ========================================================

    /**
     * Initializes hierarchy information. Hierarchy information is based on locale.
     */
    void init() {

        locale = getLocale();
        String country = getCountry();
        String language = getLanguage();
        String variant = getVariant();

        // getCountry and the related getters return null when the locale is null, so the length
        // checks here require that getLocale returned a locale.
        if (country.length() == 0 && language.length() == 0) {
            root = true;
        } else if (language.length() != 0 && country.length() == 0) {
            firstLevel = true;
        } else if (language.length() != 0 && country.length() != 0
                && variant.length() == 0) {
            secondLevel = true;
        }
    }

    // ================================================================
    // Key Image File Manipulation Methods
    // ================================================================

    /**
     * Returns the cell corresponding to the key object.
     * 
     * @return the KeyCell, or null if none exists
     */
    KeyCell getCell(String key) {
        String keyCode = KeyMapUtil.extractKeyCodeFromKey(key);
        String status = KeyMapUtil.extractStatusFromKey(key);

        return getCell(keyCode, status);
    }

    /**
     * Returns the KeyCell corresponding to the key code and status.
     * 
     * @param keyCode The key code of the table entry to retrieve.
     * @param status The status of the table entry to retrieve.
     * @return the KeyCell, or null if none exists.
     */
    KeyCell getCell(String keyCode, String status) {
        KeyLine kl = null;
        if (keyCode != null) {
            kl = (KeyLine) keyLines.get(keyCode);
        }

        if (kl == null) {
            return null;
        } else {
            return kl.getCell(status);
        }
    }

    /**
     * Sets the value of the KeyCell at the intersection of keyCode and map status.
     * 
     * @param keyCode The key code of the KeyCell to set.
     * @param status The map status of the value to set.
     * @param value The new value of the KeyCell.
     */
    void setCell(String keyCode, String status, String value) {
        KeyLine kl = getKeyLine(keyCode);
        if (kl == null) {
            kl = new KeyLine(this, keyCode);
            // A missing key line is created on demand, so setCell never fails for an unknown key
            // code.
            keyLines.put(keyCode, kl);
        }
        kl.setCell(status, value);
    }

    /**
     * Sets the value of the KeyCell at the intersection of keyCode and map status.
     * 
     * @param key The combination of the key code and the map status of the value to
     * set.
     * @param value The new value of the KeyCell.
     */
    void setCell(String key, String value) {
        setCell(KeyMapUtil.extractKeyCodeFromKey(key),
                KeyMapUtil.extractStatusFromKey(key), value);
    }

    /**
     * Returns the character representation of the cell.
     * 
     * @param keyCode The key code of the cell to retrieve.
     * @param status The status of the cell to retrieve.
     * @param searchParent Search ancestors if no value found in this cell
     * @return A String representing the value of the KeyCell.
     */
    String getCellValue(String keyCode, String status, boolean searchParent) {
        KeyCell kc = getCell(keyCode, status);
        String result = kc != null ? kc.getValue() : null;
        // A value that is null, empty or starts with NUL counts as undefined and falls through to
        // the nearest ancestor. The recursion ends at a map with no lower-level parent.
        if (result == null || result.length() == 0 || result.charAt(0) == '\0') {
            if (searchParent) {
                KeyMapResourceFile closestParent = getClosestParentOrAncestorMap();
                if (closestParent != null) {
                    result = closestParent.getCellValue(keyCode, status,
                            searchParent);
                }
            }
        }
        return result;
    }

    /**
     * Returns the cached Locale, or the one derived from the resource file path.
     */
    Locale getLocale() {
        if (locale != null) {
            return locale;
        }
        return getLocale(new File(getFilePath()));
    }

    /**
     * Utility method to provide locale info for new maps.
     */
    static Locale getLocale(File file) {
        return ResourceFile.localeFromFileName(file);
    }

    /**
     * Returns the locale string e.g. en_GB
     */
    String getStrLocale() {
        return getLocale().toString();
    }

    /**
     * Return the country part of the Locale
     */
    String getCountry() {
        if (locale == null) {
            return null;
        }
        return locale.getCountry();
    }

    /**
     * Return the language part of the Locale
     */
    String getLanguage() {
        if (locale == null) {
            return null;
        }
        return locale.getLanguage();
    }

    /**
     * Return the variant part of the Locale
     */
    String getVariant() {
        if (locale == null) {
            return null;
        }
        return locale.getVariant();
    }

    // ============================================================
    // Location-Related Methods
    // ============================================================

    /**
     * Returns whether the map is a root level map.
     * 
     * @return a boolean flag.
     */
    boolean isRoot() {
        return root;
    }

    /**
     * Returns whether the map is a first level map. Each map is a first level map if it
     * is declared with a language, but no country.
     * 
     * @return A boolean flag.
     */
    boolean isFirstLevel() {
        return firstLevel;
    }

    /**
     * Returns whether the map is a second level map.
     * 
     * @return a boolean flag.
     */
    boolean isSecondLevel() {
        return secondLevel;
    }

    // ===========================================================
    // Hierarchy Methods
    // ===========================================================
    /**
     * Adds the keymap to the collection of child KeyMaps.
     * 
     * @param lowerKeyMap The KeyMap to add to the collection.
     */
    void addChildKeyMap(KeyMapResourceFile lowerKeyMap) {
        childKeyMaps.add(lowerKeyMap);
    }

    /**
     * Adds the keymap to the collection of parent KeyMaps.
     * 
     * @param parent The KeyMap to add to the collection.
     */
    void addParentKeyMap(KeyMapResourceFile parent) {
        parentKeyMaps.add(parent);
    }

    /**
     * Returns a new Vector containing all the child KeyMaps.
     * 
     * @return a clone of the Vector of child keymaps.
     */
    Vector getChildKeyMaps() {
        return (Vector) childKeyMaps.clone();
    }

    /**
     * Returns a new Vector containing all the parent KeyMaps.
     * 
     * @return a clone of the Vector of parent keymaps.
     */
    Vector getParentKeyMaps() {
        return (Vector) parentKeyMaps.clone();
    }

    /**
     * Returns the parent or ancestor KeyMap with the maximum hierarchy level less than
     * the current map.
     * 
     * @return the KeyMap at the next highest level than this map, or null if no map can
     * be found.
     */
    KeyMapResourceFile getClosestParentOrAncestorMap() {
        KeyMapResourceFile result = null;
        int currentLevel = getHierarchyLevel();
        int closestLevel = 0;
        for (int i = 0; i < parentKeyMaps.size(); i++) {
            KeyMapResourceFile parentMap = (KeyMapResourceFile) parentKeyMaps
                    .elementAt(i);
            int parentLevel = parentMap.getHierarchyLevel();
            // This picks the parent with the highest level still below this map's level. The >=
            // means that on a tie the later parent in the list wins, and a level-0 root qualifies
            // because closestLevel starts at 0.
            if ((parentLevel < currentLevel) && (parentLevel >= closestLevel)) {
                closestLevel = parentLevel;
                result = parentMap;
            }
        }
        return result;
    }

    /**
     * Return the hierarchy level of this file
     * 
     * @return int 0 for root, 1 for first level, 2 for second level, 3 for third level
     */
    int getHierarchyLevel() {
        if (root) {
            return 0;
        } else if (firstLevel) {
            return 1;
        } else if (secondLevel) {
            return 2;
        } else {
            return 3; //third level
        }
    }

    /**
     * Clears the contents of the lower and upper key maps.
     */
    void clearKeyMaps() {
        childKeyMaps.clear();
        parentKeyMaps.clear();
    }

    //=================================================================
    // Whole-Hashtable Methods
    //=================================================================

    /**
     * Returns whether the current key object is set in the table.
     * 
     * @param fullKey The key to check.
     * @return boolean representing whether the key is contained in the table.
     */
    boolean containsKey(String fullKey) {
        if (fullKey == null) {
            return false;
        }

        KeyLine line = getKeyLine(KeyMapUtil.extractKeyCodeFromKey(fullKey));
        if (line == null) {
            return false;
        }

        KeyCell cell = line.getCell(KeyMapUtil.extractStatusFromKey(fullKey));
        if (cell == null) {
            return false;
        }

        // A cell with an empty value still counts as containing the key. Only a null value from
        // getValue(true) excludes it.
        String value = cell.getValue(true);
        if (value == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns whether the value of the cell is defined in the table.
     * 
     * @param fullKey The fullKey to check.
     * @return boolean representing whether the value is contained in the table.
     */
    boolean containsValueForKey(String fullKey) {
        if (!containsKey(fullKey)) {
            return false;
        } else if ( // $NON-NLS-1$
        getKeyLine(KeyMapUtil.extractKeyCodeFromKey(fullKey)).getCell(
                KeyMapUtil.extractStatusFromKey(fullKey)).getValue().equals("")) {
            return false;
        }

        return true;
    }

    /**
     * Returns the sorted keys of all cells in the keymap that have a non-empty value.
     * 
     * @return a Vector of the keys of all non-empty cells.
     */
    Vector getKeyList() {
        Vector keyCells = getSortedCells();
        Vector keys = new Vector();
        int size = keyCells.size();
        for (int i = 0; i < size; i++) {
            KeyCell kCell = (KeyCell) keyCells.elementAt(i);
            // Cells with empty values are left out, so the returned keys are the non-empty ones in
            // sorted order.
            if (!kCell.getValue().equals("")) {
                keys.addElement(kCell.getKey());
            }
        }

        return keys;
    }

    //=============================================================
    // Key Line Manipulation Methods
    //=============================================================

    /**
     * Returns the KeyLine corresponding to the key code.
     * 
     * @param keyCode The code of the KeyLine to look up.
     * @return The KeyLine associated with the passed in key code.
     */
    KeyLine getKeyLine(String keyCode) {
        return (KeyLine) keyLines.get(keyCode);
    }

    /**
     * This method sets the Line label and values to the passed in KeyLine. If an
     * existing line is currently associated with the label, it will be replaced.
     * 
     * @param keyCode The label of the KeyLine to set.
     * @param line The KeyLine associated with the label.
     */
    void setKeyLine(String keyCode, KeyLine line) {
        keyLines.put(keyCode, line);
        // The line is also told its new key code so its cells' keys stay consistent with the table
        // entry.
        line.setKeyCode(keyCode, true);
    }

    /**
     * Adds a KeyLine to the keymap table, if it is not already present. If an existing
     * line is currently associated with the label, it will not be replaced.
     * 
     * @param keyCode The label of the KeyLine to add.
     */
    void addKeyLine(String keyCode) {
        if (keyLines.get(keyCode) != null) {
            return;
        }

        keyLines.put(keyCode, new KeyLine(this, keyCode));
    }

    /**
     * Changes a KeyLine in the keymap table. This means removing the one with the old
     * label, and adding the new one with the replacement label.
     * 
     * @param oldKeyCode The old label of the KeyLine to replace.
     * @param newKeyCode The new label of the KeyLine to add.
     */
    void changeKeyLine(String oldKeyCode, String newKeyCode) {
        if (oldKeyCode == null || newKeyCode == null) {
            return;
        }

        KeyLine okl = getKeyLine(oldKeyCode);

        if (okl == null) {
            // key line doesn't exist in map, nothing to change
            return;
        }

        KeyLine nkl = getKeyLine(newKeyCode);
        // A rename onto an existing code is silently ignored so the other line is not overwritten.
        if (nkl != null) {
            // key line exists for new key, nothing to change
            return;
        }

        // The old entry is removed before the line is re-keyed, so the same KeyLine is never
        // stored under both codes.
        removeKeyLine(oldKeyCode);

        setKeyLine(newKeyCode, okl);
    }

    /**
     * Remove a KeyLine from the table based on its label.
     * 
     * @param keyCode The code of the KeyLine to remove.
     */
    void removeKeyLine(String keyCode) {
        keyLines.remove(keyCode);
    }

    /**
     * Remove the status from all of the table keylines.
     * 
     * @param status The status to remove.
     */
    void removeStatus(String status) {
        Enumeration kLines = keyLines.keys();
        while (kLines.hasMoreElements()) {
            String keyCode = (String) kLines.nextElement();
            // Rather than deleting cells, this blanks the status on each line, so the lines remain
            // in the table.
            setCell(keyCode, status, ""); //$NON-NLS-1$
        }
    }

    /**
     * Remove all KeyCodes from the passed in label
     * 
     * @param keyCode The code of the KeyLine to clear.
     */
    void clearKeyLine(String keyCode) {
        KeyLine line = getKeyLine(keyCode);
        // This throws NullPointerException when no line exists for the code.
        line.clearLine();
    }

    /**
     * Clears a single KeyCell.
     * 
     * @param key The key including the KeyCode (keyLine label) and KeyStatus (keyArr
     * index) to clear.
     */
    void removeKeyCell(String key) {
        KeyLine kl = getKeyLine(KeyMapUtil.extractKeyCodeFromKey(key));
        // This throws NullPointerException when the key's line does not exist.
        kl.setCell(KeyMapUtil.extractStatusFromKey(key), "");
    }

    /**
     * Return a Vector containing every cell in the map, sorted by key.
     */
    private Vector getSortedCells() {
        Vector cells = new Vector();
        Enumeration keyLineEnum = keyLines.elements();
        while (keyLineEnum.hasMoreElements()) {
            KeyLine kl = (KeyLine) keyLineEnum.nextElement();
            Vector klCells = kl.getCells();
            for (int i = 0; i < klCells.size(); i++) {
                cells.addElement(klCells.elementAt(i));
            }
        }

        Collections.sort(cells, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                String key1 = ((KeyCell) obj1).getKey();
                String key2 = ((KeyCell) obj2).getKey();
                // Sorting by full key gives a stable output order for getAllLines and getKeyList,
                // independent of Hashtable order.
                return key1.compareTo(key2);
            }
        });

        return cells;
    }

    //===============================================================
    // Bundle Methods
    //===============================================================

    /**
     * Returns the name of the package of this file
     */
    String getPackage() {
        if (packageName != null) {
            return packageName;
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Sets the package for this file
     */
    void setPackage(String p) {
        packageName = p;
    }

    // =================================================================
    // Validation Methods
    // =================================================================

    /**
     * Looks to see whether the key combination translates to a character, either in
     * this map or in all of its child maps.
     * 
     * @param fullKey The key to test.
     * @return True if the key translates into a character string, otherwise false.
     */
    boolean validate(String fullKey) {
        if (!containsValueForKey(fullKey)) {
            Vector children = getChildKeyMaps();
            if (children.size() == 0) {
                return false;
            }

            for (int i = 0; i < children.size(); i++) {
                KeyMapResourceFile child = (KeyMapResourceFile) children
                        .elementAt(i);
                // A key is valid only if every child that lacks it can resolve it through its own
                // children. A leaf without the value fails.
                if (!child.validate(fullKey)) {
                    return false;
                }
            }
        }

        return true;
    }

    public String toString() {
        String strLocale = getStrLocale();
        // getStrLocale never returns null, since toString on a Locale does not. A missing locale
        // fails earlier, in getLocale().
        if (strLocale == null) {
            return ""; //$NON-NLS-1$
        }

        return strLocale;
    }

    //================================================================
    //Methods involved with output in bundle building of KeyMap files.
    //================================================================

    private boolean inComment = false;

    /**
     * Return the string (single line) for a given kCell, ready to be written out.
     * 
     * @param kCell the cell to format
     * @return the formatted line, or null if the cell is broken or has no source line
     */
    String getLineString(KeyCell kCell) {
        String line = ""; //$NON-NLS-1$

        if (kCell.getError() != null) // broken line
        {
            return null;
        } else {

            line = kCell.getSourceLine();

            if (line == null) {
                return null;
            }
            // track whether we are inside a block comment
            if (line.indexOf("/*") != -1) { //$NON-NLS-1$
                inComment = true;
            }

            if (line.indexOf("*/") != -1) { //$NON-NLS-1$
                inComment = false;
            }

            // Lines inside a block comment, or lines holding a line comment, get a trailing
            // newline so the next entry is not joined onto the comment.
            if (inComment && !line.endsWith(KeyCell.NEWLINE)) {
                // for commented lines, the last line might not contain a new line
                line = line + KeyCell.NEWLINE;
            } else if (line.indexOf("//") != -1 //$NON-NLS-1$
                    && !line.endsWith(KeyCell.NEWLINE)) {
                line = line + KeyCell.NEWLINE;
            }

        }
        return line;
    }

    /**
     * Returns the formatted source lines of all cells in the map, sorted by key.
     * Broken cells and cells without a source line are skipped.
     */
    Vector getAllLines() {
        Vector cells = getSortedCells();
        int size = cells.size();
        Vector allLines = new Vector();

        for (int i = 0; i < size; i++) {
            KeyCell kCell = (KeyCell) cells.elementAt(i);
            String formattedLine = getLineString(kCell);
            if (formattedLine != null) {
                allLines.add(formattedLine);
            }
        }

        return allLines;
    }

    List extractSymbolGroups() {
        List result = new ArrayList();
        result.addAll(collectSymbolGroups("ALT_SHIFT"));
        result.addAll(collectSymbolGroups("ALT_CTRL_SHIFT"));
        return result;
    }

    /**
     * Collect the symbol groups included in the table with respect to a particular
     * status (ALT_SHIFT or ALT_CTRL_SHIFT)
     * 
     * @param status the status to collect the symbol groups for
     * @return a List of Maps from key code to symbol character, one per group
     */
    private List collectSymbolGroups(String status) {
        List result = new ArrayList();
        int[][] keyCodes = getSymbolKeyCodes();
        for (int i = 0; i < keyCodes.length; i++) {
            for (int j = 0; j < keyCodes[i].length; j++) {
                if (keyCodes[i][j] != 0) // zero means no key code
                {
                    String keyCode = keyMapUtil.getKeyCodeString(new Integer(
                            keyCodes[i][j]));
                    KeyCell kc = getCell(keyCode, status);
                    String symbols = kc != null ? kc.getValue() : null;
                    if (symbols == null) {
                        continue;
                    }
                    // Character k of a key's value goes into group k. For example, the value "ab"
                    // on one key puts 'a' in group 0 and 'b' in group 1, and groups are created as
                    // needed.
                    for (int k = 0; k < symbols.length(); k++) {
                        if (k > result.size() - 1) {
                            result.add(new HashMap());
                        }
                        Map symbolGroup = (Map) result.get(k);
                        symbolGroup.put(keyCode, new Character(symbols
                                .charAt(k)));
                    }
                }
            }
        }

        // Check parents to see if they have enabled symbol groups that we have obliterated
        KeyMapResourceFile parent = getClosestParentOrAncestorMap();
        // Parent groups are compared only if this map defines at least one group. An empty result
        // inherits the parent's groups unchanged.
        if (result.size() > 0 && parent != null) {
            List parentSymbolGroups = parent.collectSymbolGroups(status);
            // Zero or negative when this map has at least as many groups as its parent, so no
            // filler is added. Otherwise each missing group is appended as a disabled marker, so
            // the child does not silently inherit groups it overrides.
            int numGroupsToDisable = parentSymbolGroups.size() - result.size();
            for (int i = 0; i < numGroupsToDisable; i++) {
                Map disabledGroup = new HashMap();
                disabledGroup.put("VK_NULL", new Character('0'));
                result.add(disabledGroup);
            }
        }

        return result;
    }

    /**
     * Set the specific character combination for the given symbol group and keyCode.
     * 
     * @param symbolGroupNumber - column
     * @param keyCode - row
     */
    void setSymbol(int symbolGroupNumber, String keyCode, char symbol) {
        autoCheckout();
        // The edit is dropped when checkout did not make the file writable.
        if (!canModify()) {
            return;
        }

        // Symbol group columns are stored under the status SYMBOL_GROUP_n.
        String status = new StringBuffer().append("SYMBOL_GROUP_").append(
                symbolGroupNumber).toString();
        String key = KeyMapUtil.makeKey(status, keyCode);
        setCell(key, String.valueOf(symbol));

        setChanged(true);
    }

    private int[][] getSymbolKeyCodes() {
        // One row per VK_HELP status: 0 for NONE, 1 for SHIFT, 2 for CTRL.
        int[][] keyCodes = new int[ROW_COUNT][];
        keyCodes[0] = getHelpKeyCodes(0);
        keyCodes[1] = getHelpKeyCodes(1);
        keyCodes[2] = getHelpKeyCodes(2);
        return keyCodes;
    }

    private int[] getHelpKeyCodes(int row) {
        String keyCode = "VK_HELP";
        String status;
        switch (row) {
            case 1:
                status = "SHIFT";
                break;
            case 2:
                status = "CTRL";
                break;
            default:
                status = "NONE";
                break;
        }

        String value = getCellValue(keyCode, status, true);
        // A missing VK_HELP cell means that row contributes no key codes.
        if (value == null) {
            return new int[0];
        }
        int[] result = new int[value.length()];
        for (int i = 0; i < result.length; i++) {
            // Each character of the help-key cell is taken as a numeric key code, which
            // getKeyCodeString turns into a key-code name.
            result[i] = value.charAt(i);
        }
        return result;
    }

    private int countSymbolGroups() {
        int[][] keyCodes = getSymbolKeyCodes();
        int result = 0;
        // Counts SYMBOL_GROUP_1, SYMBOL_GROUP_2, ... in order and stops at the first group that is
        // neither flagged disabled nor has a symbol on any help key. A gap therefore ends the
        // count, so later groups are not counted even if they are defined.
        groupLoop: for (int status = 1;; status++) {

            String statusStr = new StringBuffer().append(
                    "SYMBOL_GROUP_").append(status).toString();

            //Count symbols and make sure cells exist in this table.
            // Also check to see if symbol group has been flagged as disabled
            String enableFlag = getCellValue("VK_NULL", statusStr, true);

            if (enableFlag != null && enableFlag.length() > 0
                    && enableFlag.charAt(0) != '\0') {
                // The flag cell holds hex text, e.g. "0" means disabled. Non-hex text throws
                // NumberFormatException out of save().
                int flag = Integer.parseInt(enableFlag, 16);

                // zero is the disabled flag
                if (flag == 0) {
                    result++;
                    continue groupLoop;
                }
            }

            for (int i = 0; i < keyCodes.length; i++) {
                for (int j = 0; j < keyCodes[i].length; j++) {
                    if (keyCodes[i][j] != 0) {
                        String keyCode = keyMapUtil
                                .getKeyCodeString(new Integer(keyCodes[i][j]));
                        String symbol = getCellValue(keyCode, statusStr, true);
                        if (symbol != null && symbol.length() > 0) {
                            // found a defined key combo, group is defined...
                            result++;
                            continue groupLoop;
                        }
                    }
                }
            }
            break;
        }
        return result;
    }

    /**
     * Update the meta-data and return a flag indicating whether it changed
     * 
     * @param newValue the new meta-data value
     * @return true if the meta-data value changed
     */
    private boolean setMetaDataIfChanged(String newValue) {
        // The bundle's meta-data header is ensured before the VK_NULL/NONE cell is read or
        // written.
        _bundle.addMetaDataHeader();
        String oldValue = getMetaData();
        setMetaData(newValue);
        // True when the value differs, including a change from null to non-null. An equal value
        // still gets rewritten, but is not reported as a change.
        return oldValue == null ? newValue != null
                : !oldValue.equals(newValue);
    }

    /**
     * Return the symbol group count in hexadecimal as a String
     */
    private String getSymbolGroupCountHex() {
        int numberSymbolGroups = countSymbolGroups();
        // Only the low byte is kept. For example, 300 groups (0x12C) are written as "2c".
        return Integer.toHexString(numberSymbolGroups & BYTE_MASK);
    }

    /**
     * Get the meta-data in the map (String). Meta data is stored in VK_NULL None.
     */
    private String getMetaData() {
        KeyCell cell = getCell("VK_NULL", "NONE");
        return cell != null ? cell.getValue() : null;
    }

    /**
     * Set the meta data using a String. All other meta data is overwritten. Meta-data is
     * stored as a hex, single byte int in the VK_NULL None cell.
     * 
     * @param value the new meta-data value
     */
    private void setMetaData(String value) {
        setCell("VK_NULL", "NONE", value);
    }

    /**
     * Get the meta-data value (int).
     */
    private int getMetaDataValue() {
        String metaData = getMetaData();
        int result = 0;
        if (metaData != null) {
            // This parses the meta-data as decimal, but setMetaDataIfChanged writes it in hex. For
            // a count of 16 the stored text is "10", which reads back here as 10.
            int metaDataInt = Integer.parseInt(metaData);
            // ensure only the first byte is a non-zero value
            result = metaDataInt & BYTE_MASK;
        }
        return result;
    }

    /**
     * First updates the meta-data if any symbol groups on this map have changed. Next
     * looks at child maps and updates them if the current meta-data value is different
     * to what they have. If the map is changed and a read-only child exists it will
     * report an error and stop processing any further child maps.
     */
    void save(boolean explicit) throws IDEError {
        // Children are examined only when this map's own symbol group count changed.
        if (setMetaDataIfChanged(getSymbolGroupCountHex())) {
            Vector children = getChildKeyMaps();
            for (int i = 0; i < children.size(); i++) {
                KeyMapResourceFile child = (KeyMapResourceFile) children
                        .elementAt(i);
                //Do not reference the child metaData via getMetaDataValue
                // because the child may not have a metaData value set.

                String oldMetaDataValue = child.getMetaData();
                // An empty stored value counts the same as none, so "" and null do not trigger a
                // needless checkout.
                if (oldMetaDataValue != null
                        && oldMetaDataValue.length() == 0) {
                    oldMetaDataValue = null;
                }
                String newMetaDataValue = child.getSymbolGroupCountHex();
                // A child whose count equals this map's is treated as inheriting it, so its own
                // meta-data is cleared to null rather than duplicated.
                if (Util.nullSafeEquals(newMetaDataValue, getMetaData())) {
                    newMetaDataValue = null;
                }
                if (!Util.nullSafeEquals(oldMetaDataValue, newMetaDataValue)) {
                    //need to update child, check it out
                    child.autoCheckout();
                    // The first read-only child that needs an update stops the loop. Later
                    // children are not updated, and the header and super.save are skipped.
                    if (!child.canModify()) {
                        _ide.error("ErrorChildMapUpdate");
                        return;
                    }
                    child.setMetaData(newMetaDataValue);
                    child.setChanged(true);
                }
            }
        }
        // The header is saved before super.save, so a dirty header is written even when the file
        // body is unchanged.
        if (getHeader().isDirty()) {
            try {
                getHeader().save(true);
            } catch (IDEError e) {
                throw new RuntimeException(e);
            }
        }

        super.save(explicit);
    }

}
