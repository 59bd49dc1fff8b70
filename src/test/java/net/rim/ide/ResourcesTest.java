/*
 * Checks the net.rim.ide.Resources bundle against its users: the top menu names, every literal key
 * that compiled sources pass to a string-reading call, and every item named by a key ending in
 * Alternate. The bundle is loaded through ResourceBundle.getBundle. Misses go into a list that
 * must print as [], so a failure shows every missing key at once.
 */
package net.rim.ide;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void theBundleTheIDELoadsNamesTheEightTopMenus() {
        ResourceBundle messages = ResourceBundle.getBundle("net.rim.ide.Resources");
        assertEquals("File Edit Build Project Debug View Window Help", messages.getString("Menu"));
        assertEquals("&File", messages.getString("MenuFile"));
        assertTrue(messages.keySet().contains("MenuHelpItems"));
    }

    /** The key of each literal the built sources hand to a string reader (settings readers have another receiver). */
    @Test
    public void everyStringKeyTheBuiltCodeReadsIsInTheBundle() throws IOException {
        ResourceBundle messages = ResourceBundle.getBundle("net.rim.ide.Resources");
        // Group 1 is the call: Resources.get, or one of the listed names after ide, _ide or ide
        // plus digits and a dot, or after no word character or dot, so other.getString is skipped.
        // Group 2 is a literal of word characters as first argument, followed by a comma or
        // closing parenthesis.
        Pattern read = Pattern.compile("(Resources\\.get|(?:\\b_?ide\\d*\\s*\\.|(?<![\\w.]))(?:getResourceString|getString|getResource"
            + "|createButton|makeButton|createCheckBox|makeCheckBox|confirm|throwError\\w*|showError\\w*|showInfo\\w*))\\(\\s*\"(\\w+)\"\\s*[,)]");
        List<String> missing = new ArrayList<>();
        // Paths are relative to the working directory.
        for (String part : new String[] {"001_net", "002_rim", "003_ide"}) {
            Path root = Paths.get(part, "src/main/java");
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(f).toString();
                    // Only sources whose class exists under target/classes count, so sources left
                    // out of the build are skipped.
                    if (!name.endsWith(".java") || !new File("target/classes", name.replace(".java", ".class")).exists()) continue;
                    // ISO-8859-1 maps each byte to one char, so any file reads without a decoding
                    // error.
                    Matcher m = read.matcher(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1));
                    while (m.find()) {
                        // Button and CheckBox helpers look up a prefixed key: makeButton("Ok")
                        // needs ButtonOk and createCheckBox("X") needs CheckBoxX; every other call
                        // uses the literal as is.
                        String key = (m.group(1).contains("Button") ? "Button" : m.group(1).contains("CheckBox") ? "CheckBox" : "") + m.group(2);
                        if (!messages.containsKey(key)) missing.add(f.getFileName() + ": " + key);
                    }
                }
            }
        }
        assertEquals("[]", missing.toString());
    }

    /** Menu.setAccelerator gives an item's key to the items its Alternate names, so each must be in the bundle. */
    @Test
    public void everyAlternateNamesItemsOfTheBundle() {
        ResourceBundle messages = ResourceBundle.getBundle("net.rim.ide.Resources");
        List<String> missing = new ArrayList<>();
        for (String key : messages.keySet()) {
            if (!key.endsWith("Alternate")) continue;
            // The value is a whitespace-separated list of keys, and each one must be in the
            // bundle.
            for (String item : messages.getString(key).split("\\s+")) {
                if (!messages.containsKey(item)) missing.add(key + ": " + item);
            }
        }
        assertEquals("[]", missing.toString());
    }
}
