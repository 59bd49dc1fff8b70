/*
 * CompilerEnvironment runs one compilation: compile scans and parses the source, and the parser
 * registers names and constants through nameIndex, stringIndex, integerIndex and doubleIndex. Once
 * parsing succeeds, compile copies those growing tables into fixed arrays and asks the registered
 * global function for its CompiledScript, which assembles the nested functions too. The listing
 * helpers print only when a stream was given, and operandName reads the fixed arrays, so it works
 * only after compile has filled them.
 */
package net.rim.codegen.nodes;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.interpreter.CompiledScript;
import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * One compilation of a script: the source, the language version, the flags and the listing
 * stream, and the constant tables (identifiers, strings, integers, doubles) that all functions of
 * the script share.
 *
 * Flags: 1 token dump, 2 global code returns its value, 4 no source tokens, 8 no line numbers,
 * 0x10 XML syntax, 0x20 the source is one function expression, 0x08000000 code listing,
 * 0x10000000 block dump, 0x80000000 token dump.
 */
public class CompilerEnvironment extends ScriptValues
{
    static final int FLAG_TOKENS = 1;
    static final int FLAG_NO_SOURCE = 4;
    static final int FLAG_NO_LINES = 8;
    static final int FLAG_XML = 0x10;
    public static final int FLAG_FUNCTION = 0x20;
    static final int FLAG_LISTING = 0x08000000;
    static final int FLAG_BLOCKS = 0x10000000;
    static final int FLAG_TOKEN_DUMP = 0x80000000;

    private String source;
    private int version;
    private PrintStream out;
    private int flags;
    private boolean compiled;
    private FunctionNode globalFunction;
    private TokenStream tokens;

    /**
     * Each name's index is its position in the vector, so the order in which names are first seen
     * fixes their operands; the Hashtable makes repeat lookups constant time.
     */
    private Vector identifiers = new Vector();
    private Hashtable identifierIndexes = new Hashtable();
    private Vector strings = new Vector();
    private Hashtable stringIndexes = new Hashtable();
    /**
     * Integers and doubles have no index map, so their lookups search the vector linearly.
     */
    private Vector integers = new Vector();
    private Vector doubles = new Vector();

    // The frozen tables, shared by every CompiledScript of this compilation
    String[] identifierTable;
    String[] stringTable;
    long[] integerTable;
    double[] doubleTable;
    byte[] tokenTable;

    /**
     * Defaults: version 0, no listing stream, and flags 2, so global code answers the value of its
     * last expression statement.
     */
    public CompilerEnvironment(String source)
    {
        this(source, 0, null, 2);
    }

    public CompilerEnvironment(String source, int version, PrintStream out, int flags)
    {
        this.source = source;
        this.version = version;
        this.out = out;
        this.flags = flags;
    }

    /** Compiles the source into a script whose global code runs it. */
    public CompiledScript compile() throws ParserException
    {
        // A second call throws message 1, because the token stream and the constant tables belong
        // to one compilation.
        if (compiled)
            throw new ParserException(MessageLookup.lookupMessage(1));
        compiled = true;
        tokens = new TokenStream(this, source);
        Parser parser = new Parser(this, tokens);
        try
        {
            parser.parseScript();
        }
        catch (ParserException pe)
        {
            // The position comes from where the scanner stopped, which is the token the parser
            // failed on.
            pe.setPosition(false, tokens.getLineText(), tokens.getLineNumber(), tokens.getColumn());
            throw pe;
        }
        // The tables are fixed only after the whole parse, because every function adds to the same
        // shared tables while it is parsed.
        identifierTable = new String[identifiers.size()];
        identifiers.copyInto(identifierTable);
        stringTable = new String[strings.size()];
        strings.copyInto(stringTable);
        integerTable = new long[integers.size()];
        for (int i = 0; i < integerTable.length; i++)
            integerTable[i] = ((Integer) integers.elementAt(i)).intValue() & 0xFFFFFFFFL;
        doubleTable = new double[doubles.size()];
        for (int i = 0; i < doubleTable.length; i++)
            doubleTable[i] = ((Double) doubles.elementAt(i)).doubleValue();
        // With FLAG_NO_SOURCE no tokens are kept, and FunctionNode then clamps each function's
        // token end to 0.
        tokenTable = (flags & FLAG_NO_SOURCE) != 0 ? null : tokens.getRecordedTokens();
        return globalFunction.toScript();
    }

    public int getVersion()
    {
        return version;
    }

    /** Version 120 compares with == and != strictly. */
    boolean isStrict()
    {
        // Only exactly 120 is strict; any other version, higher or lower, is not.
        return version == 120;
    }

    int getCallType()
    {
        return version;
    }

    /** Whether E4X (XML) syntax is accepted. */
    boolean isProgramMode()
    {
        return (flags & FLAG_XML) != 0;
    }

    /** Whether the source is one function expression (the Function constructor). */
    boolean isFunctionMode()
    {
        return (flags & FLAG_FUNCTION) != 0;
    }

    boolean wantsLineNumbers()
    {
        return (flags & FLAG_NO_LINES) == 0;
    }

    /** Whether global code answers the value of its last expression statement. */
    boolean keepsValue()
    {
        // Bit 2 has no named constant; the default constructor sets it.
        return (flags & 2) != 0;
    }

    boolean dumpTokens()
    {
        // Either token bit turns the dump on, but only when a stream is present.
        return (flags & (FLAG_TOKENS | FLAG_TOKEN_DUMP)) != 0 && out != null;
    }

    boolean dumpBlocks()
    {
        return (flags & FLAG_BLOCKS) != 0 && out != null;
    }

    boolean wantsListing()
    {
        return (flags & FLAG_LISTING) != 0 && out != null;
    }

    /** The flow optimizer's reachability pass is never switched off here. */
    boolean isDisabled()
    {
        return false;
    }

    void registerFunction(FunctionNode f)
    {
        globalFunction = f;
    }

    FunctionNode getGlobalFunction()
    {
        return globalFunction;
    }

    /** The format version of compiled scripts this compiler writes and the interpreter runs. */
    public static int getLanguageVersion()
    {
        return RuntimeHelper.getVersion();
    }

    public static int getCompatFlags()
    {
        return 0;
    }

    /*
     * Constant tables
     */

    int nameIndex(String name)
    {
        // The interned string is the one stored, so a name stored twice is the same object.
        name = RuntimeHelper.intern(name);
        Integer i = (Integer) identifierIndexes.get(name);
        if (i == null)
        {
            // A new name takes the next free index: the first gets 0, the second 1, and a repeated
            // name answers its earlier index.
            i = new Integer(identifiers.size());
            identifiers.addElement(name);
            identifierIndexes.put(name, i);
        }
        return i.intValue();
    }

    String identifierAt(int index)
    {
        return (String) identifiers.elementAt(index);
    }

    int stringIndex(String s)
    {
        Integer i = (Integer) stringIndexes.get(s);
        if (i == null)
        {
            i = new Integer(strings.size());
            strings.addElement(s);
            stringIndexes.put(s, i);
        }
        return i.intValue();
    }

    int integerIndex(int value)
    {
        // Vector.indexOf compares with Integer.equals, so equal values share one slot.
        Integer v = new Integer(value);
        int i = integers.indexOf(v);
        if (i < 0)
        {
            i = integers.size();
            integers.addElement(v);
        }
        return i;
    }

    int doubleIndex(double value)
    {
        // Double.equals compares bit patterns, so 0.0 and -0.0 get separate slots, while NaN
        // matches an earlier NaN.
        Double v = new Double(value);
        int i = doubles.indexOf(v);
        if (i < 0)
        {
            i = doubles.size();
            doubles.addElement(v);
        }
        return i;
    }

    /*
     * The listing
     */

    void print(String text)
    {
        if (out != null)
            out.print(text);
    }

    /** Ends the line with text, and indents the next one by indent. */
    void println(String text, int indent)
    {
        if (out == null)
            return;
        // The indent goes after the newline, so it prefixes the next output: println("x", 4)
        // writes "x", a newline and four spaces.
        out.println(text);
        for (int i = 0; i < indent; i++)
            out.print(' ');
    }

    void dumpLine(String text, int indent)
    {
        println(text, indent);
    }

    void dumpText(String text)
    {
        print(text);
    }

    void dumpInt(int value)
    {
        print(Integer.toString(value));
    }

    void emit(Object item)
    {
        print(String.valueOf(item));
    }

    /** Writes the assembled code of a function, one instruction a line. */
    void listCode(String name, CompiledScript script, byte[] code)
    {
        println("function " + name + ":", 0);
        // Each step reads the opcode, decodes its operand by the opcode's operand kind, and moves
        // pc past it.
        int pc = 0;
        while (pc < code.length)
        {
            int op = code[pc] & 0xFF;
            StringBuffer b = new StringBuffer();
            String at = Integer.toString(pc);
            // The offset is right-aligned in five columns: pc 12 gives "    " plus three spaces,
            // then "12".
            b.append("    ").append("     ".substring(at.length())).append(at).append("  ");
            b.append(OpcodeNames.nameOf(op));
            pc++;
            switch (OpcodeTable.getOperandKind(op))
            {
            case 1: case 2: case 3: case 10: case 11: case 20:
                b.append(' ').append(code[pc] & 0xFF);
                pc += 1;
                break;
            case 7: case 17:
                b.append(' ').append(operandName(op, code[pc] & 0xFF));
                pc += 1;
                break;
            case 0: case 15:
                // The first byte is read unsigned; the second is printed as a signed byte.
                b.append(' ').append(code[pc] & 0xFF).append(", ").append(code[pc + 1]);
                pc += 2;
                break;
            case 5: case 6: case 9: case 12: case 13: case 18: case 23:
                // Two bytes form an unsigned big-endian value: 0x01 then 0x02 gives 258.
                b.append(' ').append(((code[pc] & 0xFF) << 8) + (code[pc + 1] & 0xFF));
                pc += 2;
                break;
            case 19: case 22:
                b.append(' ').append(operandName(op, ((code[pc] & 0xFF) << 8) + (code[pc + 1] & 0xFF)));
                pc += 2;
                break;
            case 8: case 24:
                b.append(' ').append(((code[pc] & 0xFF) << 8) + (code[pc + 1] & 0xFF)).append(", ").append(code[pc + 2]);
                pc += 3;
                break;
            case 26:
                b.append(' ').append(operandName(op, ((code[pc] & 0xFF) << 8) + (code[pc + 1] & 0xFF)))
                        .append(", ").append(code[pc + 2]);
                pc += 3;
                break;
            case 4:
                // The first byte is left unmasked, so it carries the sign of the 32-bit value.
                b.append(' ').append((code[pc] << 24) + ((code[pc + 1] & 0xFF) << 16)
                        + ((code[pc + 2] & 0xFF) << 8) + (code[pc + 3] & 0xFF));
                pc += 4;
                break;
            case 14:
                b.append(" temp ").append(((code[pc] & 0xFF) << 8) + (code[pc + 1] & 0xFF))
                        .append(", ").append(((code[pc + 2] & 0xFF) << 8) + (code[pc + 3] & 0xFF));
                pc += 4;
                break;
            case 21:
                // The target is relative to the offset byte itself: at pc 10 an offset of -4 gives
                // 6, the same rule computeMaxStack uses.
                b.append(' ').append(pc + code[pc]);
                pc += 1;
                break;
            default:
                break;
            }
            println(b.toString(), 0);
        }
    }

    private String operandName(int op, int index)
    {
        // Both PUSHSTRING forms name a string constant, printed quoted; every other named operand
        // is an identifier.
        if (op == Executable.PUSHSTRING || op == Executable.PUSHSTRING_WIDE)
            return RuntimeHelper.quote(stringTable[index]);
        return identifierTable[index];
    }
}
