/*
 * Implements JavaScript arithmetic, bitwise, relational and equality operators over the
 * interpreter's long-encoded values. Most operators first try a fast path when both operands have
 * zero upper 32 bits, which the code treats as int values held in the low 32 bits. A result that
 * still fits in an int is masked back into that form. Otherwise the operands are unwrapped or
 * converted with the inherited Conversions helpers, and the result is rebuilt through ValueOps as
 * a double, string or int. The relational Core methods take a swapped flag, which they return
 * whenever either side converts to NaN.
 */
package net.rim.interpreter;

/**
 * This class implements all basic JavaScript operators.
 * <p>
 * Value type tags: 0 int, 2 undefined, 3 null, 4 boolean, 5 string, 6 object,
 * 7 double.
 */
public class Operators extends Conversions {

    private Operators() {
    }

    public static long add(long a, long b) throws ScriptException {
        // Both operands are ints, so they are added in 64 bits where overflow is visible. For
        // example, 2147483647 + 1 = 2147483648 exceeds Integer.MAX_VALUE and falls through to the
        // general path.
        if ((((a | b) & ~0xffffffffL) == 0)) {
            long r = (long) (int) a + (long) (int) b;
            if (r <= Integer.MAX_VALUE && r >= Integer.MIN_VALUE)
                return r & 0xffffffffL;
        }

        // After unwrapDefault on both operands, a string on either side makes this a
        // concatenation, so 1 + "2" gives "12". Otherwise both sides go through toNumber and are
        // added as doubles.
        a = unwrapDefault(a);
        b = unwrapDefault(b);
        if ((ValueOps.getType(b) == 5) || (ValueOps.getType(a) == 5)) {
            return ValueOps.fromString(toStringValue(a) + toStringValue(b));
        } else {
            return ValueOps.fromDouble(toNumber(a) + toNumber(b));
        }
    }

    public static long increment(long a) throws ScriptException {
        return addInt(a, 1);
    }

    /**
     * Uses the same int fast path as add, but a non-int operand always goes through toNumber and
     * is never concatenated. For example, 2147483647 plus 1 overflows and returns the double
     * 2147483648.
     */
    public static long addInt(long a, int increment) throws ScriptException {
        if ((a & ~0xffffffffL) == 0) {
            long r = ((long) (int) a) + increment;
            if (r <= Integer.MAX_VALUE && r >= Integer.MIN_VALUE) {
                return (r) & 0xffffffffL;
            }
        }
        return ValueOps.fromDouble(toNumber(a) + increment);

    }

    public static long bitwiseAnd(long a, long b) throws ScriptException {
        // For two ints the encoded longs are combined directly. Their upper halves stay zero, so
        // the result is already an int value. Any other operand is reduced with toInt32 first.
        if (((a | b) & ~0xffffffffL) == 0) {
            return a & b;
        }
        return ValueOps.fromInt(toInt32(a) & toInt32(b));
    }

    public static long bitwiseNot(long a) throws ScriptException {
        // ~a also sets the upper 32 bits, so the mask restores the int encoding. For example, 5
        // becomes 0xFFFFFFFA, which reads as -6 through (int).
        if ((a & ~0xffffffffL) == 0) {
            return ((~a) & 0xFFFFFFFFL);
        }
        return ValueOps.fromInt(~(toInt32(a)));

    }

    public static long bitwiseOr(long a, long b) throws ScriptException {
        if (((a | b) & ~0xffffffffL) == 0) {
            return (a | b);
        }
        return ValueOps.fromInt(toInt32(a) | toInt32(b));
    }

    public static long bitwiseXor(long a, long b) throws ScriptException {
        if (((a | b) & ~0xffffffffL) == 0) {
            return (a ^ b);
        }
        return ValueOps.fromInt(toInt32(a) ^ toInt32(b));
    }

    public static boolean lessOrEqual(long valueA, long valueB) throws ScriptException {
        return lessOrEqualCore(false, valueA, valueB);
    }

    /**
     * The two Core variants below share this shape. Casting to int recovers the sign of the low
     * halves, so 0xFFFFFFFF counts as -1 and is less than 0. After unwrapNumber, two strings
     * compare with String.compareTo in UTF-16 code unit order, so "B" sorts before "a". Every
     * other mix is compared as doubles.
     */
    static boolean lessOrEqualCore(boolean swapped, long valueA, long valueB) throws ScriptException {
        if ((((valueA | valueB) & ~0xffffffffL) == 0)) {
            return ((int) valueA) <= ((int) valueB);
        }
        valueA = unwrapNumber(valueA);
        valueB = unwrapNumber(valueB);
        if ((ValueOps.getType(valueA) == 5) && (ValueOps.getType(valueB) == 5)) {
            return ValueOps.getString(valueA).compareTo(ValueOps.getString(valueB)) <= 0;
        }

        double a = toNumber(valueA);
        double b = toNumber(valueB);
        // a != a is true only for NaN. In that case the result is the swapped flag instead of a
        // comparison, so the public lessOrEqual yields false.
        if ((a != a) || (b != b)) {
            return swapped;
        }
        return a <= b;
    }

    public static boolean lessThan(long valueA, long valueB) throws ScriptException {
        return lessThanCore(false, valueA, valueB);
    }

    /**
     * Same steps as lessOrEqualCore, with a strict less-than on ints, strings and doubles, and
     * swapped returned for NaN.
     */
    static boolean lessThanCore(boolean swapped, long valueA, long valueB) throws ScriptException {
        if ((((valueA | valueB) & ~0xffffffffL) == 0)) {
            return ((int) valueA) < ((int) valueB);
        }

        valueA = unwrapNumber(valueA);
        valueB = unwrapNumber(valueB);
        if ((ValueOps.getType(valueA) == 5) && (ValueOps.getType(valueB) == 5)) {
            return ValueOps.getString(valueA).compareTo(ValueOps.getString(valueB)) < 0;
        }
        double a = toNumber(valueA);
        double b = toNumber(valueB);
        if ((a != a) || (b != b)) {
            return swapped;
        }
        return a < b;
    }

    public static boolean greaterOrEqual(long valueA, long valueB) throws ScriptException {
        return greaterOrEqualCore(false, valueA, valueB);
    }

    /**
     * Same steps as lessOrEqualCore, with greater-or-equal tests. The public greaterOrEqual passes
     * false, so NaN gives false.
     */
    static boolean greaterOrEqualCore(boolean swapped, long valueA, long valueB) throws ScriptException {
        if ((((valueA | valueB) & ~0xffffffffL) == 0)) {
            return ((int) valueA) >= ((int) valueB);
        }
        valueA = unwrapNumber(valueA);
        valueB = unwrapNumber(valueB);
        if ((ValueOps.getType(valueA) == 5) && (ValueOps.getType(valueB) == 5)) {
            return ValueOps.getString(valueA).compareTo(ValueOps.getString(valueB)) >= 0;
        }
        double a = toNumber(valueA);
        double b = toNumber(valueB);
        if ((a != a) || (b != b)) {
            return swapped;
        }
        return a >= b;
    }

    public static boolean greaterThan(long valueA, long valueB) throws ScriptException {
        return greaterThanCore(false, valueA, valueB);
    }

    /**
     * Same steps as lessOrEqualCore, with strict greater-than tests. NaN on either side returns
     * swapped.
     */
    static boolean greaterThanCore(boolean swapped, long valueA, long valueB) throws ScriptException {
        if ((((valueA | valueB) & ~0xffffffffL) == 0)) {
            return ((int) valueA) > ((int) valueB);
        }
        valueA = unwrapNumber(valueA);
        valueB = unwrapNumber(valueB);
        if ((ValueOps.getType(valueA) == 5) && (ValueOps.getType(valueB) == 5)) {
            return ValueOps.getString(valueA).compareTo(ValueOps.getString(valueB)) > 0;
        }
        double a = toNumber(valueA);
        double b = toNumber(valueB);
        if ((a != a) || (b != b)) {
            return swapped;
        }
        return a > b;
    }

    /**
     * Has no int fast path, so division always yields a double: 1 / 2 gives 0.5 and 1 / 0 gives
     * Infinity.
     */
    public static long divide(long a, long b) throws ScriptException {
        return ValueOps.fromDouble(toNumber(a) / toNumber(b));
    }

    public static long shiftLeft(long a, long b) throws ScriptException {
        // Java int shifts use only the low five bits of the count, so 1 << 33 gives 2, the same as
        // a shift by 1. The mask re-encodes a negative result as an int value.
        if (((a | b) & ~0xffffffffL) == 0) {
            return ((int) a << (int) b) & 0xffffffffL;
        }
        return ValueOps.fromDouble((double) (toInt32(a) << toInt32(b)));
    }

    public static long shiftRight(long a, long b) throws ScriptException {
        if (((a | b) & ~0xffffffffL) == 0) {
            return ((int) a >> (int) b) & 0xffffffffL;
        }
        return ValueOps.fromDouble((double) (toInt32(a) >> toInt32(b)));
    }

    /**
     * The fast path covers only a non-negative left operand, because its shifted result still fits
     * a signed int. -1 >>> 0 is 4294967295, so it falls to the general path, where the int shift
     * result is masked to an unsigned long and stored as a double.
     */
    public static long shiftRightUnsigned(long a, long b) throws ScriptException {
        if (((a | b) & ~0xffffffffL) == 0) {
            int _a = (int) a;
            if (_a >= 0) {
                return (_a >>> ((int) b)) & 0xffffffffL;
            }
        }
        return ValueOps.fromDouble((double) (toInt32(a) >>> toInt32(b) & 0xFFFFFFFFL));
    }

    /**
     * Always computed on doubles. Java's % keeps the sign of the dividend, so -5 % 3 gives -2.
     */
    public static long remainder(long a, long b) throws ScriptException {
        return ValueOps.fromDouble(toNumber(a) % toNumber(b));
    }

    public static long multiply(long a, long b) throws ScriptException {
        // The product of two ints cannot overflow in 64 bits. It stays an int only if it fits:
        // 65536 * 65536 = 4294967296 falls back to a double.
        if ((((a | b) & ~0xffffffffL) == 0)) {
            long r = (long) (int) a * (long) (int) b;

            if (r <= Integer.MAX_VALUE && r >= Integer.MIN_VALUE)
                return (r) & 0xffffffffL;
        }

        return ValueOps.fromDouble(toNumber(a) * toNumber(b));
    }

    public static long subtract(long a, long b) throws ScriptException {
        // Same overflow check as add. For example, -2147483648 - 1 leaves the int range and is
        // computed as a double.
        if (((a | b) & ~0xffffffffL) == 0) {
            long r = (long) (int) a - (long) (int) b;

            if (r <= Integer.MAX_VALUE && r >= Integer.MIN_VALUE)
                return (r) & 0xffffffffL;
        }
        return ValueOps.fromDouble(toNumber(a) - toNumber(b));

    }

    public static long negate(long a) throws ScriptException {
        // Two int inputs cannot stay ints. Integer.MIN_VALUE has no int negation, because
        // 2147483648 exceeds the range. Negated 0 must become -0.0, which only a double can hold.
        if ((a & ~0xffffffffL) == 0) {
            int iA = (int) a;
            if (iA == Integer.MIN_VALUE) {
                return ValueOps.fromDouble(-toNumber(a));
            }
            if (iA == 0) {
                return ValueOps.fromDouble(-0.0);
            }
            return (-iA) & 0xFFFFFFFFL;
        }
        return ValueOps.fromDouble(-toNumber(a));
    }

    public static boolean looseEquals(long a, long b) throws ScriptException {
        // Two ints are equal when their low 32 bits match.
        if (((a | b) & ~0xffffffffL) == 0) {
            return (int) a == (int) b;
        }

        int type = ValueOps.getType(b);
        // Dispatches on the pair of type tags. A boolean or a string facing a number is converted
        // with toNumberValue and compared again. An object facing a primitive goes through
        // unwrapDefault. Int and double compare through getIntAsDouble, so 1 == 1.0 is true.
        switch (ValueOps.getType(a)) {
            case 0: {
                switch (type) {
                    case 0:
                        return a == b;
                    case 2:
                    case 3:
                        return false;
                    case 4:
                        return looseEquals(a, toNumberValue(b));
                    case 5:
                        return looseEquals(a, toNumberValue(b));
                    case 6:
                        return looseEquals(a, unwrapDefault(b));
                    case 7:
                        return ValueOps.getIntAsDouble(a) == ValueOps.getDouble(b);
                    default:
                        return false;
                }
            }
            // Undefined and null equal each other and themselves. A boolean on the right is
            // converted with toNumberValue and compared again, which gives false for a numeric
            // result. Every other type is unequal.
            case 2: {
                switch (type) {
                    case 0:
                        return false;
                    case 2:
                        return true;
                    case 3:
                        return true;
                    case 4:
                        return looseEquals(a, toNumberValue(b));
                    case 5:
                    case 6:
                    case 7:
                        return false;
                    default:
                        return false;
                }
            }

            case 3: {
                switch (type) {
                    case 0:
                        return false;
                    case 2:
                        return true;
                    case 3:
                        return true;
                    case 4:
                        return looseEquals(a, toNumberValue(b));
                    case 5:
                    case 6:
                    case 7:
                        return false;
                    default:
                        return false;
                }
            }

            // Two booleans are equal only with identical encodings. Against anything else the
            // boolean becomes a number first, so true == 1 ends up comparing 1 with 1.
            case 4: {
                switch (type) {
                    case 4:
                        return a == b;
                    default:
                        return looseEquals(toNumberValue(a), b);
                }
            }

            case 5: {
                switch (type) {
                    case 0:
                        return looseEquals(toNumberValue(a), b);
                    case 2:
                    case 3:
                        return false;
                    case 4:
                        return looseEquals(a, toNumberValue(b));
                    case 5:
                        // Strings compare by content with equals, not by reference.
                        return ValueOps.getString(a).equals(ValueOps.getString(b));
                    case 6:
                        return looseEquals(a, unwrapDefault(b));
                    case 7:
                        return looseEquals(toNumberValue(a), b);
                    default:
                        return false;
                }
            }
            case 6: {
                switch (type) {
                    case 0:
                        return looseEquals(unwrapDefault(a), b);
                    case 2:
                    case 3:
                        return false;
                    case 4:
                        return looseEquals(a, toNumberValue(b));
                    case 5:
                        return looseEquals(unwrapDefault(a), b);
                    case 6:
                        // Two objects are loosely equal only when their encoded values are
                        // identical; they are never converted.
                        return a == b;
                    case 7:
                        return looseEquals(unwrapDefault(a), b);
                    default:
                        return false;
                }
            }

            case 7: {
                switch (type) {
                    case 0:
                        return ValueOps.getDouble(a) == ValueOps.getIntAsDouble(b);
                    case 2:
                    case 3:
                        return false;
                    case 4:
                        return looseEquals(a, toNumberValue(b));
                    case 5:
                        return looseEquals(a, toNumberValue(b));
                    case 6:
                        return looseEquals(a, unwrapDefault(b));
                    case 7:
                        return ValueOps.getDouble(a) == ValueOps.getDouble(b);
                    default:
                        return false;
                }
            }

            default:
                return false;
        }
    }

    /**
     * No conversions are done here. Values of different types are unequal, except that int and
     * double tags compare numerically, so 3 === 3.0 is true.
     */
    public static boolean strictEquals(long a, long b) throws ScriptException {
        if (((a | b) & ~0xffffffffL) == 0) {
            return (int) a == (int) b;
        }

        int type = ValueOps.getType(b);
        switch (ValueOps.getType(a)) {
            case 0: {
                switch (type) {
                    case 0:
                        return a == b;
                    case 7:
                        return ValueOps.getIntAsDouble(a) == ValueOps.getDouble(b);
                    default:
                        return false;
                }
            }
            case 2: {
                return ValueOps.getType(b) == 2;

            }
            // Null, booleans and objects are strictly equal only when their encodings are
            // identical.
            case 3:
            case 4:
            case 6:
                return a == b;
            case 5: {
                switch (type) {
                    case 5:
                        return ValueOps.getString(a).equals(ValueOps.getString(b));
                    default:
                        return false;
                }
            }
            case 7: {
                switch (type) {
                    case 0:
                        return ValueOps.getDouble(a) == ValueOps.getIntAsDouble(b);
                    case 7:
                        // Java's == on doubles follows IEEE rules, so a NaN is never equal even to
                        // itself, and 0.0 equals -0.0.
                        return ValueOps.getDouble(a) == ValueOps.getDouble(b);
                    default:
                        return false;
                }
            }

            default:
                return false;
        }

    }
}
