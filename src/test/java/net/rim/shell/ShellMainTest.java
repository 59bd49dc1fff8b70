package net.rim.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import net.rim.test.ChildJvm;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the ECMAScript shell as a user does (ShellMain.main in a child JVM, since it exits) on
 * script files made here, and checks what it prints and its exit code.
 */
public class ShellMainTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Exit code of the most recent shell call.
     */
    private int rc;

    private File script(String name, String text) throws Exception
    {
        File f = new File(dir.getRoot(), name);
        // Written as UTF-8 and closed before the shell starts, so the child reads the whole file.
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Runs the shell in dir with the arguments; answers its output lines and sets rc. */
    private List<String> shell(String... args) throws Exception
    {
        ChildJvm r = ChildJvm.run(dir.getRoot(), null, ShellMain.class.getName(), args);
        rc = r.exitCode;
        // Splitting on \n with an optional \r makes the lines compare the same whatever line
        // endings the child prints.
        return Arrays.asList(r.output.split("\r?\n"));
    }

    @Test
    public void runsTheLanguage() throws Exception
    {
        // Worked values: the loop adds 0, 1, 2, 4 and 5 (3 skipped, 6 breaks) for 12, while j
        // stops at 5; the closure is called twice, printing 2; push makes length 4 and pop returns
        // 5; [a, [4]] joins nested arrays as 1,2,3,4.
        script("lang.js",
              "__print__ = 7 + 2 * 3;\n"
            + "__print__ = 7 / 2;\n"
            + "__print__ = 'a' + 'b' + 1;\n"
            + "__print__ = typeof 'x' + ' ' + typeof 1 + ' ' + typeof {} + ' ' + typeof undefined;\n"
            + "function counter() { var n = 0; return function() { n++; return n; }; }\n"
            + "var c = counter(); c(); __print__ = c();\n"
            + "function fact(n) { return n <= 1 ? 1 : n * fact(n - 1); }\n"
            + "__print__ = fact(10);\n"
            + "var s = 0; for (var i = 0; i < 10; i++) { if (i == 3) continue; if (i == 6) break; s += i; }\n"
            + "var j = 0; while (true) { if (++j > 4) break; }\n"
            + "__print__ = s + ' ' + j;\n"
            + "function sw(v) { switch (v) { case 1: return 'one'; default: return 'other'; } }\n"
            + "__print__ = sw(1) + sw(2);\n"
            + "try { throw 'boom'; } catch (e) { __print__ = 'caught ' + e; } finally { __print__ = 'finally'; }\n"
            + "var o = { name: 'obj', greet: function() { return 'hi ' + this.name; } };\n"
            + "__print__ = o.greet();\n"
            + "var keys = ''; for (var k in o) keys += k + ' '; __print__ = keys;\n"
            + "var a = [3, 1, 2]; a.push(5); __print__ = a.length + ' ' + a.pop();\n"
            + "a.sort(); __print__ = a.join('-') + ' ' + [a, [4]];\n"
            + "__print__ = new Error('m').message;\n");
        List<String> out = shell("lang.js");
        assertEquals(Arrays.asList("13", "3.5", "ab1", "string number object undefined", "2", "3628800",
                "12 5", "oneother", "caught boom", "finally", "hi obj", "name greet ", "4 5", "1-2-3 1,2,3,4", "m",
                "lang.js:OK"), out);
        // Exit code 0 follows a run that ends with lang.js:OK.
        assertEquals(0, rc);
    }

    @Test
    public void syntaxErrorGivesLineAndExitCode() throws Exception
    {
        script("bad.js", "var a = 1;\nvar b = (2 + ;\n");
        List<String> out = shell("bad.js");
        // The message names the second line of the script, where the expression breaks off.
        assertEquals("FAILED! Compile Error: Error! on line 2: Unexpected ';'..", out.get(0));
        assertEquals(1, rc);
    }

    @Test
    public void listRunsEachFileAndNegativeTests() throws Exception
    {
        script("ok.js", "__print__ = 'pass';\n");
        // A file name ending in -n marks a negative test: it must throw, and here the uncaught
        // TypeError still ends with OK.
        script("throws-n.js", "null.x;\n");
        script("list.txt", "ok.js\nthrows-n.js\n");
        // An argument starting with @ names a list file whose entries run in turn, each name
        // printed before its output.
        List<String> out = shell("@list.txt");
        assertEquals("ok.js", out.get(0));
        assertEquals("pass", out.get(1));
        assertEquals("throws-n.js", out.get(2));
        assertTrue(out.get(3), out.get(3).startsWith("Uncaught ECMAScript exception: TypeError: Cannot convert 'null'"));
        assertEquals("throws-n.js:OK", out.get(out.size() - 1));
        assertEquals(0, rc);
    }

    @Test
    public void listingWithoutRunning() throws Exception
    {
        script("f.js", "__print__ = 'ran';\nfunction f(a) { return a * 2; }\n");
        // With -nr and -l the shell lists the compiled functions without running, so "ran" never
        // prints; mul comes from f's a * 2.
        List<String> out = shell("-nr", "-l", "f.js");
        assertTrue(out.contains("function [global code]:"));
        assertTrue(out.contains("function f:"));
        assertTrue(out.toString(), out.toString().contains("mul"));
        assertFalse(out.contains("ran"));
        assertEquals(0, rc);
    }

    @Test
    public void runsTheLibraryAndJava() throws Exception
    {
        // Worked values: (1234.5).toPrecision(6) gives 1234.50, (-5.5).toPrecision(1) rounds to
        // -6, and (1).toPrecision(22) throws RangeError; months count from 0, so setMonth(5) reads
        // back 5. The Java part imports StringBuffer and makes a 3-element int array through
        // reflection.
        script("lib.js",
              "__print__ = 'abc'.toUpperCase() + ' ' + 'a,b,c'.split(',').length + ' ' + 'hello'.indexOf('l');\n"
            + "__print__ = 'hello'.substring(1, 3) + ' ' + 'hello'.charAt(1);\n"
            + "__print__ = Math.max(1, 3) + ' ' + Math.floor(2.7) + ' ' + Math.sqrt(16);\n"
            + "var d = new Date(2000, 0, 1);\n"
            + "__print__ = d.getFullYear() + ' ' + d.getMonth();\n"
            + "d.setMonth(5); d.setDate(15); __print__ = d.getMonth() + '/' + d.getDate();\n"
            + "__print__ = /b+/.exec('abbc')[0] + ' ' + 'a1b2'.replace(/\\d/g, '');\n"
            + "try { new RegExp('('); } catch (e) { __print__ = e.name; }\n"
            + "importClass(java.lang.StringBuffer);\n"
            + "var sb = new StringBuffer(); sb.append('x'); sb.append(1); sb.append(true);\n"
            + "__print__ = sb.toString() + ' ' + java.lang.Math.abs(-2);\n"
            + "var arr = java.lang.reflect.Array.newInstance(java.lang.Integer.TYPE, 3);\n"
            + "arr[1] = 42; __print__ = arr[1] + ' ' + arr.length;\n"
            + "__print__ = (1234.5).toExponential(2) + ' ' + (1234.5).toPrecision(3) + ' ' + (1234.5).toPrecision(6)\n"
            + "    + ' ' + (0.00001).toPrecision(1) + ' ' + (0).toExponential() + ' ' + (-5.5).toPrecision(1);\n"
            + "try { (1).toPrecision(22); } catch (e) { __print__ = e.name + ' ' + (1).toPrecision(2); }\n");
        List<String> out = shell("lib.js");
        assertEquals(Arrays.asList("ABC 3 2", "el e", "3 2 4", "2000 0", "5/15", "bb ab", "SyntaxError",
                "x1true 2", "42 3", "1.23e+3 1.23e+3 1234.50 0.00001 0e+0 -6", "RangeError 1.0", "lib.js:OK"), out);
    }

    @Test
    public void xmlSyntaxWithX() throws Exception
    {
        // With -x, o.item[1] is 2, o.@id is 7, the filter on n == 'b' gives 2 and o..item[0] gives
        // 1; o.* prints each item on its own line.
        script("x.js",
              "var o = <order id=\"7\"><item n=\"a\">1</item><item n=\"b\">2</item></order>;\n"
            + "__print__ = o.item[1] + ' ' + o.@id + ' ' + o.item.(@n == 'b') + ' ' + o..item[0];\n"
            + "__print__ = o.*;\n"
            + "namespace p = 'http://x';\n"
            + "var d = <a xmlns:q=\"http://x\"><q:b>3</q:b><b>4</b></a>;\n"
            + "function f(n) { default namespace = p; return <e><f>5</f></e>.p::f + o.item.(@n == n); }\n"
            + "__print__ = d.p::b + ' ' + f('a');\n");
        assertEquals(Arrays.asList("2 7 2 1", "<item n=\"a\">1</item>", "<item n=\"b\">2</item>", "3 51",
                "x.js:OK"), shell("-x", "x.js"));
        // Without -x the same file fails at its first '<'.
        assertEquals("FAILED! Compile Error: Error! on line 1: Unexpected '<'..", shell("x.js").get(0));
        script("bad.js", "var a = 1;\nvar o = <a><b>\n</a>;\n");
        // The unclosed b element gives Invalid XML literal, reported on the line where the literal
        // starts, and exit code 1.
        assertEquals("FAILED! Compile Error: Error! on line 2: Invalid XML literal..", shell("-x", "bad.js").get(0));
        assertEquals(1, rc);
    }

    @Test
    public void newerVersionsTakeTwoFunctionsOnOneLine() throws Exception
    {
        script("v.js", "function a() { return 1; } function b() { return 2; }\n"
            + "var f = function() { return 3; }; var g = 4;\n__print__ = a() + b() + f() + g;\n");
        // With -v5 both functions on one line are accepted; a() + b() + f() + g is 1 + 2 + 3 + 4 =
        // 10.
        assertEquals(Arrays.asList("10", "v.js:OK"), shell("-v5", "v.js"));
    }

    @Test
    public void stringsKeepLatin1CharactersThroughSerializing() throws Exception
    {
        script("l.js", "var s = 'caf\\u00e9'; __print__ = s.charCodeAt(3) + ' ' + s.length;\n");
        assertEquals(Arrays.asList("233 4", "l.js:OK"), shell("l.js"));
    }

    @Test
    public void negativeTestThatRunsThroughFails() throws Exception
    {
        script("runs-n.js", "var a = 1;\n");
        assertEquals("FAILED! Negative test completed without an exception", shell("runs-n.js").get(0));
    }

    @Test
    public void functionSourceShowsXmlLiterals() throws Exception
    {
        script("s.js", "function f() { var x = <a b=\"1\">hi</a>; return x.(@b == '1'); }\n__print__ = f;\n");
        // The printed source puts spaces between tokens and shows the string '1' in double quotes.
        assertEquals(Arrays.asList("function f ( ) {", "var x = <a b=\"1\">hi</a> ;", "return x . ( @b == \"1\" ) ;",
                "}", "s.js:OK"), shell("-x", "s.js"));
    }

    @Test
    public void builtinsOnArraysObjectsAndJavaLongs() throws Exception
    {
        // Setting length to 2 drops index 70000, which then reads undefined; sort works on a plain
        // object whose length is the string '3', giving abc; the long from parseLong adds as a
        // number, -5 + 1 = -4.
        script("b.js",
              "__print__ = ['a', 1].toLocaleString();\n"
            + "function A() {} var x = new A(); __print__ = Object.prototype.isPrototypeOf(x);\n"
            + "var a = [1, 2, 3]; a[70000] = 9; a.length = 2; __print__ = a[70000] + ' ' + a.length;\n"
            + "var o = { length: '3', 0: 'c', 1: 'a', 2: 'b', sort: Array.prototype.sort };\n"
            + "o.sort(); __print__ = o[0] + o[1] + o[2];\n"
            + "__print__ = java.lang.Long.parseLong('-5') + 1;\n");
        assertEquals(Arrays.asList("a,1", "true", "undefined 2", "abc", "-4", "b.js:OK"), shell("b.js"));
    }
}
