/*
 * Sets up the Namespace prototype and its constructor function. NamespaceConstructor.call reads a
 * URI and a prefix argument and converts each to a string. When an argument has tag 2 (undefined
 * in the tag list of Operators), the URI becomes empty and the prefix becomes null. The prototype
 * inherits from the object prototype and gets a constructor property that points at the global
 * Namespace constructor.
 */
package net.rim.interpreter;

/**
 * Prototype for a Namespace object.
 * 
 */
class NamespacePrototype extends NamespaceObject {

    static class NamespaceConstructor extends FunctionBase {
        NamespaceConstructor() {
            super("Namespace", ScriptGlobal.current().namespacePrototype);
        }

        public long call() throws ScriptException {
            long uriVal = getArgument(0);
            String uri;
            if (ValueOps.getType(uriVal) == 2) {
                uri = ""; //$NON-NLS-1$
            } else {
                uri = Conversions.toStringValue(uriVal);
            }

            long prefixVal = getArgument(1);
            String prefix;
            if (ValueOps.getType(prefixVal) == 2) {
                prefix = null;
            } else {
                prefix = Conversions.toStringValue(prefixVal);
            }
            return ValueOps.fromObject(new NamespaceObject(uri, prefix));
        }
    }

    NamespacePrototype() {
        super("", "", true); //$NON-NLS-1$ //$NON-NLS-2$
        setPrototype(ScriptGlobal.current().objectPrototype);
    }

    void setupPrototype() {
        addProperty("constructor", 2, ValueOps.fromObject(ScriptGlobal.current().namespaceConstructor)); //$NON-NLS-1$
    }

}
