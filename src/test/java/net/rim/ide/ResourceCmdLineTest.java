/*
 * Drives the IDE's -resource command-line mode in a child JVM against a throwaway workspace,
 * checking what it prints and the files it writes. Each test first calls workspace, which lays
 * down the workspace, project, header and root locale files plus a French locale file whose text
 * the test chooses. It then runs ide with options, which prepends -resource and the workspace
 * path. The child runs in the temporary folder, so relative names such as t.rdb land beside
 * ws.jdw, and read inspects them afterwards.
 */
package net.rim.ide;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.rim.test.ChildJvm;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * `IDE -resource ws.jdw ...` on a workspace with one project holding Hello.rrh, Hello.rrc and
 * Hello_fr.rrc.
 */
public class ResourceCmdLineTest {
    /**
     * A fresh folder for each test, removed afterwards; dir points at its root.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by workspace, and write, read and ide resolve every relative name against it, so
     * workspace must run before any of them.
     */
    private File dir;

    /**
     * Parent folders are created first so names like hello/Hello.rrc work; an existing file is
     * overwritten, which lets a test change a locale file between runs.
     */
    private void write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Decodes as UTF-8, matching write.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    private ChildJvm ide(String... opts) throws Exception {
        // For opts {"-pl"} this builds {"-resource", "<dir>/ws.jdw", "-pl"}: two fixed slots, then
        // the options copied from index 2.
        String[] args = new String[opts.length + 2];
        args[0] = "-resource";
        args[1] = new File(dir, "ws.jdw").getPath();
        System.arraycopy(opts, 0, args, 2, opts.length);
        return ChildJvm.run(dir, null, "net.rim.ide.IDE", args);
    }

    /**
     * The header gives HELLO_TITLE id 0 and HELLO_MENU id 1, and the root file gives the title a
     * string and the menu a two-entry list; only the French file differs between tests.
     */
    private void workspace(String frenchLines) throws Exception {
        dir = tmp.getRoot();
        write("ws.jdw", "## RIM Java Development Environment\n# Workspace file\n[Projects\nhello/hello.jdp\n]\n");
        write("hello/hello.jdp", "## RIM Java Development Environment\n# Project file\n"
            + "[Files\nHello.rrh\nHello.rrc\nHello_fr.rrc\n]\nOutputFileName=hello\nType=0\n");
        write("hello/Hello.rrh", "package com.acme.hello;\noriginalLocale Root;\nHELLO_TITLE#0=0;\nHELLO_MENU#0=1;\n");
        write("hello/Hello.rrc", "HELLO_TITLE#0=\"Hello\";\nHELLO_MENU#0={\n    \"Open\",\n    \"Close\",\n};\n");
        write("hello/Hello_fr.rrc", frenchLines);
    }

    @Test
    public void listsProjectsFilesAndBuildsTheTranslationDatabase() throws Exception {
        // A complete French file: both keys, and two menu entries to match the root's two.
        workspace("HELLO_TITLE#0=\"Bonjour\";\nHELLO_MENU#0={\n    \"Ouvrir\",\n    \"Fermer\",\n};\n");
        ChildJvm pl = ide("-pl");
        assertEquals(pl.output, 0, pl.exitCode);
        assertTrue(pl.output, pl.output.contains("hello"));

        ChildJvm list = ide("-r", "Hello", "-list");
        assertTrue(list.output, list.output.contains("Hello_fr.rrc"));

        // In the written t.rdb each record starts with locale#bundle#key#, so the French title
        // shows as fr#Hello#HELLO_TITLE# followed by its version and value.
        ChildJvm db = ide("-resourcedb", "t.rdb", "-createdb");
        assertEquals(db.output, 0, db.exitCode);
        String rdb = read("t.rdb");
        assertTrue(rdb, rdb.contains("fr#Hello#HELLO_TITLE#"));
        assertTrue(rdb, rdb.contains("=\"Bonjour\";"));

        // the database's value comes back into the locale file, and a key the file lost is added back
        Files.write(new File(dir, "t.rdb").toPath(), rdb.replace("Bonjour", "Salut").getBytes("UTF-8"));
        // The French file now holds only the title, still as Bonjour, so Salut can come only from
        // the edited t.rdb and Fermer only from its HELLO_MENU record.
        write("hello/Hello_fr.rrc", "HELLO_TITLE#0=\"Bonjour\";\n");
        ide("-resourcedb", "t.rdb", "-update");
        assertTrue(read("hello/Hello_fr.rrc"), read("hello/Hello_fr.rrc").contains("=\"Salut\";"));
        assertTrue(read("hello/Hello_fr.rrc"), read("hello/Hello_fr.rrc").contains("\"Fermer\","));
        // The root file must keep its own value through the update.
        assertTrue(read("hello/Hello.rrc"), read("hello/Hello.rrc").contains("=\"Hello\";"));

        ChildJvm help = ide("-h");
        assertTrue(help.output, help.output.contains("-resourcedb"));
    }

    @Test
    public void createsMissingLocaleFilesAndPadsShortLists() throws Exception {
        // The French menu has one entry where the root has two.
        workspace("HELLO_TITLE#0=\"Bonjour\";\nHELLO_MENU#0={\n    \"Ouvrir\",\n};\n");
        ChildJvm t = ide("-t");
        assertTrue(t.output, t.output.contains("HELLO_MENU - (String Arrays: Number of entries differ)"));
        // With -fix the existing entry stays and a ??TRANSLATE?? placeholder fills the second
        // slot.
        ide("-t", "-fix");
        assertTrue(read("hello/Hello_fr.rrc"), read("hello/Hello_fr.rrc").contains("\"Ouvrir\",\n    \"??TRANSLATE??\","));

        ChildJvm ec = ide("-ec", "de,fr");
        // A French file already exists, so only de may be listed, and Hello_de.rrc must now be on
        // disk.
        assertTrue(ec.output, ec.output.contains("  de") && !ec.output.contains("  fr"));
        assertTrue(new File(dir, "hello/Hello_de.rrc").exists());
    }

    @Test
    public void keepsDatabaseLinesWhoseKeyAndVersionRunTogetherAlike() throws Exception {
        // t.rdb is seeded before -createdb, so both records must survive the run; 0x1F and 0xF are
        // hex versions.
        workspace("HELLO_TITLE#0=\"Bonjour\";\n");
        // "HELLO_TITLE" + "1f" and "HELLO_TITLE1" + "f" are different lines
        write("t.rdb", "fr#Hello#HELLO_TITLE#0x1F=\"Bonjour\";\nfr#Hello#HELLO_TITLE1#0xF=\"Salut\";\n");
        ide("-resourcedb", "t.rdb", "-createdb");
        assertTrue(read("t.rdb"), read("t.rdb").contains("HELLO_TITLE#0x1F=\"Bonjour\";"));
        assertTrue(read("t.rdb"), read("t.rdb").contains("HELLO_TITLE1#"));
    }

    @Test
    public void reportsAKeyTheHeaderLacksAndAnIllFormedLine() throws Exception {
        workspace("HELLO_TITLE#0=\"Bonjour\";\nSTRAY#0=\"x\";\n");
        ChildJvm v = ide("-v");
        assertTrue(v.output, v.output.contains("Hello_fr.rrc:2: key STRAY is not defined in Hello.rrh"));

        write("hello/Hello_fr.rrc", "HELLO_TITLE#0=\"Bonjour\";\n\nHELLO_MENU#0 \"x\";\n");
        ChildJvm bad = ide("-list");
        assertTrue(bad.output, bad.output.contains("Hello_fr.rrc:3: expected '='"));
    }
}
