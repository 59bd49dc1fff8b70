/*
 * Wraps a Java object for scripts, reading and writing its public fields and methods through the
 * JavaClassWrapper of its class. On first need, the class's shared instance field slots are copied
 * onto this wrapper. Names still missing fall back to the class's instance methods and then to the
 * class wrapper itself, which serves static members.
 */
package net.rim.interpreter;

import java.util.Enumeration;
import java.util.Vector;

class JavaObjectWrapper2
    extends JavaObjectWrapper
{
    private JavaClassWrapper javaClass;
    /**
     * Set once the class's instance field slots have been copied onto this wrapper, which happens
     * at most once per wrapper.
     */
    private boolean initialized;

    JavaObjectWrapper2(Object o) throws ScriptException
    {
        super(o);
        javaClass = JavaClassWrapper.forObject(o);
    }
    
    public boolean allowPut(String key, long value) throws ScriptException
    {
        if (!initialized){
            javaClass.defineFieldsOn(this);
            initialized = true;
        }
        long fieldValue = getWithPrototype(key);
        ObjectProperty f = JavaClassWrapper.fieldSlotFor(fieldValue, key);
        // A field slot writes to the wrapped instance; any other key is handed to the class
        // wrapper, which sets a matching static field.
        if (f != null)
            return f.setValue(wrapped, value);
        return javaClass.allowPut(key, value);
    }
    
    public long getOwnValue(String key) throws ScriptException
    {
        long value = getRaw(key);
        if (ValueOps.getTag(value) == 2) {
            if (!initialized){
                javaClass.defineFieldsOn(this);
                initialized = true;
                value = getRaw(key);
            }
            if (ValueOps.getTag(value) == 2)
                value = javaClass.lookupMember(key);
        }
        // Instance field slots read from the wrapped object; a name still unresolved is then read
        // from the class wrapper.
        ObjectProperty f = JavaClassWrapper.fieldSlotFor(value, key);
        if (f != null)
            return f.getValue(wrapped) ;
        if (ValueOps.getTag(value) == 2){
            value = javaClass.get(key);
        }
        return value;
    }
    
    void collectKeys(Vector v){
        // Enumerating keys of a wrapped Enumeration consumes it, so a second call adds no keys.
        if (wrapped instanceof Enumeration){
            Enumeration e = (Enumeration)wrapped;
            while (e.hasMoreElements())
                v.addElement(e.nextElement());
        }
        else super.collectKeys(v);
    }
}
