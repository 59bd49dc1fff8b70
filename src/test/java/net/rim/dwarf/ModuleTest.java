/*
 * Round-trips a debug-info Module through write and the DataInputStream constructor, checking that
 * classes, methods, line tables, locals, static constants and keys come back, and that bytes which
 * are no debug file raise IOException. sample builds a class that names itself through a field, a
 * static and an array parameter type, so reading back must resolve references to a type still
 * being defined. roundTrip writes to memory and reads those bytes straight back.
 */
package net.rim.dwarf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class ModuleTest {
    /** A class whose field and static name the class itself (a reference written before its definition ends). */
    static Module sample() {
        PrimitiveType intT = new PrimitiveType("int", 5, 4);
        // Package "demo" and name "Hello" give the full name demo.Hello checked after reading; the
        // 3 comes back from getIndex.
        DebugClass c = new DebugClass("demo", "Hello", 100, "Hello.java", 3, null, 1);
        // Array type over c, used as main's parameter; its base type must read back as the same
        // object as c.
        DerivedType arr = new DerivedType("Hello[]", 101, 4, c, 1);
        // Scope 0x10 to 0x20 reads back half-open: 0x1f is inside, 0x20 is not, and run starts at
        // 0x20.
        DebugMethod main = new DebugMethod("main", 9, new PrimitiveType("void", 10, 0),
                new DebugVariable[] { new DebugVariable("args", arr, 0, new AddressRange(0, 16)) },
                new AddressRange(0x10, 0x20), new LineNumber[] { new LineNumber(0x10, 10), new LineNumber(0x18, 11) },
                new DebugVariable[] { new DebugVariable("count", intT, 1, new AddressRange(0x14, 0x20)) });
        DebugMethod run = new DebugMethod("run", 1, intT, new DebugVariable[0], new AddressRange(0x20, 0x28),
                new LineNumber[] { new LineNumber(0x20, 20) }, new DebugVariable[0]);
        // MAX's value 0x100000002 needs more than 32 bits, so it only reads back equal if the
        // whole long is kept; last is a plain DebugField among the statics and must not come back
        // as a DebugStaticField.
        c.setMembers(new Type[0], new DebugField[] { new DebugField("next", c, 0, 0) },
                new DebugField[] { new DebugStaticField("MAX", intT, 0x18, 0, new Long(0x100000002L)),
                        new DebugStaticField("NAME", c, 0x18, 1, "hi"), new DebugField("last", c, 8, 2) },
                new DebugMethod[] { main, run }, new Type[0]);
        Module m = new Module("hello", 123456);
        m.addType(c);
        m.addKey(new KeyedNamed("demo.Hello", 7));
        return m;
    }

    static Module roundTrip(Module m) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs before toByteArray, which copies only what has been written so far.
        m.write(out);
        return new Module(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    public void writtenModuleReadsBackWithItsClassesMethodsLinesAndConstants() throws IOException {
        Module m = roundTrip(sample());
        assertEquals("hello", m.getName());
        assertEquals(123456, m.getTimestamp());
        // No order of the read types is assumed; the last DebugClass found is kept.
        DebugClass c = null;
        for (int i = 0; i < m.getTypeCount(); i++)
            if (m.getType(i) instanceof DebugClass) c = (DebugClass) m.getType(i);
        assertEquals("demo.Hello", c.getClassName());
        assertEquals(3, c.getIndex());
        // assertSame: the field's type must resolve to the very class object read back, not a
        // second copy.
        assertSame(c, c.getField(0).getType());
        DebugMethod main = c.getMethod(0);
        assertEquals("demo.Hello.main", main.getFullName());
        assertEquals(0x10, main.getOffset());
        assertTrue(main.getScope().contains(0x1f));
        assertFalse(main.getScope().contains(0x20));
        assertEquals(11, main.getLine(1).getLineNumber());
        assertEquals("count", main.getLocal(0).getName());
        assertSame(c, ((DerivedType) main.getParameterType(0)).getBaseType());
        assertEquals("run", c.getMethod(1).getName());
        assertEquals(0x100000002L, ((DebugStaticField) c.getStatic(0)).getValue());
        assertEquals("hi", ((DebugStaticField) c.getStatic(1)).getStringValue());
        assertFalse(c.getStatic(2) instanceof DebugStaticField);
        assertEquals(7, m.getKey(0).getKeyId());
    }

    @Test(expected = IOException.class)
    public void aFileThatIsNoDebugFileIsRejected() throws IOException {
        // Text without the debug-file layout must make the constructor throw instead of returning
        // a partial Module.
        new Module(new DataInputStream(new ByteArrayInputStream("not a debug file".getBytes())));
    }
}
