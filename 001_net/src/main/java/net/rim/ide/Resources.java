package net.rim.ide;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * The resource bundle IDE.loadResources asks for: it answers from the string table of
 * net.rim.ide.core.Resources.
 */
public class Resources extends ResourceBundle {
    /**
     * A null from the core table makes ResourceBundle.getObject throw MissingResourceException for
     * that key.
     */
    protected Object handleGetObject(String key) {
        return net.rim.ide.core.Resources.get(key);
    }

    public Enumeration getKeys() {
        return net.rim.ide.core.Resources.keys();
    }
}
