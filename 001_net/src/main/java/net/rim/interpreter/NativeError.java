/*
 * Error object that records a type and a message; every instance uses the Error class name, and
 * errorType keeps the specific kind.
 */
package net.rim.interpreter;

public class NativeError extends ScriptObject
{	
	protected String errorMessage;
  protected String errorType;
  
  public NativeError(String msg) {
  	this(NativeNames.ERROR, msg);
  }

  NativeError(String type, String msg) {
  	this(type, msg, ScriptGlobal.current().errorPrototype);
  }
  
  NativeError(String type, String msg, ScriptObject proto) { 
  	super(NativeNames.ERROR, proto);
  	errorMessage = msg;
  	errorType = type;
  	// With a null msg no message property is added; the four-argument constructor below never adds
  	// one.
  	if (msg != null)
  		addProperty(NativeNames.MESSAGE, DONTENUM, ValueOps.fromString(msg));
  }
  
  NativeError(String type, String msg, ScriptObject proto, boolean canBeNull) { 
  	super(NativeNames.ERROR, proto, canBeNull);
  	errorMessage = msg;
  	errorType = type;
  }
}
