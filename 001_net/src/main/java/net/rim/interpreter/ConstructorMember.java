package net.rim.interpreter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Maintain an instance of this class for each Java constructor. The
 * instance builds new objects through a reflection call.
 */

class ConstructorMember extends OverloadMember {
  /**
   * The associated Java constructor.
   */

  private Constructor constructor;

  /**
   * Initialize the member to match the constructor and make the
   * constructor accessible.
   */

  ConstructorMember(
    JavaClassWrapper owner, String name,
    Class clazz, Constructor constructor, Class[] parameters ) {

    super(
      "JavaConstructor", owner, name,
      null, parameters, /*isConstructor*/ true
      );

    this.constructor = constructor;

    // Lets non-public constructors be called through newInstance. The flag is set once here, not
    // on each call.
    constructor.setAccessible( true );
  }

  /**
   * Construct a new instance of the class to which the constructor
   * belongs, using this constructor. Reflection failures are reported
   * as a ScriptException.
   */

  public long construct() throws ScriptException {
    try {
      // The new Java instance is wrapped by JavaObjectWrapper and registered, so the caller
      // receives an object-tagged handle.
      return ValueOps.fromObject(
        JavaObjectWrapper.wrap( constructor.newInstance( buildArguments() ))
        );
    }

    catch ( InvocationTargetException ite ) {
      // Each reflection failure becomes a ScriptException carrying that exception's toString().
      throw ScriptException.fromMessage( ite.toString() );
    }

    catch ( IllegalAccessException iae ) {
      throw ScriptException.fromMessage( iae.toString() );
    }

    catch ( InstantiationException ie ) {
      throw ScriptException.fromMessage( ie.toString() );
    }
  }

  /**
   * Fetch the constructor.
   */

  /** Calling the constructor (with new) makes the Java object. */
  public long call() throws ScriptException {
    return construct();
  }

    Constructor getConstructor() {
    return constructor;
  }
}
