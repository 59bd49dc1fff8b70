package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.rim.test.ChildJvm;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resource editor and the Rdb window inside a running IDE (IDE.main -test ResourceCheck, which
 * prints what it sees), on a workspace with Hello.rrh, Hello.rrc, Hello_fr.rrc and an empty t.rdb.
 * Needs a display (xvfb-run).
 */
public class ResourceGuiTest {
    /**
     * The rule's folder is handed to the WorkspaceBatchTest instance as well, so its install
     * folder is deleted with this test's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editsTheBundleAndShowsTheTranslationDatabase() throws Exception {
        // The IDE opens real windows, so a headless JVM skips the test instead of failing it.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        WorkspaceBatchTest batch = new WorkspaceBatchTest(); // the install folder with the default settings
        batch.tmp = tmp;
        // The rule must be set before setUp, which creates "install", "ws" and "sim" in it. This
        // workspace therefore lives in "res", because newFolder fails on a name that already
        // exists.
        batch.setUp();
        File install = batch.install;
        File ws = tmp.newFolder("res");
        WorkspaceBatchTest.write(new File(ws, "ws.jdw"), "[Projects", "hello/hello.jdp", "]");
        // Bye.rrh is written with no originalLocale line, and the last assertion expects the IDE
        // to report that file as not loadable.
        WorkspaceBatchTest.write(new File(ws, "hello/hello.jdp"), "[Files", "Hello.rrh", "Hello.rrc", "Hello_fr.rrc",
            "Bye.rrh", "Bye_fr.rrc", "t.rdb", "]", "OutputFileName=hello", "Type=0");
        WorkspaceBatchTest.write(new File(ws, "hello/Hello.rrh"), "package com.acme.hello;", "originalLocale Root;",
            "HELLO_TITLE#0=0;", "HELLO_MENU#0=1;");
        WorkspaceBatchTest.write(new File(ws, "hello/Hello.rrc"), "HELLO_TITLE#0=\"Hello\";",
            "HELLO_MENU#0={", "    \"Open\",", "    \"Close\",", "};");
        WorkspaceBatchTest.write(new File(ws, "hello/Hello_fr.rrc"), "HELLO_TITLE#0=\"Bonjour\";",
            "HELLO_MENU#0={", "    \"Ouvrir\",", "    \"Fermer\",", "};");
        WorkspaceBatchTest.write(new File(ws, "hello/Bye.rrh"), "package com.acme.hello;", "BYE#0=0;");
        WorkspaceBatchTest.write(new File(ws, "hello/Bye_fr.rrc"), "BYE#0=\"Au revoir\";");
        // With no lines and a name outside the header pattern, t.rdb is written as an empty file.
        WorkspaceBatchTest.write(new File(ws, "hello/t.rdb"));
        Map<String, String> env = new HashMap<String, String>();
        // The child JVM reads JAVA_TOOL_OPTIONS at start, so the IDE's temporary files go under
        // the rule's folder.
        env.put("JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + tmp.newFolder("idetmp").getPath());
        ChildJvm r = ChildJvm.runIde(ws, env, install, "-test", "ResourceCheck", new File(ws, "ws.jdw").getPath());
        String s = r.output;
        // The whole child output is the failure message, so a failed assertion shows what the IDE
        // printed.
        assertEquals(s, 0, r.exitCode);
        assertTrue(s, s.contains("done"));
        assertTrue(s, s.contains("tabs: Root,fr") && s.contains("fr title: Bonjour"));
        // The window title ends in a space before the newline.
        assertTrue(s, s.contains("blank key: New resource keys cannot be blank.\n") && s.contains("title: Resource Editor - 'Hello_fr.rrc' \n"));
        // the new key goes into the header (next free id) and the file of the tab it was typed in
        assertTrue(s, s.contains("rrh: package com.acme.hello; originalLocale Root; HELLO_TITLE#0=0; HELLO_MENU#0=1; HELLO_BYE#0=2;\n"));
        assertTrue(s, s.contains("rrc: HELLO_TITLE#0=\"Hello\"; HELLO_MENU#0={     \"Open\",     \"Close\", };\n"));
        // HELLO_BYE gets id 2, one above the highest id (1) already in the header.
        assertTrue(s, s.contains("fr: HELLO_BYE#0=\"Au revoir\"; HELLO_MENU#0={     \"Ouvrir\",     \"Fermer\", }; HELLO_TITLE#0=\"Salut\";\n"));
        // "Delete Value from All" takes the key out of every file
        assertTrue(s, s.contains("deleted: rrh: package com.acme.hello; originalLocale Root; HELLO_TITLE#0=0; HELLO_BYE#0=2;"
            + " rrc: HELLO_TITLE#0=\"Hello\"; fr: HELLO_BYE#0=\"Au revoir\"; HELLO_TITLE#0=\"Salut\";\n"));
        assertTrue(s, s.contains("fr edits after a key on Root: HELLO_BYE true HELLO_NEW true HELLO_TITLE true, rows in the selection colour: HELLO_TITLE\n"));
        // after Edit>Find the table has the focus again, and only a letter starts a cell edit
        assertTrue(s, s.contains("find: HELLO_BYE focus true, edits: F3 false C false X true\n"));
        assertTrue(s, s.contains("close asks: File '" + new File(ws, "hello/Hello.rrh").getPath() + "' has been modified.Save changes?, open true\n"));
        assertTrue(s, s.contains("rdb: Bundle |Key|Value|Locale|Version /Hello|HELLO_BYE|Au revoir|fr|0 /Hello|HELLO_TITLE|Salut|fr|"));
        assertTrue(s, s.contains(new File(ws, "hello/Bye.rrh").getPath() + ":1: Cannot load file. No original locale set.")
            && s.contains("rdb title: Translation Database, modified: false"));
    }
}
