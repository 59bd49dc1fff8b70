package net.rim.ide;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.ObjectCounter;
import net.rim.sdk.text.EscapeConverter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class to manage/access keymap defaults
 */
public class KeyMapUtil {

	/**
	 * Kept from the first call to getKeyMapUtil; the IDE passed to later calls is ignored.
	 */
	private IDE ide;

	private static KeyMapUtil defaultInstance = null;

	public static String SEPARATOR = System.getProperty("file.separator");

	//the path used to find the key map defaults file with "\" replaced by the SEPARATOR
	private static String defaultsPath = "runtime\\tid\\config\\keymap_defaults.xml";

	//the full path of the keymap defaults file
	private File defaultsFile;

	private Hashtable keyCodeIds = new Hashtable();

	private Hashtable statusIds = new Hashtable();

	private Document document;

	/**
	 * Loads the defaults file during construction, so a missing or unreadable file means no
	 * instance is created and the IDEError reaches the caller.
	 */
	private KeyMapUtil(IDE ide) throws IDEError {
		ObjectCounter.add(this);
		this.ide = ide;
		loadDefaults();
	}

	public void finalize() throws Throwable {
		ObjectCounter.remove(this);
		super.finalize();
	}

	//factory method to ensure just one instance is ever created
	public static KeyMapUtil getKeyMapUtil(IDE ide) throws IDEError {
		// Only the first call creates the instance and loads the defaults file.
		if (defaultInstance == null) {
			defaultInstance = new KeyMapUtil(ide);
		}
		return defaultInstance;
	}

	/**
	 * The file is looked up relative to the parent of the IDE home path, with the path's
	 * backslashes replaced by the platform file separator.
	 */
	private void loadDefaults() throws IDEError {
		//get the path of the lynx directory
		String lynxPath = new File(ide.getHomePath()).getParent();
		//replace the "\" in the default path with the SEPARATOR
		String defaultFile = defaultsPath.replace("\\", SEPARATOR);
		//create the full path of the default file
		defaultsFile = new File(lynxPath + SEPARATOR + defaultFile);

		if (!(defaultsFile.exists())) {
			throw new IDEError("Key Map Defaults File Does Not Exist\n" + defaultsFile.getPath());
		}

		try {
			document = XMLUtils.parseDom(new FileInputStream(defaultsFile));
		} catch (Exception e) {
			throw new IDEError(e);
		}

		//find the needed elements
		Element keyCodes = (Element) document.getElementsByTagName("KeyCodes").item(0);
		// Both KeyCodes and Statuses elements must exist; otherwise item(0) returns null and
		// loadEntries throws a NullPointerException.
		Element statuses = (Element) document.getElementsByTagName("Statuses").item(0);

		//load the values
		loadEntries(keyCodes, keyCodeIds, "keycode");
		loadEntries(statuses, statusIds, "status");
	}

	//extracts the values from the document into the desired hashtable
	//element: the parent element of the subElems elements
	//table: the hashtable to put the strings and ids into
	//subElemsName: the name of the elements containing the values
	private static void loadEntries(Element element, Hashtable table, String subElemsName) {
		// Matches descendants at any depth, not just direct children. A repeated LABEL overwrites
		// the earlier entry. A missing CODE attribute reads as an empty string, which parseCode
		// rejects with a NumberFormatException.
		NodeList subElems = element.getElementsByTagName(subElemsName);
		for (int i = 0; i < subElems.getLength(); i++) {
			Element elem = (Element) subElems.item(i);
			String label = elem.getAttribute("LABEL");
			String codeStr = elem.getAttribute("CODE");
			int code = parseCode(codeStr);
			table.put(label, new Integer(code));
		}
	}

	//utility method to translate strings into integers
	//strVal: the string representation of an integer in either decimal or hexadecimal
	private static int parseCode(String strVal) {
		// "0x1b" gives 27 and "27" gives 27. Only a lowercase "0x" prefix switches to hex, so
		// "0X1b" throws a NumberFormatException.
		int radix = 10; //default to decimal
		if (strVal.startsWith("0x")) {
			strVal = strVal.substring(2);
			radix = 16; //then set the radix to hex
		}
		return Integer.parseInt(strVal, radix);
	}

	public Integer getKeyCodeId(String key) {
		// Returns null for a label not in the defaults file.
		return (Integer) keyCodeIds.get(key);
	}

	public String getKeyCodeString(Integer id) {
		return (String) findKeyByValue(keyCodeIds, id);
	}

	public Integer getStatusId(String key) {
		return (Integer) statusIds.get(key);
	}

	public String getStatusString(Integer id) {
		return (String) findKeyByValue(statusIds, id);
	}

	/**
	 * Searches map for a value that equals <b>value</b>, then returns the
	 * corresponding key
	 * 
	 * @param map
	 *            The map to search
	 * @param value
	 *            The value to search for
	 * @return The key whose value equals <b>value</b>, <b>null</b> if not
	 *         found
	 */
	private static Object findKeyByValue(Map map, Object value) {
		//look through whole table
		Iterator it = map.entrySet().iterator();
		// Linear scan. If several labels share a code, the one returned depends on Hashtable
		// iteration order. A null value throws a NullPointerException.
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			//if value matches, return the key
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	public boolean containsKeyCodeId(int id) {
		// Hashtable.contains tests values, so this asks whether any label maps to the id.
		return keyCodeIds.contains(new Integer(id));
	}

	public boolean containsStatusId(int id) {
		return statusIds.contains(new Integer(id));
	}

	public void addKeyCodeId(String keyCode, int id) {
		// An existing label is left as it is, even with a different id, and the file is not
		// rewritten.
		if (getKeyCodeId(keyCode) != null) {
			return;
		}
		keyCodeIds.put(keyCode, new Integer(id));
		Element keyCodes = (Element) document.getElementsByTagName("KeyCodes").item(0);
		Element keycodeElem = document.createElement("keycode");
		keyCodes.appendChild(keycodeElem);
		keycodeElem.setAttribute("LABEL", keyCode);
		// Padded to at least four lowercase hex digits, so 27 is written as "0x001b", which
		// parseCode reads back. Only non-negative ids round-trip: a negative id becomes eight hex
		// digits outside the range Integer.parseInt accepts.
		String idStr = Integer.toHexString(id);
		while (idStr.length() < 4) {
			idStr = "0" + idStr;
		}
		keycodeElem.setAttribute("CODE", "0x" + idStr);
		// Each added id rewrites the whole file.
		saveDefaults();
	}

	public void addStatusId(String status, int id) {
		if (getStatusId(status) != null) {
			return;
		}
		statusIds.put(status, new Integer(id));
		Element statuses = (Element) document.getElementsByTagName("Statuses").item(0);
		Element statusElem = document.createElement("status");
		statuses.appendChild(statusElem);
		statusElem.setAttribute("LABEL", status);
		String idStr = Integer.toHexString(id);
		while (idStr.length() < 4) {
			idStr = "0" + idStr;
		}
		statusElem.setAttribute("CODE", "0x" + idStr);
		saveDefaults();
	}

	//attempts to perform necessary checkouts
	//returns whether or not the checkouts were successful
	boolean checkOutDefaults() {
		// The file counts as checked out only if it is writable afterwards.
		ide.ensureWritable(defaultsFile);
		if (!defaultsFile.canWrite()) {
			return false;
		}
		return true;
	}

	//save defaults attempts to write out the new defaults configuration
	//before calling this, checkOutDefaults() should be called
	private void saveDefaults() {
		// A read-only defaults file is left alone; the move below would replace it.
		if (!defaultsFile.canWrite()) {
			return;
		}
		File tmpFile = new File(defaultsFile.getPath() + ".tmp");
		try {
			// The document is written to a temporary file first and then moved over the defaults
			// file, so a failed write leaves the defaults file as it was. IOExceptions are
			// dropped, so a failed save leaves only the in-memory tables updated.
			FileOutputStream out = new FileOutputStream(tmpFile);
			try {
				XMLUtils.printDom(document, out);
			} finally {
				out.close();
			}
			if (!tmpFile.renameTo(defaultsFile)) {
				defaultsFile.delete();
				tmpFile.renameTo(defaultsFile);
			}
		} catch (IOException e) {
			tmpFile.delete();
		}
	}

	//removes the double underscore and everything following it
	//string: a string in the form defined by makeKey()
	public static String extractStatusFromKey(String key) {
		// "SHIFT__A" gives "SHIFT". Splits at the first "__", so a status must not contain "__". A
		// key without "__" throws a StringIndexOutOfBoundsException.
		return key.substring(0, key.indexOf("__"));
	}

	//removes everything up to and including the first double underscore
	//string: a string in the form defined by makeKey()
	public static String extractKeyCodeFromKey(String key) {
		return key.substring(key.indexOf("__") + 2);
	}

	/**
	 * Creates a key of the form status__keyCode from the parameters. Pieces
	 * of this string can be extracted with extractStatusFromKey() and
	 * extractKeyCodeFromKey()
	 * 
	 * @param status
	 *            One of the statuses from <b>Statuses</b> of
	 *            keymap_defaults.xml
	 * @param keyCode
	 *            One of the key codes from <b>KeyCodes</b> of
	 *            keymap_defaults.xml
	 * @return The combined key
	 */
	public static String makeKey(String status, String keyCode) {
		// "SHIFT" and "A" give "SHIFT__A".
		return status + "__" + keyCode;
	}

	/**
	 * Retrieves the Status ID bits from the full ID bits
	 * 
	 * @param id
	 *            The full ID, which is the combination of Status ID bits and
	 *            Keycode (and modifiers) ID bits
	 * @return The Status ID called for by <b>id</b>
	 * @see #getKeyCodeIDFromFullID(int id)
	 */
	public static int getStatusIDFromFullID(int id) {
		// The status is in the upper 16 bits: 0x00020041 gives status 0x0002 and keycode 0x0041.
		// The mask drops sign-extension bits when bit 31 is set.
		return (id >> 16) & 0xffff;
	}

	/**
	 * Retrieves the Keycode ID bits from the full ID bits
	 * 
	 * @param id
	 *            The full ID, which is the combination of Status ID bits and
	 *            Keycode (and modifiers) ID bits
	 * @return The keycode ID called for by <b>id</b>
	 * @see #getStatusIDFromFullID(int id)
	 */
	public static int getKeyCodeIDFromFullID(int id) {
		return (id & 0xffff);
	}

	/**
	 * Rearranges the given statuses (in <b>String</b> form) so that generic
	 * statuses appear in a familiar order. Symbol statuses are sorted
	 * numerically. Other statuses are sorted alphabetically.
	 * 
	 * @param statuses
	 *            The statuses from keymap_defaults.xml
	 */
	public static void sortStatuses(Vector statuses) {
		// The modifier statuses are taken out first, in the fixed order below; the rest are sorted
		// and appended after them. removeElement removes only the first occurrence, so a duplicate
		// ends up among the sorted rest.
		Vector oldStatus = (Vector) statuses.clone();
		statuses.removeAllElements();

		//put some statuses away
		if (oldStatus.contains("NONE")) {
			oldStatus.removeElement("NONE");
			statuses.addElement("NONE");
		}
		if (oldStatus.contains("SHIFT")) {
			oldStatus.removeElement("SHIFT");
			statuses.addElement("SHIFT");
		}
		if (oldStatus.contains("CTRL")) {
			oldStatus.removeElement("CTRL");
			statuses.addElement("CTRL");
		}
		if (oldStatus.contains("ALT")) {
			oldStatus.removeElement("ALT");
			statuses.addElement("ALT");
		}
		if (oldStatus.contains("CTRL_SHIFT")) {
			oldStatus.removeElement("CTRL_SHIFT");
			statuses.addElement("CTRL_SHIFT");
		}
		if (oldStatus.contains("ALT_SHIFT")) {
			oldStatus.removeElement("ALT_SHIFT");
			statuses.addElement("ALT_SHIFT");
		}
		if (oldStatus.contains("ALT_CTRL")) {
			oldStatus.removeElement("ALT_CTRL");
			statuses.addElement("ALT_CTRL");
		}
		if (oldStatus.contains("ALT_CTRL_SHIFT")) {
			oldStatus.removeElement("ALT_CTRL_SHIFT");
			statuses.addElement("ALT_CTRL_SHIFT");
		}

		//compare symbol statuses numerically
		Collections.sort(oldStatus, new Comparator() {
			public int compare(Object o1, Object o2) {
				String status1 = (String) o1;
				String status2 = (String) o2;
				Comparable c1 = status1;
				Comparable c2 = status2;

				// Two SYMBOL_GROUP_ statuses compare by number, so SYMBOL_GROUP_2 sorts before
				// SYMBOL_GROUP_10. Any other pair compares as strings.
				if (status1.startsWith("SYMBOL_GROUP_") && status2.startsWith("SYMBOL_GROUP_")) {
					c1 = new Integer(getSymbolGroupNumber(status1));
					c2 = new Integer(getSymbolGroupNumber(status2));
				}
				return c1.compareTo(c2);
			}
		});

		while (!oldStatus.isEmpty()) {
			statuses.addElement(oldStatus.elementAt(0));
			oldStatus.removeElementAt(0);
		}
	}

	//extracts the numeric portion of symbolStatus's string rep and passes it back
	//symbolStatus is a string in the format "SYMBOL_GROUP_#"
	private static int getSymbolGroupNumber(String symbolStatus) {
		// The suffix must be a decimal integer, or a NumberFormatException escapes from the sort.
		String groupNumStr = symbolStatus.substring("SYMBOL_GROUP_".length());
		return Integer.parseInt(groupNumStr);
	}

	/**
	 * Displays the <b>MessageDialog</b>
	 * 
	 * @param ide
	 *            The ide to use to display dialog
	 * @param e
	 *            The exception to report
	 * @param msg
	 *            The msg to describe what may have caused <b>e</b> to be thrown
	 */
	public static void displayException(IDE ide, Exception e, String msg) {
		// Appended with no separator, so msg should end with its own newline.
		msg += "Expection Caught:\nError Name: " + e.getClass().toString() + "\nError toString: " + e.toString();
		String stackTrace = "\nStack Trace:\n";
		StackTraceElement[] trace = e.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			stackTrace += "\t" + trace[i].toString() + "\n";
		}
		msg += stackTrace;

		MessageDialog md = new MessageDialog(ide, msg, null, "TitleErrorDialog", 0);
		md.showDialog();
	}

	/**
	 * Prints the given values to the given file (named name), appending to
	 * end of file if desired
	 * 
	 * @param name
	 * @param append
	 * @param msg
	 */
	public static void printValues(String name, boolean append, String msg) {
		File f = new File(name);
		try {
			// createNewFile returns false for an existing file, which is fine. Only an IOException
			// here skips the write.
			f.createNewFile();
		} catch (IOException IOe) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(f, append);
			OutputStreamWriter ow = new OutputStreamWriter(out);
			BufferedWriter w = new BufferedWriter(ow);
			w.write(msg);
			w.newLine();
			// w is flushed through the writer chain first because only out is closed, and closing
			// out would not flush w's buffer.
			w.flush();
			ow.flush();
			out.flush();
			out.close();
		} catch (IOException e) {
		}
	}

	//accesses EscapeConverter.escapedToUnicode()
	static String escapedToUnicode(String theString) {
		return EscapeConverter.escapedToUnicode(theString);
	}

	//accesses EscapeConverter.unicodeToEscaped()
	static String unicodeToEscaped(String theString) {
		// Passes true for useUpperCase.
		return unicodeToEscaped(theString, true);
	}
	static String unicodeToEscaped(String theString, boolean useUpperCase) {
		return EscapeConverter.unicodeToEscaped(theString, useUpperCase);
	}

}
