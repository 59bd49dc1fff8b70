/*
 * Parses and evaluates a Java-style expression typed into the debugger, reading and writing the
 * state of the program being debugged through DebugAPI. The constructor does all the work at once:
 * recursive-descent methods from parseAssignment down to parsePrimary each handle one precedence
 * level and compute values as they parse, consuming the shared remainingText through matchToken,
 * readIdentifier and readStringLiteral. Every intermediate value is an Operand holding raw bits
 * and a Type, either a plain value or a location whose value is read from the VM only when copy()
 * is called. The final value is converted to the optional expected type and wrapped in a
 * DebugValue. If the whole expression names a location, that location is kept so
 * assign(DebugValue) can write to it later.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.util.Vector;

import net.rim.dwarf.Type;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.DebugStaticField;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DerivedType;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.PrimitiveType;

class DebugExpression implements VMConst
{
    /**
     * Counts live instances: the constructor adds one and finalize subtracts one.
     */
    private static ObjectCounter instanceCounter = new ObjectCounter("DebugExpression");
    
    /**
     * The unparsed rest of the expression. Every consuming step trims it, so it never starts with
     * whitespace, and the constructor requires it to be empty once parsing returns.
     */
    private String remainingText;
    
    /**
     * Taken from ide in the constructor; every read and write of locals, fields, array elements
     * and statics goes through it.
     */
    private DebugAPI api;
    
    /**
     * Set in the constructor from the evaluated operand and not reassigned afterwards; getValue,
     * getDisplayValue and getType read it together with resultType.
     */
    private DebugValue resultValue;
    
    private Type resultType;
    
    /**
     * May be null. When set, the constructor converts the result to it, and parsePrimaryToken uses
     * it to decide whether an integer literal is tried as an object reference.
     */
    private Type expectedType;
    
    private IDE ide;
    
    /**
     * Non-null only when the whole expression is an lvalue; hasLvalue and assign depend on it.
     */
    Operand assignTarget;
    
    /**
     * matchToken returns the first entry that prefixes the text, so an operator must come before
     * every shorter operator that is its prefix, for example ">>>=" before ">>>" before ">>="
     * before ">>". Each entry's index is the value of the matching TOKEN_ constant, so inserting
     * or moving an entry means renumbering them all.
     */
    static String[] TOKENS = {
        "~", "||", "|=", "|", "^=", "^", "[", "?", ">>>=", ">>>", ">>=", 
        ">>", ">=", ">", "==", "=", "<=", "<<=", "<<", "<", "/=", 
        "/", ".", "-=", "-", "+=", "+", "*=", "*", "(", "&=", 
        "&&", "&", "%=", "%", "!=", "!", ":", "]", ")"
    };
    
    /**
     * Returned by matchToken and the parse*Op helpers when the text starts with no listed
     * operator; it must not be used to index TOKENS.
     */
    private static final int NO_TOKEN = -1;
    
    /**
     * Each TOKEN_ value is the index of its text in TOKENS, which is also how error messages print
     * the operator through TOKENS[op].
     */
    private static final int TOKEN_TILDE = 0;
    
    private static final int TOKEN_OR_OR = 1;
    
    private static final int TOKEN_OR_ASSIGN = 2;
    
    private static final int TOKEN_OR = 3;
    
    private static final int TOKEN_XOR_ASSIGN = 4;
    
    private static final int TOKEN_XOR = 5;
    
    private static final int TOKEN_LBRACKET = 6;
    
    private static final int TOKEN_QUESTION = 7;
    
    private static final int TOKEN_USHR_ASSIGN = 8;
    
    private static final int TOKEN_USHR = 9;
    
    private static final int TOKEN_SHR_ASSIGN = 10;
    
    private static final int TOKEN_SHR = 11;
    
    private static final int TOKEN_GE = 12;
    
    private static final int TOKEN_GT = 13;
    
    private static final int TOKEN_EQ = 14;
    
    private static final int TOKEN_ASSIGN = 15;
    
    private static final int TOKEN_LE = 16;
    
    private static final int TOKEN_SHL_ASSIGN = 17;
    
    private static final int TOKEN_SHL = 18;
    
    private static final int TOKEN_LT = 19;
    
    private static final int TOKEN_DIV_ASSIGN = 20;
    
    private static final int TOKEN_DIV = 21;
    
    private static final int TOKEN_DOT = 22;
    
    private static final int TOKEN_SUB_ASSIGN = 23;
    
    private static final int TOKEN_SUB = 24;
    
    private static final int TOKEN_ADD_ASSIGN = 25;
    
    private static final int TOKEN_ADD = 26;
    
    private static final int TOKEN_MUL_ASSIGN = 27;
    
    private static final int TOKEN_MUL = 28;
    
    private static final int TOKEN_LPAREN = 29;
    
    private static final int TOKEN_AND_ASSIGN = 30;
    
    private static final int TOKEN_AND_AND = 31;
    
    private static final int TOKEN_AND = 32;
    
    private static final int TOKEN_MOD_ASSIGN = 33;
    
    private static final int TOKEN_MOD = 34;
    
    private static final int TOKEN_NE = 35;
    
    private static final int TOKEN_NOT = 36;
    
    private static final int TOKEN_COLON = 37;
    
    private static final int TOKEN_RBRACKET = 38;
    
    private static final int TOKEN_RPAREN = 39;
    
    // A value produced while evaluating, or a location (local, field, array element, static) that can be assigned.
    static class Operand
    {
        /**
         * Only KIND_RVALUE carries its value in bits; the other kinds describe where the value
         * lives and are read on demand by copy.
         */
        private static final int KIND_RVALUE = 0;
        
        private static final int KIND_LOCAL = 1;
        
        private static final int KIND_FIELD = 2;
        
        private static final int KIND_ARRAY = 3;
        
        private static final int KIND_STATIC = 4;
        
        /**
         * Selects which fields below are meaningful: localRef for locals, objectRef with memberRef
         * for fields, arrayRef with index for array elements, and memberRef alone for statics.
         */
        int kind;
        
        Type type;
        
        /**
         * Raw value of an rvalue. Integral and boolean values are stored as numbers, references as
         * the object reference, a float as its raw bits in the low 32 bits, and a double as its
         * raw 64 bits; the type code says which reading applies.
         */
        long bits;
        
        DebugVariable localRef;
        
        int objectRef;
        
        DebugField memberRef;
        
        int arrayRef;
        
        int index;
        
        /**
         * Gives the operand access to the enclosing evaluator's api, ide, remainingText and
         * expectedType while it parses and evaluates.
         */
        private final DebugExpression outer;
        
        Operand (DebugExpression outer)
        {
            this.outer = outer;
        }
        
        /**
         * Returns a new rvalue holding the current value, reading locations through the API at the
         * moment of the call. Arithmetic, comparison and assignment work on copies, so the
         * original operand, which may still be the assignment target, keeps its kind and location
         * fields.
         */
        Operand copy () throws IDEError
        {
            Operand rv = new Operand (outer);
            rv.kind = KIND_RVALUE;
            rv.type = type;
            
            switch (kind)
            {
                case KIND_RVALUE:
                    rv.bits = bits;
                    break;
                case KIND_LOCAL:
                    rv.bits = outer.api.getLocalValue (localRef).getLongValue ();
                    break;
                case KIND_FIELD:
                    rv.bits = outer.api.getFieldValue (objectRef, memberRef).getLongValue ();
                    break;
                case KIND_ARRAY:
                    rv.bits = outer.api.getArrayElement (arrayRef, index).getLongValue ();
                    break;
                case KIND_STATIC:
                    rv.bits = outer.api.getStaticValue (memberRef).getLongValue ();
                    break;
            }
            return rv;
        }
        
        /**
         * Writes an already built DebugValue to the location with no type check or conversion; for
         * KIND_RVALUE nothing happens. DebugExpression.assign calls it after evaluation has
         * finished.
         */
        void store (DebugValue v) throws IDEError
        {
            switch (kind)
            {
                case KIND_LOCAL:
                    outer.api.setLocal (localRef, v);
                    break;
                case KIND_FIELD:
                    outer.api.setFieldValue (objectRef, memberRef, v);
                    break;
                case KIND_ARRAY:
                    outer.api.setArrayElement (arrayRef, index, v);
                    break;
                case KIND_STATIC:
                    outer.api.setStaticValue (memberRef, v);
                    break;
            }
        }
        
        /**
         * Reads the low 32 bits as float bits, the inverse of setFloat; any sign extension in the
         * upper bits is dropped by the int cast.
         */
        float asFloat ()
        {
            return Float.intBitsToFloat ((int) bits);
        }
        
        double asDouble ()
        {
            return Double.longBitsToDouble (bits);
        }
        
        void setFloat (float f)
        {
            bits = Float.floatToRawIntBits (f);
        }
        
        void setDouble (double d)
        {
            bits = Double.doubleToRawLongBits (d);
        }
        
        /**
         * Reference target codes 7, 8 and 10 only relabel the type and leave the reference bits
         * alone; any other target goes through castTo, which may change the bit representation.
         */
        void convertTo (Type toType) throws IDEError
        {
            switch (toType.getCode ())
            {
                // reference type codes keep the target type as is
                case 7:
                case 8:
                case 10:
                    type = toType;
                    break;
                default:
                    castTo (toType.getCode ());
                    break;
            }
        }
        
        /**
         * Changes representation only when float (11) or double (12) is involved on either side;
         * between other codes only the type is replaced and bits stay as they are. For example, a
         * double 2.5 cast to code 5 becomes bits 2, and an integral 3 cast to 11 becomes the raw
         * bits of 3.0f.
         */
        void castTo (int toType) throws IDEError
        {
            switch (toType)
            {
                case 11: // float
                    switch (type.getCode ())
                    {
                        case 11:
                            break;
                        case 12:
                            setFloat ((float) asDouble ());
                            break;
                        default:
                            // Any source that is neither float nor double is read as an integer,
                            // so bits 7 become 7.0f.
                            setFloat ((float) bits);
                            break;
                    }
                    type = outer.api.getPrimitiveType (11);
                    break;
                case 12: // double
                    switch (type.getCode ())
                    {
                        case 11:
                            setDouble ((double) asFloat ());
                            break;
                        case 12:
                            break;
                        default:
                            setDouble ((double) bits);
                            break;
                    }
                    type = outer.api.getPrimitiveType (12);
                    break;
                default:
                    switch (type.getCode ())
                    {
                        case 11:
                            // The Java cast truncates toward zero, so -1.7f becomes -1 and 2.9
                            // becomes 2.
                            bits = (long) asFloat ();
                            break;
                        case 12:
                            bits = (long) asDouble ();
                            break;
                    }
                    type = outer.api.getPrimitiveType (toType);
                    break;
            }
        }
        
        /**
         * Rejects the operand t, not this, when its type code is one of the reference codes 7, 8
         * or 10, reporting ErrorBadOperand with the operator text; op must therefore be a valid
         * TOKENS index.
         */
        void checkOperand (int op, Operand t) throws IDEError
        {
            switch (t.type.getCode ())
            {
                case 7:
                case 8:
                case 10:
                    outer.ide.failWith ("ErrorBadOperand", TOKENS[op]);
                    break;
                default:
                    break;
            }
        }
        
        /**
         * Accepts only codes 2 through 6; anything else, including float, double and references,
         * is reported with the operator text and the type name.
         */
        void checkIntegral (Operand result, String op) throws IDEError
        {
            switch (result.type.getCode ())
            {
                // integral type codes
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    break;
                default:
                    outer.ide.failWithBoth ("ErrorNotIntegral", op, result.type.getName ());
                    break;
            }
        }
        
        /**
         * Works on copies of both sides, so neither input changes. Both are promoted to the larger
         * type code, which makes double (12) win over float (11) and float win over the integral
         * codes. For example, 7 of code 5 plus 1.5f gives result type 11, 7 becomes 7.0f, and the
         * sum is 8.5f.
         */
        Operand binaryOp (int op, Operand rhs) throws IDEError
        {
            Operand result = copy ();
            rhs = rhs.copy ();
            
            checkOperand (op, result);
            checkOperand (op, rhs);
            
            int resultType = Math.max (result.type.getCode (), rhs.type.getCode ());
            
            result.castTo (resultType);
            rhs.castTo (resultType);
            result.type = outer.api.getPrimitiveType (resultType);
            
            // Integral division or remainder by zero throws ArithmeticException, which is turned
            // into an IDEError carrying its message; float and double division follow Java rules
            // and do not throw.
            try
            {
                switch (op)
                {
                    case TOKEN_XOR:
                        checkIntegral (result, TOKENS[op]);
                        result.bits = result.bits ^ rhs.bits;
                        break;
                    case TOKEN_AND:
                        checkIntegral (result, TOKENS[op]);
                        result.bits = result.bits & rhs.bits;
                        break;
                    case TOKEN_OR:
                        checkIntegral (result, TOKENS[op]);
                        result.bits = result.bits | rhs.bits;
                        break;
                    case TOKEN_ADD:
                        switch (resultType)
                        {
                            case 11:
                                result.setFloat (result.asFloat () + rhs.asFloat ());
                                break;
                            case 12:
                                result.setDouble (result.asDouble () + rhs.asDouble ());
                                break;
                            default:
                                result.bits = result.bits + rhs.bits;
                                break;
                        }
                        break;
                    case TOKEN_SUB:
                        switch (resultType)
                        {
                            case 11:
                                result.setFloat (result.asFloat () - rhs.asFloat ());
                                break;
                            case 12:
                                result.setDouble (result.asDouble () - rhs.asDouble ());
                                break;
                            default:
                                result.bits = result.bits - rhs.bits;
                                break;
                        }
                        break;
                    case TOKEN_MUL:
                        switch (resultType)
                        {
                            case 11:
                                result.setFloat (result.asFloat () * rhs.asFloat ());
                                break;
                            case 12:
                                result.setDouble (result.asDouble () * rhs.asDouble ());
                                break;
                            default:
                                result.bits = result.bits * rhs.bits;
                                break;
                        }
                        break;
                    case TOKEN_DIV:
                        switch (resultType)
                        {
                            case 11:
                                result.setFloat (result.asFloat () / rhs.asFloat ());
                                break;
                            case 12:
                                result.setDouble (result.asDouble () / rhs.asDouble ());
                                break;
                            default:
                                result.bits = result.bits / rhs.bits;
                                break;
                        }
                        break;
                    case TOKEN_MOD:
                        checkIntegral (result, TOKENS[op]);
                        result.bits = result.bits % rhs.bits;
                        break;
                    case TOKEN_USHR:
                        checkIntegral (result, TOKENS[op]);
                        // The shift distance is the right operand's bits cast to int, and Java
                        // then masks a long shift distance to its low 6 bits.
                        result.bits = result.bits >>> (int) rhs.bits;
                        break;
                    case TOKEN_SHR:
                        checkIntegral (result, TOKENS[op]);
                        result.bits = result.bits >> (int) rhs.bits;
                        break;
                    case TOKEN_SHL:
                        checkIntegral (result, TOKENS[op]);
                        result.bits = result.bits << (int) rhs.bits;
                        break;
                    default:
                        outer.ide.fail ("ErrorBadBinary");
                        break;
                }
                return result;
            }
            catch (ArithmeticException e1)
            {
                throw new IDEError (e1.getMessage ());
            }
        }
        
        /**
         * Works on a copy. ~ needs an integral type; ! turns any nonzero value into false and zero
         * into true and makes the result boolean (code 1); unary minus negates floats and doubles
         * as values and other codes as raw bits.
         */
        Operand unaryOp (int op) throws IDEError
        {
            Operand result = copy ();
            
            checkOperand (op, result);
            
            switch (op)
            {
                case TOKEN_TILDE:
                    checkIntegral (result, TOKENS[op]);
                    result.bits = ~result.bits;
                    break;
                case TOKEN_NOT:
                    result.setBoolean (!result.asBoolean ());
                    break;
                case TOKEN_SUB:
                    // Each branch returns at once, so none falls through to the
                    // unsupported-operator default.
                    switch (result.type.getCode ())
                    {
                        case 11:
                            result.setFloat (-result.asFloat ());
                            return result;
                        case 12:
                            result.setDouble (-result.asDouble ());
                            return result;
                        default:
                            result.bits = -result.bits;
                            return result;
                    }
                default:
                    outer.ide.fail ("ErrorBadUnary");
                    break;
            }
            return result;
        }
        
        /**
         * Only == and != skip checkOperand, so references can be tested for equality, including
         * against null, while ordering operators reject them.
         */
        Operand compare (int op, Operand rhs) throws IDEError
        {
            Operand result = copy ();
            rhs = rhs.copy ();
            
            if (op != TOKEN_EQ && op != TOKEN_NE)
            {
                checkOperand (op, result);
                checkOperand (op, rhs);
            }
            
            // Same promotion as binaryOp: both sides are cast to the larger type code before they
            // are compared.
            int resultType = Math.max (result.type.getCode (), rhs.type.getCode ());
            
            result.castTo (resultType);
            rhs.castTo (resultType);
            
            int comparison = 0;
            
            // The sign of the difference gives -1, 0 or 1. For example, 3 < 5 with integral
            // operands gives l = -2 and comparison -1, and TOKEN_LT then yields true.
            switch (resultType)
            {
                case 11:
                    float diff = result.asFloat () - rhs.asFloat ();
                    if (diff > 0)
                    {
                        comparison = 1;
                    }
                    else if (diff < 0)
                    {
                        comparison = -1;
                    }
                    break;
                case 12:
                    double ddiff = result.asDouble () - rhs.asDouble ();
                    if (ddiff > 0)
                    {
                        comparison = 1;
                    }
                    else if (ddiff < 0)
                    {
                        comparison = -1;
                    }
                    break;
                default:
                    long l = result.bits - rhs.bits;
                    if (l > 0)
                    {
                        comparison = 1;
                    }
                    else if (l < 0)
                    {
                        comparison = -1;
                    }
                    break;
            }
            
            // The result operand is turned into a boolean rvalue, whatever type it had before.
            switch (op)
            {
                case TOKEN_GE:
                    result.setBoolean (comparison >= 0);
                    break;
                case TOKEN_GT:
                    result.setBoolean (comparison > 0);
                    break;
                case TOKEN_EQ:
                    result.setBoolean (comparison == 0);
                    break;
                case TOKEN_LE:
                    result.setBoolean (comparison <= 0);
                    break;
                case TOKEN_LT:
                    result.setBoolean (comparison < 0);
                    break;
                case TOKEN_NE:
                    result.setBoolean (comparison != 0);
                    break;
                default:
                    outer.ide.fail ("ErrorBadCompare");
                    break;
            }
            return result;
        }
        
        /**
         * Makes this operand a boolean rvalue holding 1 or 0 with primitive code 1; since kind
         * becomes KIND_RVALUE, any location it described is no longer an assignment target.
         */
        void setBoolean (boolean value)
        {
            kind = KIND_RVALUE;
            bits = value ? 1 : 0;
            type = outer.api.getPrimitiveType (1);
        }
        
        /**
         * Used for the null literal, which becomes 0 with primitive code 6.
         */
        void setLong (long value)
        {
            kind = KIND_RVALUE;
            bits = value;
            type = outer.api.getPrimitiveType (6);
        }
        
        /**
         * Reads through copy, so a location is read from the VM; any nonzero bits count as true,
         * which includes a non-null reference.
         */
        boolean asBoolean () throws IDEError
        {
            long c = copy ().bits;
            return c != 0;
        }
        
        /**
         * Converts a copy of rhs to this location's type, writes it, and returns the converted
         * rvalue, so a chain like a = b = 3 passes the stored value to the outer assignment. The
         * compatibility check is skipped when the value's bits are 0, so null or zero can be
         * assigned to any reference type.
         */
        Operand assign (Operand rhs) throws IDEError
        {
            rhs = rhs.copy ();
            if (rhs.bits != 0)
            {
                outer.checkCompatible (type, rhs.type);
            }
            rhs.convertTo (type);
            
            // The value carries the target's type, not the right operand's original type.
            DebugValue value = new DebugValue (outer.ide, type, rhs.bits);
            
            switch (kind)
            {
                case KIND_RVALUE:
                    outer.ide.fail ("ErrorCantAssignToRValue");
                    break;
                case KIND_LOCAL:
                    // Here locals are written by slot and fields by offset, unlike store, which
                    // passes the variable and field descriptors.
                    outer.api.setLocalValue (localRef.getSlot (), value);
                    break;
                case KIND_FIELD:
                    outer.api.setFieldAt (objectRef, outer.api.fieldOffset (memberRef), value);
                    break;
                case KIND_ARRAY:
                    outer.api.setArrayElement (arrayRef, index, value);
                    break;
                // A DebugStaticField is refused here just as isLvalue refuses it.
                case KIND_STATIC:
                    if (memberRef instanceof DebugStaticField)
                    {
                        outer.ide.fail ("ErrorCantAssignToRValue");
                    }
                    else
                    {
                        outer.api.setStaticValue (memberRef,
                            value);
                    }
                    break;
            }
            return rhs;
        }
        
        /**
         * Static fields that are DebugStaticField values are treated as rvalues, so parseAssignment
         * does not offer an assignment operator for them.
         */
        boolean isLvalue ()
        {
            switch (kind)
            {
                case KIND_RVALUE:
                    return false;
                case KIND_STATIC:
                    return !(memberRef instanceof DebugStaticField);
                default:
                    // Locals, instance fields and array elements are always assignable.
                    return true;
            }
        }
        
        /**
         * Turns an array-typed operand and an integral index into an array-element location. The
         * array reference is read through copy, and a zero reference is reported as
         * ErrorNullIndex. The element count and dynamic type come from the object in the VM, and
         * the element's type is the array type one dimension lower, as built by elementType.
         */
        Operand arrayElement (Operand index) throws IDEError
        {
            checkIntegral (index, "subscript");
            if (!(type instanceof DerivedType))
            {
                outer.ide.failWith ("ErrorBadSubscript", type.getName ());
            }
            int array = (int) copy ().bits;
            if (array == 0)
            {
                outer.ide.fail ("ErrorNullIndex");
            }
            DerivedType at = (DerivedType) outer.api.getObjectType (array);
            int size = outer.api.objectSize (array);
            at.getDimensions ();
            int iValue = (int) index.copy ().bits;
            // The index is compared with the element count from objectSize, so with 3 elements an
            // index of 3 is reported.
            if (iValue >= size)
            {
                outer.ide.failWith ("ErrorIndexOutOfBounds", Integer.toString (iValue));
            }
            Operand result = new Operand (outer);
            result.kind = KIND_ARRAY;
            result.arrayRef = array;
            result.index = iValue;
            result.type = elementType (at);
            return result;
        }
        
        /**
         * Looks the field up on the object's runtime class, not its static type, walking
         * superclasses through findClass until it returns null. The first matching name wins, so a
         * subclass field hides a superclass field of the same name. The result is a field location
         * whose value is read only when copied.
         */
        Operand fieldAccess (String fieldName) throws IDEError
        {
            if (!(type instanceof DebugClass))
            {
                outer.ide.failWith ("ErrorBadDot", type.getName ());
            }
            int object = (int) copy ().bits;
            Type dynamicType = outer.api.getObjectType (object);
            if (!(dynamicType instanceof DebugClass))
            {
                outer.ide.failWith ("ErrorNoValue", fieldName);
            }
            DebugClass ct = (DebugClass) dynamicType;
            for (DebugClass cls = ct; cls != null; cls = outer.api.findClass (cls.getSuperclassId ()))
            {
                for (int i = 0; i < cls.getFieldCount (); ++i)
                {
                    DebugField f = cls.getField (i);
                    if (f.getName ().equals (fieldName))
                    {
                        Operand result = new Operand (outer);
                        result.kind = KIND_FIELD;
                        result.objectRef = object;
                        result.type = outer.api.resolveType (f.getSignature ());
                        result.memberRef = f;
                        return result;
                    }
                }
            }
            outer.ide.failWithBoth ("ErrorNotField", fieldName, ct.getQualifiedName ());
            return null;
        }
        
        /**
         * A checked exception used only to signal that a numeric literal is out of range;
         * parseIntegerLiteral catches it and reports the literal.
         */
        static class RangeSignal extends Exception
        {
            private final Operand operand;
            
            RangeSignal (Operand operand)
            {
                this.operand = operand;
            }
        }
        
        /**
         * Returns the suffix after any leading '0' characters, so "00f" gives "f" and "000" gives
         * the empty string.
         */
        String stripLeadingZeros (String str)
        {
            int i;
            for (i = 0; i < str.length () && str.charAt (i) == '0'; ++i)
            {
            }
            return str.substring (i);
        }
        
        /**
         * Builds the value in base 16, one digit per step; a non-hex character throws
         * NumberFormatException, which parsePrimaryToken treats as "not a number". Only
         * significant digits count toward the 16-digit limit, so "0000ff" gives 255, and sixteen
         * digits may fill the sign bit.
         */
        long parseHex (String str) throws RangeSignal
        {
            long l = 0;
            str = stripLeadingZeros (str);
            int length = str.length ();
            
            for (int i = 0; i < length; ++i)
            {
                l *= 16;
                char ch = str.charAt (i);
                switch (ch)
                {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        l += (ch - '0');
                        break;
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'D':
                    case 'E':
                    case 'F':
                        l += (ch - 'A' + 10);
                        break;
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                        l += (ch - 'a' + 10);
                        break;
                    default:
                        throw new NumberFormatException ();
                }
            }
            if (length > 16)
            {
                throw new RangeSignal (this);
            }
            return l;
        }
        
        /**
         * Builds the value in base 8. After leading zeros are stripped, 22 digits fit in 64 bits
         * only if the first is 0 or 1, since the other 21 digits already take 63 bits; for
         * example, "17" gives 15.
         */
        long parseOctal (String str) throws RangeSignal
        {
            long l = 0;
            str = stripLeadingZeros (str);
            int length = str.length ();

            for (int i = 0; i < length; ++i)
            {
                l *= 8;
                char ch = str.charAt (i);
                switch (ch)
                {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                        l += (ch - '0');
                        break;
                    default:
                        throw new NumberFormatException ();
                }
            }
            
            if (length > 22)
            {
                throw new RangeSignal (this);
            }
            
            if (length == 22)
            {
                if (str.charAt (0) > '1')
                {
                    throw new RangeSignal (this);
                }
            }
            return l;
        }
        
        /**
         * Accepts 1 to 19 decimal digits; an empty string or any non-digit throws
         * NumberFormatException. For example, "123" gives 123.
         */
        long parseDecimal (String str) throws RangeSignal
        {
            long l = 0;
            int length = str.length ();

            if (length < 1 || length > 19)
            {
                throw new NumberFormatException ();
            }
            else
            {
                for (int i = 0; i < length; ++i)
                {
                    l *= 10;
                    char ch = str.charAt (i);
                    switch (ch)
                    {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            l += (ch - '0');
                            break;
                        default:
                            throw new NumberFormatException ();
                    }
                }
                // a negative result means the value overflowed (MIN_VALUE is allowed for a negated literal)
                if (l < 0 && l != Long.MIN_VALUE)
                {
                    throw new RangeSignal (this);
                }
            }
            return l;
        }
        
        /**
         * Pairs a value with its primitive type code; the float and double constructors store raw
         * bit patterns with codes 11 and 12, the same encoding Operand.bits uses.
         */
        class NumberLiteral
        {
            private long value;
            
            private int type;
            
            NumberLiteral (long value, int type)
            {
                this.value = value;
                this.type = type;
            }
            
            NumberLiteral (float f)
            {
                this.value = Float.floatToRawIntBits (f);
                this.type = 11;
            }
            
            NumberLiteral (double d)
            {
                this.value = Double.doubleToRawLongBits (d);
                this.type = 12;
            }
            
            long getValue ()
            {
                return value;
            }
            
            int getType ()
            {
                return type;
            }
        }
        
        /**
         * Recognizes only floating-point literals at the start of remainingText: digits, an
         * optional dot, more digits, an optional exponent and an optional f/F or d/D suffix. A
         * plain integer such as "42" fails the validity test and returns null so integer parsing
         * can handle it; a valid form consumes its text. For example, "1.5f+x" scans to i = 4,
         * parses "1.5f" as a float and leaves "+x".
         */
        NumberLiteral parseNumber () throws IDEError
        {
            NumberLiteral num = null;
            boolean hasDigits1 = false;
            boolean hasDot = false;
            boolean hasDigits2 = false;
            boolean hasExponent = false;
            boolean hasFloat = false;
            boolean hasDouble = false;
            boolean validNumber = false;
            
            int i = 0;
            if (i < outer.remainingText.length () && Character.isDigit (outer.remainingText.charAt (i)))
            {
                hasDigits1 = true;
                do
                {
                    ++i;
                } while (i < outer.remainingText.length () && Character
                    .isDigit (outer.remainingText.charAt (i)));
            }
            if (i < outer.remainingText.length () && outer.remainingText.charAt (i) == '.')
            {
                hasDot = true;
                ++i;
            }
            if (i < outer.remainingText.length () && Character.isDigit (outer.remainingText.charAt (i)))
            {
                hasDigits2 = true;
                do
                {
                    ++i;
                } while (i < outer.remainingText.length () && Character
                    .isDigit (outer.remainingText.charAt (i)));
            }
            // The 'e' and any sign are stepped over even without exponent digits; hasExponent is
            // set only when digits follow.
            if (i < outer.remainingText.length ()
                && (outer.remainingText.charAt (i) == 'e' || outer.remainingText.charAt (i) == 'E'))
            {
                ++i;
                if (i < outer.remainingText.length ()
                    && (outer.remainingText.charAt (i) == '+' || outer.remainingText.charAt (i) == '-'))
                {
                    ++i;
                }
                if (i < outer.remainingText.length ()
                    && Character.isDigit (outer.remainingText.charAt (i)))
                {
                    hasExponent = true;
                    do
                    {
                        ++i;
                    } while (i < outer.remainingText.length () && Character
                        .isDigit (outer.remainingText.charAt (i)));
                }
            }
            if (i < outer.remainingText.length ())
            {
                if (outer.remainingText.charAt (i) == 'f' || outer.remainingText.charAt (i) == 'F')
                {
                    ++i;
                    hasFloat = true;
                }
                else if (outer.remainingText.charAt (i) == 'd' || outer.remainingText.charAt (i) == 'D')
                {
                    ++i;
                    hasDouble = true;
                }
            }
            
            // Valid shapes include "1.", ".5", "1e3" and "2f"; a lone "." or digits with nothing
            // else are rejected.
            if (hasDigits1 && hasDot)
            {
                validNumber = true;
            }
            else if (hasDot && hasDigits2)
            {
                validNumber = true;
            }
            else if (hasDigits1 && hasExponent)
            {
                validNumber = true;
            }
            else if (hasDigits1 && (hasFloat || hasDouble))
            {
                validNumber = true;
            }
            
            if (!validNumber)
            {
                return num;
            }
            
            // A shape can pass the test and still fail to parse, for example "1.e"; then null is
            // returned and remainingText is left untouched.
            String id = outer.remainingText.substring (0, i);
            try
            {
                if (hasFloat)
                {
                    num = new NumberLiteral (Float.parseFloat (id));
                }
                else
                {
                    num = new NumberLiteral (Double.parseDouble (id));
                }
                outer.remainingText = outer.remainingText.substring (i).trim ();
            }
            catch (NumberFormatException nfe)
            {
                // not a floating point literal; the caller tries other forms
            }
            return num;
        }
        
        /**
         * Parses the word read by readIdentifier as an integer literal. An l or L suffix gives
         * code 6, otherwise code 5. "0" is zero, a "0x" prefix means hex, any other leading 0
         * means octal, and the rest is decimal. Non-numeric text throws NumberFormatException to
         * the caller, and out-of-range values are reported through failNumberTooLarge.
         */
        NumberLiteral parseIntegerLiteral (String identifier) throws IDEError
        {
            String number = identifier;
            int type = 5;
            
            if (identifier.endsWith ("l") || identifier.endsWith ("L"))
            {
                number = identifier.substring (0, identifier.length () - 1);
                type = 6;
            }
            
            try
            {
                long value;
                if (number.equals ("0"))
                {
                    value = 0;
                }
                else if (number.startsWith ("0x"))
                {
                    value = parseHex (number.substring (2));
                }
                else if (number.startsWith ("0"))
                {
                    value = parseOctal (number.substring (1));
                }
                else
                {
                    value = parseDecimal (number);
                    // The limit -(long) Integer.MIN_VALUE is 2147483648, so that value passes
                    // here, which allows the text of a negated minimum int.
                    if (type == 5 && value > -(long) Integer.MIN_VALUE)
                    {
                        throw new RangeSignal (this);
                    }
                }
                
                if (type == 5)
                {
                    // A code 5 value must fit in the low 32 bits, and the int cast then reads it
                    // as signed: 0xffffffff becomes -1 and 2147483648 becomes Integer.MIN_VALUE.
                    if ((value & ~0xffffffffL) != 0)
                    {
                        throw new RangeSignal (this);
                    }
                    value = (int) value;
                }
                return new NumberLiteral (value, type);
            }
            catch (RangeSignal ntbe)
            {
                // Reports the original text, suffix included, and whether it was a long literal.
                outer.ide.failNumberTooLarge (identifier, type == 6);
                return null;
            }
        }
        
        /**
         * Fills this operand from the next primary token, trying these forms in order: string
         * literal, floating literal, then one word that may be true, false, null, an @ object
         * reference, an integer literal, the #thread macro, a local, a field of this or an
         * enclosing instance, a static of the current class, or a class-qualified static. Floating
         * literals come before readIdentifier because that method stops at '.'. Integer literals
         * come before names, so a word of digits is never looked up as a variable.
         */
        void parsePrimaryToken () throws IDEError
        {
            String str = outer.readStringLiteral ();
            if (str != null)
            {
                kind = KIND_RVALUE;
                // newString creates the string in the VM, and bits hold its reference.
                bits = outer.api.newString (str);
                type = outer.api.getObjectType ((int) bits);
                return;
            }
            NumberLiteral num = parseNumber ();
            if (num != null)
            {
                bits = num.getValue ();
                kind = KIND_RVALUE;
                type = outer.api.getPrimitiveType (num.getType ());
                return;
            }
            // readIdentifier also accepts @, #, quotes, backslash, _ and $, so "0x1F", "@1f",
            // "#thread" and "12L" each arrive here as one word.
            String identifier = outer.readIdentifier ();
            if (identifier.equals ("true"))
            {
                setBoolean (true);
                return;
            }
            if (identifier.equals ("false"))
            {
                setBoolean (false);
                return;
            }
            if (identifier.equals ("null"))
            {
                setLong (0);
                return;
            }
            try
            {
                // "@ref" or "@0xref" names an object by its hexadecimal reference
                if (identifier.charAt (0) == '@')
                {
                    // Both "@1f" and "@0x1f" give reference 31; a zero, invalid or unparsable
                    // reference falls through to the later forms.
                    int hexStart = (identifier.startsWith ("@0x") ? 3 : 1);
                    int ref = Integer.parseInt (identifier.substring (hexStart), 16);
                    if (ref != 0 && outer.api.isValidObject (ref))
                    {
                        kind = KIND_RVALUE;
                        bits = ref;
                        type = outer.api.getObjectType ((int) bits);
                        return;
                    }
                }
            }
            catch (Throwable x)
            {
                // not an object reference; try the other forms
            }
            try
            {
                // Non-numeric words throw NumberFormatException here, which sends control to macro
                // and name resolution below.
                num = parseIntegerLiteral (identifier);
                bits = num.getValue ();
                kind = KIND_RVALUE;
                // When a reference type is expected, the integer is first tried as an object
                // reference, so typing 1234 where an object is wanted names the object with that
                // reference if the VM knows it; otherwise the literal stays a primitive of its own
                // code.
                if (outer.expectedType == null || outer.expectedType instanceof PrimitiveType)
                {
                    type = outer.api.getPrimitiveType (num.getType ());
                }
                else
                {
                    type = outer.api.getObjectType ((int) bits);
                    if (type != null)
                    {
                        return;
                    }
                    type = outer.api.getPrimitiveType (num.getType ());
                }
            }
            catch (NumberFormatException x)
            {
                try
                {
                    if (identifier.charAt (0) == '#')
                    {
                        // Only "#thread" is recognized; it gives the current thread's reference.
                        String macro = identifier.substring (1);
                        if (macro.equals ("thread"))
                        {
                            bits = outer.api.getCurrentThread ();
                            kind = KIND_RVALUE;
                            type = outer.api.getObjectType ((int) bits);
                            return;
                        }
                    }
                }
                catch (Throwable x1)
                {
                    // not a macro; resolve as a name
                }
                // Locals visible at the current code offset are searched first, and "this" is
                // remembered during the same scan for the field search below.
                DebugVariable localThis = null;
                Vector locals = outer.api.getLocals (outer.api.getCurrentMethod (), outer.api.getCurrentLocation ()
                    .getOffset ());
                for (int i = 0; i < locals.size (); ++i)
                {
                    DebugVariable l1 = (DebugVariable) locals.elementAt (i);
                    if (l1.getName ().equals (identifier))
                    {
                        kind = KIND_LOCAL;
                        type = outer.api.resolveType (l1.getSignature ());
                        localRef = l1;
                        return;
                    }
                    if (l1.getName ().equals ("this"))
                    {
                        localThis = l1;
                    }
                }
                // Searches the fields of this and its superclasses, then follows the this$0 field
                // to the enclosing instance and searches again; for example, a name declared only
                // in an outer class is found on the second pass. The walk stops at a null
                // reference, a non-class type, or a class chain with no this$0.
                if (localThis != null)
                {
                    int ref = outer.api.getLocalValue (localThis).getIntValue ();
                    while (ref != 0)
                    {
                        DebugField outerThis = null;
                        Object o = outer.api.getObjectType (ref);
                        if (!(o instanceof DebugClass))
                        {
                            break;
                        }
                        for (DebugClass ct = (DebugClass) o; ct != null; ct = outer.api.findClass (ct
                            .getSuperclassId ()))
                        {
                            for (int i = 0; i < ct.getFieldCount (); ++i)
                            {
                                DebugField f = ct.getField (i);
                                if (f.getName ().equals (identifier))
                                {
                                    kind = KIND_FIELD;
                                    objectRef = ref;
                                    type = outer.api.resolveType (f.getSignature ());
                                    memberRef = f;
                                    return;
                                }
                                if (f.getName ().equals ("this$0"))
                                {
                                    outerThis = f;
                                }
                            }
                        }
                        if (outerThis != null)
                        {
                            ref = outer.api.getFieldValue (ref, outerThis).getIntValue ();
                        }
                        else
                        {
                            ref = 0;
                        }
                    }
                }
                // Only the statics declared by the current method's class are searched here, not
                // those of its superclasses.
                DebugMethod method = outer.api.getCurrentMethod ();
                if (method != null)
                {
                    DebugClass ct = method.getDeclaringClass ();
                    for (int i = 0; i < ct.getStaticFieldCount (); ++i)
                    {
                        DebugField f = ct.getStaticField (i);
                        if (f.getName ().equals (identifier))
                        {
                            kind = KIND_STATIC;
                            type = outer.api.resolveType (f.getSignature ());
                            memberRef = f;
                            return;
                        }
                    }
                }
                // Resolves a qualified static such as Integer.MAX_VALUE. The name is tried as a
                // class and then under java.lang.; if neither exists and a dot follows, the next
                // word is appended and the lookup repeats, so "a.b.C.x" is tried as "a", then
                // "a.b", then "a.b.C".
                do
                {
                    DebugClass ct = outer.api.lookupClass (identifier);
                    if (ct == null)
                    {
                        ct = outer.api.lookupClass ("java.lang." + identifier);
                    }
                    if (ct != null && outer.accept (TOKEN_DOT))
                    {
                        String name = outer.readIdentifier ();
                        for (int i = 0; i < ct.getStaticFieldCount (); ++i)
                        {
                            DebugField f = ct.getStaticField (i);
                            if (f.getName ().equals (name))
                            {
                                kind = KIND_STATIC;
                                type = outer.api.resolveType (f.getSignature ());
                                memberRef = f;
                                return;
                            }
                        }
                        // A class was found but has no static with that name; the error then names
                        // only the class text gathered so far.
                        break;
                    }
                    if (!outer.accept (TOKEN_DOT))
                    {
                        break;
                    }
                    else
                    {
                        identifier = identifier + TOKENS[TOKEN_DOT]
                            + outer.readIdentifier ();
                    }
                } while (true);
                // Reports the longest name that was built.
                outer.ide.failWith ("ErrorCantResolve", identifier);
            }
        }
        
        /**
         * Debug form such as "LOCAL:count" or "ARRAYELEMENT:ref[2]" followed by the type; no VM
         * values are read.
         */
        public String toString ()
        {
            String str;
            switch (kind)
            {
                case KIND_RVALUE:
                    str = "RVALUE:" + bits;
                    break;
                case KIND_LOCAL:
                    str = "LOCAL:" + localRef.getName ();
                    break;
                case KIND_FIELD:
                    str = "FIELD:" + memberRef.getFullName ();
                    break;
                case KIND_ARRAY:
                    str = "ARRAYELEMENT:" + arrayRef + "[" + index + "]";
                    break;
                case KIND_STATIC:
                    str = "STATIC:" + memberRef.getFullName ();
                    break;
                default:
                    str = "BOGUS";
                    break;
            }
            return str + " " + type;
        }
        
        Type getType ()
        {
            return type;
        }
        
        /**
         * Returns bits without reading a location, so callers pass rvalue copies, as the
         * constructor does.
         */
        long getRaw ()
        {
            return bits;
        }
    }
    
    /**
     * Builds the type one dimension lower. The type code 8 and the size 0 given to the new
     * DerivedType are taken as they are.
     */
    static Type elementType (DerivedType at)
    {
        Type baseType = at.getBaseType ();
        int dims = at.getDimensions ();
        // A single dimension gives the base type itself; otherwise a base named "int" with 3
        // dimensions gives a new type named "int[][]" with 2 dimensions.
        if (dims == 1)
        {
            return baseType;
        }
        String name = baseType.getName ();
        for (int i = 1; i < dims; ++i)
        {
            name += "[]";
        }
        return new DerivedType (name, 8, 0, baseType, dims - 1);
    }
    
    /**
     * Checks that a value of type can be stored where of is expected. Any two primitives pass,
     * leaving conversion to convertTo. Arrays need equal dimension counts and compatible base
     * types, checked recursively, and classes pass only when their qualified names are equal.
     * Every other pairing reports ErrorTypeMismatch.
     */
    void checkCompatible (Type of, Type type) throws IDEError
    {
        if (of instanceof PrimitiveType && type instanceof PrimitiveType)
        {
            return;
        }
        if (of instanceof DerivedType && type instanceof DerivedType)
        {
            DerivedType aOf = (DerivedType) of;
            DerivedType aType = (DerivedType) type;
            if (aOf.getDimensions () == aType.getDimensions ())
            {
                try
                {
                    checkCompatible (api.resolveType (aOf.getBaseType ()), api
                        .resolveType (aType.getBaseType ()));
                    return;
                }
                catch (IDEError e)
                {
                    // A mismatch between the base types is reported with the array type names, not
                    // the base type names.
                    ide.failWithBoth ("ErrorTypeMismatch", aOf.getName (), aType.getName ());
                }
            }
        }
        if (of instanceof DebugClass && type instanceof DebugClass)
        {
            DebugClass cOf = (DebugClass) of;
            DebugClass cType = (DebugClass) type;
            if (cOf.getQualifiedName ().equals (cType.getQualifiedName ()))
            {
                return;
            }
            ide.failWithBoth ("ErrorTypeMismatch", cOf.getName (), cType.getName ());
        }
        // Reached for mixed kinds, such as a primitive against a class, and for arrays whose
        // dimension counts differ.
        ide.failWithBoth ("ErrorTypeMismatch", of.getName (), type.getName ());
    }
    
    /**
     * Entry point for a full expression; parentheses, subscripts and the middle of a ternary
     * re-enter here.
     */
    Operand parseExpression () throws IDEError
    {
        return parseAssignment ();
    }
    
    public void finalize () throws Throwable
    {
        instanceCounter.add (-1);
        super.finalize ();
    }
    
    DebugExpression (IDE ide, String expr, Type expectedType) throws IDEError
    {
        instanceCounter.add (1);
        Operand rv;
        this.ide = ide;
        this.expectedType = expectedType;
        this.api = this.ide.getDebugAPI ();
        this.remainingText = expr.trim ();
        if (this.remainingText.startsWith ("//") || this.remainingText.startsWith ("/*"))
        {
            this.ide.fail ("ErrorExprIsComment");
        }
        Operand lv = parseExpression ();
        // Leftover text means parsing stopped before the end; for example, "1 2" leaves "2".
        if (this.remainingText.length () != 0)
        {
            this.ide.fail ("ErrorExpectEndExpr");
        }
        // The operand is recorded before it is copied, so a later assign writes to the same
        // location the expression named.
        if (lv.isLvalue ())
        {
            assignTarget = lv;
        }
        rv = lv.copy ();
        if (expectedType != null)
        {
            // Zero bits skip the check, so null or 0 can be converted to any expected type.
            if (rv.bits != 0)
            {
                checkCompatible (expectedType, rv.type);
            }
            rv.convertTo (expectedType);
        }
        try
        {
            resultValue = new DebugValue (this.ide, rv.getType (), rv.getRaw ());
        }
        catch (NullPointerException npe)
        {
            // Traces the expression, the result type and the expected type, then rethrows the same
            // exception.
            this.ide.trace ("DebugExpression: " + expr);
            this.ide.trace (rv.getType ());
            this.ide.trace (expectedType);
            throw npe;
        }
        resultType = rv.getType ();
    }
    
    DebugValue getValue ()
    {
        return resultValue;
    }
    
    boolean hasLvalue ()
    {
        return assignTarget != null;
    }
    
    /**
     * Writes v to the recorded location without conversion; does nothing when the expression was
     * not an lvalue.
     */
    void assign (DebugValue v) throws IDEError
    {
        if (assignTarget == null)
        {
            return;
        }
        assignTarget.store (v);
    }
    
    /**
     * For class-typed results, asks the API for the object's string contents and shows them in
     * double quotes, so a string holding hi displays as "hi". Other results, and objects with no
     * string contents, use the value's own text.
     */
    String getDisplayValue ()
    {
        if (!(resultType instanceof DebugClass))
        {
            return resultValue.toString ();
        }
        String str = api.getStringValue ((DebugClass) resultType, resultValue.getIntValue ());
        if (str == null)
        {
            return resultValue.toString ();
        }
        return "\"" + str + "\"";
    }
    
    /**
     * Returns the runtime type of a non-null reference result when the VM reports a non-primitive
     * type for it; a null reference, an unknown type, a primitive type or an IDEError all fall
     * back to the static result type.
     */
    Type getType ()
    {
        try
        {
            if (resultType instanceof DebugClass || resultType instanceof DerivedType)
            {
                int ref = resultValue.getIntValue ();
                if (ref == 0)
                {
                    return resultType;
                }
                Type type = api.getObjectType (resultValue.getIntValue ());
                if (type == null)
                {
                    return resultType;
                }
                if (type instanceof PrimitiveType)
                {
                    return resultType;
                }
                return type;
            }
        }
        catch (IDEError idee)
        {
            // fall back to the static type
        }
        return resultType;
    }
    
    /**
     * Returns null unless the text starts with a double quote and has at least two characters.
     * Otherwise it reads up to the closing quote, consumes it and trims the rest. A backslash adds
     * the next character as is, so \" adds a quote; for example, "ab" + x returns ab and leaves +
     * x.
     */
    String readStringLiteral () throws IDEError
    {
        StringBuffer b = new StringBuffer ();
        if (remainingText.length () < 2)
        {
            return null;
        }
        if (remainingText.charAt (0) != '"')
        {
            return null;
        }
        int i;
        // The loop runs up to i == length so that reaching the end without a closing quote is
        // reported.
        for (i = 1; i <= remainingText.length (); ++i)
        {
            if (i == remainingText.length ())
            {
                ide.fail ("ErrorBadString");
            }
            char ch = remainingText.charAt (i);
            if (ch == '\\')
            {
                ++i;
                if (i == remainingText.length ())
                {
                    ide.fail ("ErrorBadString");
                }
                b.append (remainingText.charAt (i));
            }
            else
            {
                if (ch == '"')
                {
                    break;
                }
                b.append (ch);
            }
        }
        // Skips past the closing quote.
        remainingText = remainingText.substring (i + 1).trim ();
        return b.toString ();
    }
    
    /**
     * Takes the longest run of accepted characters at the start of the text and consumes it; an
     * empty run means an operand was needed but none was there, as at the end of "1 +".
     */
    String readIdentifier () throws IDEError
    {
        int i;
        char ch;
        for (i = 0; i < remainingText.length () && ((ch = remainingText.charAt (i)) == '@'
            || ch == '#' || ch == '"' || ch == '\'' || ch == '\\' || ch == '_' || ch == '$'
            || Character.isLetterOrDigit (ch)); ++i)
        {
        }
        if (i == 0)
        {
            ide.fail ("ErrorUnexpectedEndExpr");
        }
        String identifier = remainingText.substring (0, i);
        remainingText = remainingText.substring (i).trim ();
        return identifier;
    }
    
    /**
     * Returns the index of the first TOKENS entry that prefixes the text, or NO_TOKEN; with eat
     * set, the token is also removed and the text trimmed.
     */
    int matchToken (boolean eat)
    {
        for (int i = 0; i < TOKENS.length; ++i)
        {
            if (remainingText.startsWith (TOKENS[i]))
            {
                if (eat)
                {
                    remainingText = remainingText.substring (TOKENS[i].length ()).trim ();
                }
                return i;
            }
        }
        return NO_TOKEN;
    }
    
    /**
     * Peeks first, so text that is not an assignment operator stays in place. Compound operators
     * return their binary operator, so "x += 2" gives TOKEN_ADD for parseAssignment to compute,
     * while plain "=" returns TOKEN_ASSIGN.
     */
    int parseAssignOp ()
    {
        switch (matchToken (false))
        {
            case TOKEN_ASSIGN:
                matchToken (true);
                return TOKEN_ASSIGN;
            case TOKEN_MUL_ASSIGN:
                matchToken (true);
                return TOKEN_MUL;
            case TOKEN_DIV_ASSIGN:
                matchToken (true);
                return TOKEN_DIV;
            case TOKEN_MOD_ASSIGN:
                matchToken (true);
                return TOKEN_MOD;
            case TOKEN_SUB_ASSIGN:
                matchToken (true);
                return TOKEN_SUB;
            case TOKEN_ADD_ASSIGN:
                matchToken (true);
                return TOKEN_ADD;
            case TOKEN_AND_ASSIGN:
                matchToken (true);
                return TOKEN_AND;
            case TOKEN_OR_ASSIGN:
                matchToken (true);
                return TOKEN_OR;
            case TOKEN_XOR_ASSIGN:
                matchToken (true);
                return TOKEN_XOR;
            case TOKEN_SHL_ASSIGN:
                matchToken (true);
                return TOKEN_SHL;
            case TOKEN_SHR_ASSIGN:
                matchToken (true);
                return TOKEN_SHR;
            case TOKEN_USHR_ASSIGN:
                matchToken (true);
                return TOKEN_USHR;
        }
        return NO_TOKEN;
    }
    
    /**
     * These peek-then-consume helpers rely on matchToken returning the longest operator, so "+="
     * reaches parseAddOp as TOKEN_ADD_ASSIGN and is left for parseAssignOp, and "==" is never
     * taken as "=".
     */
    int parseRelOp ()
    {
        switch (matchToken (false))
        {
            case TOKEN_GT:
            case TOKEN_GE:
            case TOKEN_LT:
            case TOKEN_LE:
                return matchToken (true);
        }
        return NO_TOKEN;
    }
    
    int parseEqOp ()
    {
        switch (matchToken (false))
        {
            case TOKEN_EQ:
            case TOKEN_NE:
                return matchToken (true);
        }
        return NO_TOKEN;
    }
    
    int parseShiftOp ()
    {
        switch (matchToken (false))
        {
            case TOKEN_SHL:
            case TOKEN_SHR:
            case TOKEN_USHR:
                return matchToken (true);
        }
        return NO_TOKEN;
    }
    
    int parseAddOp ()
    {
        switch (matchToken (false))
        {
            case TOKEN_ADD:
            case TOKEN_SUB:
                return matchToken (true);
        }
        return NO_TOKEN;
    }
    
    int parseMulOp ()
    {
        switch (matchToken (false))
        {
            case TOKEN_MUL:
            case TOKEN_DIV:
            case TOKEN_MOD:
                return matchToken (true);
        }
        return NO_TOKEN;
    }
    
    /**
     * Consumes the token only when it is the next one.
     */
    boolean accept (int tok)
    {
        if (matchToken (false) != tok)
        {
            return false;
        }
        matchToken (true);
        return true;
    }
    
    /**
     * Consumes whatever token comes next, even a different one, before reporting ErrorExpecting.
     */
    void expect (int tok) throws IDEError
    {
        if (matchToken (true) != tok)
        {
            ide.failWith ("ErrorExpecting", TOKENS[tok]);
        }
    }
    
    /**
     * Assignment is right-associative through recursion, so "a = b = 1" stores into b first. Only
     * an lvalue can take an assignment operator; after an rvalue the operator stays in the text.
     */
    Operand parseAssignment () throws IDEError
    {
        Operand lhs = parseTernary ();
        if (!lhs.isLvalue ())
        {
            return lhs;
        }
        int op = parseAssignOp ();
        if (op == NO_TOKEN)
        {
            return lhs;
        }
        Operand rhs = parseAssignment ();
        if (op != TOKEN_ASSIGN)
        {
            // For compound assignment, the current value of the location is combined with the
            // right side; for example, x *= 3 with x at 4 stores 12.
            rhs = lhs.binaryOp (op, rhs);
        }
        return lhs.assign (rhs);
    }
    
    /**
     * Because parsing also evaluates, both branches are parsed and evaluated, and the condition,
     * read through asBoolean, only chooses which result is returned. The else branch recurses into
     * parseTernary, so nested conditionals group to the right.
     */
    Operand parseTernary () throws IDEError
    {
        Operand sel = parseLogicalOr ();
        if (!accept (TOKEN_QUESTION))
        {
            return sel;
        }
        Operand lhs = parseExpression ();
        expect (TOKEN_COLON);
        Operand rhs = parseTernary ();
        return sel.asBoolean () ? lhs : rhs;
    }
    
    /**
     * Each right operand is parsed and evaluated, since its text must be consumed; the left
     * operand is overwritten with true when a right operand is nonzero.
     */
    Operand parseLogicalOr () throws IDEError
    {
        Operand lhs = parseLogicalAnd ();
        while (accept (TOKEN_OR_OR))
        {
            if (parseLogicalAnd ().asBoolean ())
            {
                lhs.setBoolean (true);
            }
        }
        return lhs;
    }
    
    /**
     * Each right operand is parsed and evaluated; the left operand is overwritten with false when
     * a right operand is zero.
     */
    Operand parseLogicalAnd () throws IDEError
    {
        Operand lhs = parseBitOr ();
        while (accept (TOKEN_AND_AND))
        {
            if (!parseBitOr ().asBoolean ())
            {
                lhs.setBoolean (false);
            }
        }
        return lhs;
    }
    
    /**
     * Precedence rises from parseLogicalAnd through parseBitOr, parseBitXor and this method to
     * parseEquality. Each level loops, so chains like a & b & c group to the left.
     */
    Operand parseBitAnd () throws IDEError
    {
        Operand lhs = parseEquality ();
        while (accept (TOKEN_AND))
        {
            lhs = lhs.binaryOp (TOKEN_AND, parseEquality ());
        }
        return lhs;
    }
    
    Operand parseBitXor () throws IDEError
    {
        Operand lhs = parseBitAnd ();
        while (accept (TOKEN_XOR))
        {
            lhs = lhs.binaryOp (TOKEN_XOR, parseBitAnd ());
        }
        return lhs;
    }
    
    Operand parseBitOr () throws IDEError
    {
        Operand lhs = parseBitXor ();
        while (accept (TOKEN_OR))
        {
            lhs = lhs.binaryOp (TOKEN_OR, parseBitXor ());
        }
        return lhs;
    }
    
    /**
     * compare gives a boolean operand, so "a == b != c" compares that boolean with c.
     */
    Operand parseEquality () throws IDEError
    {
        Operand lhs = parseRelational ();
        do
        {
            int op = parseEqOp ();
            if (op == NO_TOKEN)
            {
                return lhs;
            }
            lhs = lhs.compare (op, parseRelational ());
        } while (true);
    }
    
    Operand parseRelational () throws IDEError
    {
        Operand lhs = parseShift ();
        do
        {
            int op = parseRelOp ();
            if (op == NO_TOKEN)
            {
                return lhs;
            }
            lhs = lhs.compare (op, parseShift ());
        } while (true);
    }
    
    Operand parseShift () throws IDEError
    {
        Operand lhs = parseAdditive ();
        do
        {
            int op = parseShiftOp ();
            if (op == NO_TOKEN)
            {
                return lhs;
            }
            lhs = lhs.binaryOp (op, parseAdditive ());
        } while (true);
    }
    
    Operand parseAdditive () throws IDEError
    {
        Operand lhs = parseMultiplicative ();
        do
        {
            int op = parseAddOp ();
            if (op == NO_TOKEN)
            {
                return lhs;
            }
            lhs = lhs.binaryOp (op, parseMultiplicative ());
        } while (true);
    }
    
    Operand parseMultiplicative () throws IDEError
    {
        Operand lhs = parseUnary ();
        do
        {
            int op = parseMulOp ();
            if (op == NO_TOKEN)
            {
                return lhs;
            }
            lhs = lhs.binaryOp (op, parseUnary ());
        } while (true);
    }
    
    /**
     * Unary plus is dropped, and minus applies after its operand is parsed; no "--" token exists,
     * so "--x" is -(-x).
     */
    Operand parseUnary () throws IDEError
    {
        if (accept (TOKEN_ADD))
        {
            return parseUnary ();
        }
        if (accept (TOKEN_SUB))
        {
            Operand lhs = parseUnary ();
            return lhs.unaryOp (TOKEN_SUB);
        }
        return parseUnaryOp ();
    }
    
    /**
     * ~ and ! apply to a full unary operand, so "!-x" negates and then inverts.
     */
    Operand parseUnaryOp () throws IDEError
    {
        if (accept (TOKEN_TILDE))
        {
            return parseUnary ().unaryOp (TOKEN_TILDE);
        }
        if (accept (TOKEN_NOT))
        {
            return parseUnary ().unaryOp (TOKEN_NOT);
        }
        return parseOperand ();
    }
    
    Operand parseOperand () throws IDEError
    {
        return parsePrimary ();
    }
    
    /**
     * A parenthesised expression is returned directly. Otherwise the primary token is followed by
     * any chain of subscripts and field accesses, applied left to right as in a.b[2].c. A
     * following "(" is reported as ErrorCallNotSupported.
     */
    Operand parsePrimary () throws IDEError
    {
        if (accept (TOKEN_LPAREN))
        {
            Operand expr = parseExpression ();
            expect (TOKEN_RPAREN);
            return expr;
        }
        // The new operand is filled in place by parsePrimaryToken.
        Operand lit = new Operand (this);
        lit.parsePrimaryToken ();
        do
        {
            if (accept (TOKEN_LBRACKET))
            {
                Operand index = parseExpression ();
                lit = lit.arrayElement (index);
                expect (TOKEN_RBRACKET);
                continue;
            }
            if (!accept (TOKEN_DOT))
            {
                break;
            }
            String name = readIdentifier ();
            lit = lit.fieldAccess (name);
        } while (true);
        if (accept (TOKEN_LPAREN))
        {
            ide.fail ("ErrorCallNotSupported");
        }
        return lit;
    }
}
