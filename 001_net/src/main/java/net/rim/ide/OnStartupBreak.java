/*
 * A Break subclass whose short and long descriptions both resolve to the localized "StatusStartup"
 * text, and whose string form is a fixed marker plus the inherited qualifier string.
 */
package net.rim.ide;

import net.rim.ide.core.Resources;

class OnStartupBreak extends Break
{
	public static final String IDENTIFIER = "%onStartup%";

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	String getDescription(DebugAPI debug)
	{
		return Resources.get("StatusStartup");
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	String getLongDescription(DebugAPI debug)
	{
		// The long form adds no extra detail, so it returns the short description unchanged.
		return getDescription(debug);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	public String toString()
	{
		return IDENTIFIER + breakQualifierString();
	}
}
