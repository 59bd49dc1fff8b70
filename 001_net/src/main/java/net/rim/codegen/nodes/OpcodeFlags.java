package net.rim.codegen.nodes;

/**
 * Opcodes that work on the scope chain; code using any of them must run with a scope
 * (CompiledScript.needsScope).
 */
public class OpcodeFlags
{
    public static boolean needsScope(int op)
    {
        // Only the low byte selects the opcode. TYPEOFNAME is masked the same way so that its case
        // matches the switched value.
        switch (op & 0xFF)
        {
        case Executable.DELETEARGUMENTS:
        case Executable.DELETENAME:
        case Executable.GETNAME:
        case Executable.GETNAME_THIS:
        case Executable.INCNAME:
        case Executable.NEWFUNCTION:
        case Executable.PUSHWITH:
        case Executable.CONSTNAME:
        case Executable.PUTNAME:
        case Executable.TYPEOFNAME & 0xFF:
            return true;
        default:
            return false;
        }
    }
}
