/*
 * A one-method callback whose implementations may report failure by throwing IDEError.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

interface OnBreakpointHook {
  public abstract void onBreakpoint() throws IDEError;
}
