package net.rim.interpreter;

import net.rim.runtime.RuntimeHelper;

/**
 * A Java package as scripts see it (Packages.java.util, java.lang, ...): reading a name gives the
 * class of that name in the package, or else the sub-package. Classes are wrapped once per global
 * and kept in its cache.
 */
class ScriptPackage extends IndexedObject
{
    private String packageName;

    ScriptPackage(String packageName)
    {
        super(NativeNames.JAVA_PACKAGE, ScriptGlobal.current().packagePrototype);
        this.packageName = packageName;
    }

    String getPackageName()
    {
        return packageName;
    }

    /**
     * The empty package name is the root, so its names stay unprefixed. In package "java", the
     * name "util" becomes "java.util".
     */
    private String qualify(String name)
    {
        return packageName.length() == 0 ? name : packageName + "." + name;
    }

    public long getOwnValue(String name)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        // A class of the name wins over a sub-package of the same name.
        long v = lookup(name);
        if (v != ValueOps.NOT_FOUND)
            return v;
        // A name that cannot start a Java identifier, such as "" or "0", is never a package.
        if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0)))
            return ValueOps.NOT_FOUND;
        ScriptGlobal g = ScriptGlobal.current();
        String full = qualify(name);
        Object sub = g.cache.get(full);
        // Only a package already cached under the name is reused; anything else stored there is
        // replaced.
        if (!(sub instanceof ScriptPackage))
        {
            sub = new ScriptPackage(full);
            g.cache.put(full, sub);
        }
        return ValueOps.fromObject((ScriptPackage) sub);
    }

    /**
     * Scripts cannot add properties to a package.
     */
    public boolean allowPut(String key, long value)
    {
        return false;
    }

    /** The class name in this package, or NOT_FOUND if there is none. */
    long lookup(String name) throws ScriptException
    {
        JavaClassWrapper c = classFor(qualify(name));
        return c == null ? ValueOps.NOT_FOUND : ValueOps.fromObject(c);
    }

    /** The wrapper of the Java class fullName, made once per global; null if there is no such class. */
    static JavaClassWrapper classFor(String fullName)
    {
        ScriptGlobal g = ScriptGlobal.current();
        Object cached = g.cache.get(fullName);
        if (cached instanceof JavaClassWrapper)
            return (JavaClassWrapper) cached;
        Class c;
        try
        {
            c = Class.forName(fullName);
        }
        catch (Throwable t)
        {
            return null;
        }
        int dot = fullName.lastIndexOf('.');
        // For "java.util.Vector" the short name is "Vector". With no dot, lastIndexOf gives -1 and
        // the whole name is used.
        JavaClassWrapper w = new JavaClassWrapper(RuntimeHelper.intern(fullName),
                RuntimeHelper.intern(fullName.substring(dot + 1)), c);
        g.cache.put(fullName, w);
        return w;
    }

    public long getDefaultValue()
    {
        return ValueOps.fromString("[JavaPackage " + packageName + "]");
    }
}
