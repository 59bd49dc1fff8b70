/*
 * Gives Java packages a prototype object that inherits from Object.prototype, and install puts the
 * Java bridge globals on a ScriptGlobal. install creates a root package, records it as the
 * global's defaultPackage and exposes it as Packages, adds a separate java package, and defines
 * importClass and importPackage as functions that capture that global. Both functions take any
 * number of arguments and return undefined.
 */
package net.rim.interpreter;

import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * The prototype of Java packages, and the globals that reach Java: Packages (the root package),
 * java (Packages.java), importClass(class) and importPackage(package). An imported package is
 * searched for names the global object does not have.
 */
class PackagePrototype extends ScriptObject
{
    PackagePrototype()
    {
        super(NativeNames.OBJECT_CLASS, ScriptGlobal.current().objectPrototype);
    }

    void install(final ScriptGlobal g)
    {
        ScriptPackage root = new ScriptPackage("");
        g.defaultPackage = root;
        g.addProperty(NativeNames.PACKAGES, DONTENUM, ValueOps.fromObject(root));
        // java is a ScriptPackage of its own named "java", not a value read through the root
        // package.
        g.addProperty("java", DONTENUM, ValueOps.fromObject(new ScriptPackage("java")));
        g.defineFunction(new HostFunction("Global", NativeNames.IMPORT_CLASS, 1)
        {
            public long call() throws ScriptException
            {
                // Arguments are handled in order, and the first one that is not a Java class stops
                // the loop with a TypeError, leaving the classes before it already imported.
                for (int i = 0; i < argCount(); i++)
                {
                    ScriptObject o = ValueOps.asObject(argument(i));
                    if (!(o instanceof JavaClassWrapper))
                        throw ScriptException.newTypeErrorWithParm(MessageLookup.lookupMessage(46),
                                Conversions.toJavaString(argument(i)));
                    ((JavaClassWrapper) o).exportTo(g);
                }
                return ValueOps.UNDEFINED;
            }
        });
        g.defineFunction(new HostFunction("Global", NativeNames.IMPORT_PACKAGE, 1)
        {
            public long call() throws ScriptException
            {
                for (int i = 0; i < argCount(); i++)
                {
                    ScriptObject o = ValueOps.asObject(argument(i));
                    if (!(o instanceof ScriptPackage))
                        throw ScriptException.newTypeErrorWithParm(MessageLookup.lookupMessage(47),
                                Conversions.toJavaString(argument(i)));
                    // The same rule holds here: a non-package argument throws, but the packages
                    // before it stay added.
                    g.addPackage((ScriptPackage) o);
                }
                return ValueOps.UNDEFINED;
            }
        });
    }
}
