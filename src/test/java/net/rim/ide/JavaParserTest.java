/*
 * Tests JavaParser, which turns Java source into browse data: package, classes with inner ones
 * named with $, fields, constructors, methods with locals, and 0-based line ranges. One fixture is
 * parsed from a Reader in full and quick mode and from a Vector of lines. Two small sources check
 * that a slash division and an instance initializer do not derail the member scan.
 */
package net.rim.ide;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

/** The parse layer behind the browser, Outline and auto-complete: JavaParser on a fixture. */
public class JavaParserTest {
    /**
     * The trailing numbers are 0-based line indexes, the numbering getLine and getLastLine return.
     * The string holding "//" and "{" checks that neither is read as a comment or a brace.
     */
    private static final String SOURCE =
        "package com.example.demo;\n" +                       // 0
        "\n" +
        "import java.util.Vector;\n" +
        "\n" +
        "/** A class. */\n" +
        "public class Foo extends Object implements Runnable {\n" + // 5
        "    private int a, b; // trailing comment\n" +        // 6
        "    static String name = \"x // not a comment {\";\n" +
        "\n" +
        "    public Foo(int start) {\n" +                     // 9
        "        a = start;\n" +
        "    }\n" +                                          // 11
        "\n" +
        "    protected static int sum(int x, int[] y) {\n" +   // 13
        "        int local = 3;\n" +                           // 14
        "        return x + y[0] + local;\n" +
        "    }\n" +                                          // 16
        "\n" +
        "    class Inner {\n" +                              // 18
        "        long count;\n" +
        "        void tick() { count++; }\n" +                 // 20
        "    }\n" +
        "}\n" +
        "interface Marker {\n" +                              // 23
        "    void mark();\n" +
        "}\n";

    @Test
    public void aSourceFileGivesItsPackageClassesMembersAndLineRanges() {
        // false selects the full parse; quick mode is tested below.
        JavaParser p = new JavaParser(new File("Foo.java"), new StringReader(SOURCE), false);
        assertTrue(p.isParseGood());
        assertEquals("com.example.demo", p.getPackage());
        // Foo, Foo$Inner and Marker, with the inner class listed straight after its outer one.
        assertEquals(3, p.getClassCount());
        assertEquals("com.example.demo.Foo", p.getPackageClassName(0));
        assertEquals("Foo$Inner", p.getClassName(1));
        assertTrue(p.getClass(2).isInterface());
        assertTrue(p.isClassPublic(0));

        BrowseClass foo = p.getClass(0);
        assertEquals(5, foo.getLine());
        assertEquals("Object", foo.getSuperClassName());
        Vector fields = p.getFields("Foo");
        // a, b and name: the two declarators of "int a, b" each become a field with the shared
        // modifiers.
        assertEquals(3, fields.size());
        assertEquals("private int a", ((BrowseField) fields.elementAt(0)).getLongName());
        assertEquals("private int b", ((BrowseField) fields.elementAt(1)).getLongName());
        assertEquals(6, ((BrowseField) fields.elementAt(1)).getLine());

        BrowseMethod ctor = p.getConstructor("Foo", 0);
        assertTrue(ctor.isConstructor());
        assertEquals(9, ctor.getLine());
        // The last line is the one with the closing brace.
        assertEquals(11, ctor.getLastLine());

        BrowseMethod sum = (BrowseMethod) p.getMethods("Foo").elementAt(0);
        // The long name has its parameter tokens joined by single blanks.
        assertEquals("protected static int sum( int x , int[] y )", sum.getLongName());
        assertEquals(13, sum.getLine());
        assertEquals(16, sum.getLastLine());
        // Two parameters, then the local; index 1 is the int[] parameter y.
        assertEquals(3, sum.getLocalCount());
        assertTrue(sum.getLocal(1).isParm());
        assertEquals("int[]", sum.getLocal(1).getType());
        assertEquals("local", sum.getLocal(2).getShortName());
        assertFalse(sum.getLocal(2).isParm());
        // The local's scope reaches 15, inside the method, but not 17, past its closing brace at
        // 16.
        assertTrue(sum.getLocal(2).containsScope(15, null));
        assertFalse(sum.getLocal(2).containsScope(17, null));

        assertEquals("tick", p.getMethod("Foo$Inner", 0).getShortName());
        assertEquals(20, p.getMethod("Foo$Inner", 0).getLine());
    }

    @Test
    public void quickModeStopsAtThePackageAndALineVectorParsesLikeAReader() {
        // true selects quick mode, which is only asked for the package here.
        JavaParser quick = new JavaParser(new File("Foo.java"), new StringReader(SOURCE), true);
        assertEquals("com.example.demo", quick.getPackage());

        Vector lines = new Vector();
        String[] split = SOURCE.split("\n");
        for (int i = 0; i < split.length; i++) lines.addElement(split[i]);
        JavaParser fromLines = new JavaParser(new File("Foo.java"), lines, false);
        assertEquals(3, fromLines.getClassCount());
        // The line-vector constructor gives the same method range as the Reader.
        assertEquals(16, fromLines.getMethod("Foo", 0).getLastLine());
    }

    @Test
    public void aSlashAfterABlankKeepsTheCharacterAfterIt() {
        String src = "class C {\n    int q = n /2/ 3, next;\n    void m() {}\n}\n";
        JavaParser p = new JavaParser(new File("C.java"), new StringReader(src), false);
        assertEquals(2, p.getFields("C").size());
        assertEquals("m", p.getMethod("C", 0).getShortName());
        assertEquals(2, p.getMethod("C", 0).getLine());
    }

    @Test
    public void anInstanceInitializerKeepsTheMembersAfterIt() {
        // The class-level block { x = 1; } must not swallow m, y or the class D after it.
        String src = "class C {\n    { x = 1; }\n    void m() { x++; }\n    int y;\n}\nclass D {}\n";
        JavaParser p = new JavaParser(new File("C.java"), new StringReader(src), false);
        assertTrue(p.isParseGood());
        assertEquals("m", p.getMethod("C", 0).getShortName());
        assertEquals(1, p.getFields("C").size());
        assertEquals("D", p.getClassName(1));
    }
}
