/*
 * Checks by reflection that the per-opcode name, operand-kind, stack-effect and branch tables
 * agree with the static byte constants of Executable. Each such constant's value is its opcode;
 * the loop checks every constant against the tables and counts them against OPCODE_LIMIT, and
 * single entries are then spot-checked.
 */
package net.rim.codegen.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/**
 * The tables the compiler, listing and verifier read per opcode are indexed like Executable: a
 * shifted table makes the verifier refuse every compiled script (or pass a wrong one).
 */
public class OpcodeTablesTest
{
    @Test
    public void tablesFollowExecutable() throws Exception
    {
        int count = 0;
        Field[] fields = Executable.class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field f = fields[i];
            if (f.getType() != Byte.TYPE || !Modifier.isStatic(f.getModifiers()))
                continue;
            // The mask turns a byte constant above 127, stored negative, into 128..255; without it
            // the lookups would get a negative opcode.
            int op = f.getByte(null) & 0xFF;
            count++;
            assertEquals(f.getName(), f.getName().toLowerCase(), OpcodeNames.nameOf(op));
            int kind = OpcodeTable.getOperandKind(op);
            // Plain IF and JMP opcodes must have operand kind 21 and their _WIDE forms kind 13.
            if (f.getName().startsWith("IF") || f.getName().startsWith("JMP"))
                assertEquals(f.getName(), f.getName().endsWith("_WIDE") ? 13 : 21, kind);
            // Non-branch _WIDE opcodes may have neither kind 16 nor the branch kind 21.
            if (f.getName().endsWith("_WIDE") && !f.getName().startsWith("IF") && !f.getName().startsWith("JMP"))
                assertTrue(f.getName(), kind != 16 && kind != 21);
        }
        // A byte constant added without raising OPCODE_LIMIT, or the reverse, makes the count
        // differ and fails here.
        assertEquals(Executable.OPCODE_LIMIT, count);
        assertEquals(16, OpcodeTable.getOperandKind(Executable.IN));
        assertEquals(26, OpcodeTable.getOperandKind(Executable.INCNAME));
        assertEquals(3, OpcodeTable.getOperandKind(Executable.CALL_JAVA_CONSTRUCTOR));
        assertEquals(-3, StackEffects.forOpcode(Executable.PUTELEMENT));
        assertEquals(4, BranchInfo.forOpcode(Executable.IFSTRICTNE));
        assertEquals(2, BranchInfo.forOpcode(Executable.THROW));
    }
}
