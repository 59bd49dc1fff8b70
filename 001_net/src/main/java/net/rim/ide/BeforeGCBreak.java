package net.rim.ide;

import net.rim.ide.core.Resources;

/**
 * A type of break which interrupts the executing application if the VM is about to perform a GC.
 */
class BeforeGCBreak extends Break {
	// --------------------------------------------------------------------
	// Member variables
	// --------------------------------------------------------------------

	/**
	 * The identifier used for break table serialization.
	 */
	public static final String	IDENTIFIER	= "%beforeGC%";

	// --------------------------------------------------------------------
	// Accessor methods
	// --------------------------------------------------------------------

	/** Returns Resources.get("StatusBeforeGC"). */
	String getDescription(DebugAPI api) {
		return Resources.get("StatusBeforeGC");
	}

	/** Returns getDescription(DebugAPI). */
	String getLongDescription(DebugAPI api) {
		// The long description is the same text as the short one.
		return getDescription(api);
	}

	// --------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------

	/** Returns the serialized representation of this instance. */
	public String toString() {
		// The serialized form is IDENTIFIER followed by whatever breakQualifierString() adds for
		// this break.
		return IDENTIFIER + breakQualifierString();
	}
}
