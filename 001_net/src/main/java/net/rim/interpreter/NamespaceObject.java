/*
 * Holds a namespace's uri and prefix and exposes them to scripts as the properties uri and prefix,
 * computed by getOwnValue and written through allowPut rather than stored as ordinary properties.
 * Any other key is left to ordinary property handling.
 */
package net.rim.interpreter;

/**
 * This object is the implementation object for Namespace class instances.
 */
public class NamespaceObject extends IndexedObject
{
    private String prefix;
    private String uri;

    NamespaceObject(String ns, String prefix)
    {
        super("namespace", ScriptGlobal.current().namespacePrototype);
        this.uri = ns;
        this.prefix = prefix;
    }
    
    NamespaceObject(String ns, String prefix, boolean nullPrototypeOK)
    {
        super("namespace", ScriptGlobal.current().namespacePrototype, nullPrototypeOK);
        this.uri = ns;
        this.prefix = prefix;
    }


    public long getOwnValue(String key)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        if (key == "uri") {
            // A missing uri reads as null, while a missing prefix reads as undefined.
            return (uri == null) ? ValueOps.NULL : ValueOps.valueOf(uri);
        }
        if (key == "prefix") {
            return (prefix == null) ? ValueOps.UNDEFINED : ValueOps.valueOf(prefix);
        }
        return ValueOps.NOT_FOUND;
    }

    public int getAttributes(String key)
    {
        return (
            (
                key == "uri" ||
                key == "prefix"
            ) ? 1 : 2
        );
    }

    public boolean allowPut(String key, long value) throws ScriptException
    {
        // Writes convert the value to a Java string and return false so no ordinary property is
        // created for these keys.
        if (key == "uri") {
            uri = Conversions.toJavaString(value);
            return false;
        }
        if (key == "prefix") {
            prefix = Conversions.toJavaString(value);
            return false;
        }
        return true;
    }

    /** A namespace reads as its uri where a string or a primitive is wanted. */
    public long defaultToString()
    {
        return ValueOps.valueOf(uri == null ? "" : uri);
    }

    public long defaultValueOf()
    {
        return defaultToString();
    }

    String getPrefix()
    {
        return prefix;
    }

    String getUri()
    {
        return uri;
    }
}
