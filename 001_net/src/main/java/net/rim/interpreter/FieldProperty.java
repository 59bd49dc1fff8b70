/*
 * Lets script code read and write one reflected Java field. readValue returns the script null
 * value for a null field and otherwise wraps the field's object in a JavaObjectWrapper. writeValue
 * does the reverse: it turns script null into Java null and unwraps a wrapper before the
 * reflective set.
 */
package net.rim.interpreter;

import java.lang.reflect.Field;

import net.rim.runtime.MessageLookup;

/**
 * This class represents a Java field.
 */
class FieldProperty extends ObjectProperty {
    FieldProperty(Field field) {
        super();
        javaField = field;
    }

    protected long readValue(Object obj) throws IllegalAccessException, ScriptException {
        Object javaObj = javaField.get(obj);
        if (javaObj == null)
            return ValueOps.NULL_VALUE;
        return ValueOps.fromObject(JavaObjectWrapper.wrap(javaObj));
    }

    protected void writeValue(Object obj, long value) throws IllegalAccessException, ScriptException {
        Object javaObj;
        if (value == ValueOps.NULL_VALUE) {
            javaObj = null;
        } else {
            ScriptObject jsObj = ValueOps.getObject(value);
            // Any other value is rejected with a ScriptException.
            if (jsObj == null || !(jsObj instanceof JavaObjectWrapper)) {
                throw ScriptException.create(MessageLookup.lookupMessage(40));
            }
            javaObj = ((JavaObjectWrapper) jsObj).unwrap();
        }
        javaField.set(obj, javaObj);
    }
}
