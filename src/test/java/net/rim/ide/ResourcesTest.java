package net.rim.ide;

import static org.junit.Assert.*;

import java.util.ResourceBundle;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void theBundleTheIDELoadsNamesTheEightTopMenus() {
        ResourceBundle messages = ResourceBundle.getBundle("net.rim.ide.Resources");
        assertEquals("File Edit Build Project Debug View Window Help", messages.getString("Menu"));
        assertEquals("&File", messages.getString("MenuFile"));
        assertTrue(messages.keySet().contains("MenuHelpItems"));
    }
}
