package net.rim.ide;

import java.io.File;

/**
 * Listener interface for receiving notification from a background parser.
 */
interface BackgroundJavaParserListener {
	// --------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------

	/**
	 * Notification that parsing of a file has been done
	 *
	 * @param browseInfo
	 */
	void parseDone(JavaBrowseInfo browseInfo);

	/**
	 * Parse failed
	 *
	 * @param file
	 * @param error
	 */
	void parseFailed(File file, Throwable error);
}
