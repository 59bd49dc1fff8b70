/*
 * Implements the script operators (addition, bitwise, relational, arithmetic, negation, shift and
 * equality) as static methods over long-encoded values. Most methods first check that both
 * operands have all-zero high 32 bits. Such a value is read as the signed int in its low word, and
 * a result that fits in an int is returned the same way, masked with 0xffffffffL. Other operands
 * go through af helpers: af.e yields doubles, af.o yields ints, and af.l, af.f and af.p yield
 * longs for further dispatch. Results are passed to ah.a or ah.if_. The class holds no state and
 * cannot be instantiated.
 */
package net.rim.c.c;

/**
 * Static class containing operator methods for script values
 */
public class Operators extends af {
    
    private Operators() {
        // Prevent this class from being instanciated
    }

    //
    // Addition (and increment) operators
    //
    
    public static long add(long lhs, long rhs) throws a7 {
        // In the fast path the two ints are summed in a long, which cannot overflow; e.g. -1
        // (0xffffffff) + 3 gives 2, stored as 0x00000002. A sum outside the int range, such as
        // 2147483647 + 1, falls through to the general path below instead of wrapping around.
        long answer;
        if (((lhs | rhs) & ~0xffffffffL) == 0) {
            long sum = ((long)((int)lhs)) + ((long)((int)rhs));
            if (sum <= Integer.MAX_VALUE && sum >= Integer.MIN_VALUE) {
                return sum & 0xffffffffL;
            }
        }
        // Both operands pass through af.l before the checks. If either result has code 5, both are
        // made into strings by af.k and concatenated; otherwise both become doubles by af.e and
        // are added.
        lhs = af.l(lhs);
        rhs = af.l(rhs);
        if (ah.else_(rhs) == 5
         || ah.else_(lhs) == 5) {
            final String str1 = af.k(lhs);
            final String str2 = af.k(rhs);
            // The buffer is sized to the combined length, so the two appends never have to grow
            // it.
            StringBuffer buff = new StringBuffer(str1.length() + str2.length());
            buff.append(str1);
            buff.append(str2);
            answer = ah.a(buff.toString());
        } else {
            double ldbl = af.e(lhs);
            double rdbl = af.e(rhs);
            answer = ah.a(ldbl + rdbl);
        }
        return answer;
    }

    public static long increment(long value) throws a7 {
        // Goes through addInt, so unlike add it never concatenates strings.
        return addInt(value, 1);
    }

    /**
     * Same int fast path as add but with a plain int addend. A value not in int form, or a sum out
     * of int range, is added as a double from af.e, with no string case.
     */
    public static long addInt(final long value, int addend) throws a7 {
        if ((value & ~0xffffffffL) == 0) {
            final long sum = ((long)((int)value)) + addend;
            if (sum <= Integer.MAX_VALUE && sum >= Integer.MIN_VALUE) {
                return sum & 0xffffffffL;
            }
        }
        return ah.a(af.e(value) + addend);
    }

    //
    // Bitwise operators
    //

    public static long and(final long lhs, final long rhs) throws a7 {
        // The fast-path &, and likewise | and ^ in or and xor, need no mask, because both inputs
        // have zero high words and so does the result. The slow path takes ints from af.o and
        // passes the int result to ah.if_.
        long result;
        if (((lhs | rhs) & ~0xffffffffL) == 0) {
            result = lhs & rhs;
        } else {
            final int tmp = af.o(lhs) & af.o(rhs);
            result = ah.if_(tmp);
        }
        return result;
    }

    public static long not(final long value) throws a7 {
        long result;
        // Unlike the binary bitwise operators, ~ also sets the high 32 bits, so the result is
        // masked back; e.g. 0 becomes 0xffffffff, which reads as int -1.
        if ((value & ~0xffffffffL) == 0) {
            result = ~value & 0xffffffffL;
        } else {
            final int val = ~af.o(value);
            result = ah.if_(val);
        }
        return result;
    }

    public static long or(final long lhs, final long rhs) throws a7 {
        long result;
        if (((lhs | rhs) & ~0xffffffffL) == 0) {
            result = lhs | rhs;
        } else {
            final int val = af.o(lhs) | af.o(rhs);
            result = ah.if_(val);
        }
        return result;
    }

    public static long xor(final long lhs, final long rhs) throws a7 {
        long result;
        if (((lhs | rhs) & ~0xffffffffL) == 0) {
            result = lhs ^ rhs;
        } else {
            final int val = af.o(lhs) ^ af.o(rhs);
            result = ah.if_(val);
        }
        return result;
    }

    //
    // Relational (comparison) operators
    //

    public static boolean lessOrEqual(final long lhs, final long rhs)
        throws a7
    {
        // The public form passes wasSwapped = false, so a NaN operand makes the comparison false.
        return lessOrEqual(false, lhs, rhs);
    }

    /**
     * wasSwapped is the answer returned when either operand is NaN after conversion, since no
     * ordering holds then. lessThan, greaterOrEqual and greaterThan follow the same steps and
     * differ only in the operator.
     */
    static boolean lessOrEqual(
        final boolean wasSwapped,
        final long lhsArg,
        final long rhsArg) throws a7
    {
        boolean flag;
        // Casting to int makes the comparison signed. -1 is stored as 0xffffffff, which as a long
        // would rank above 1.
        if (((lhsArg | rhsArg) & ~0xffffffffL) == 0) {
            flag = (int)lhsArg <= (int)rhsArg;
        } else {
            // Both sides pass through af.f. Only when both results have code 5 are they ordered
            // with compareTo on the ah.null_ values. A single code-5 operand is compared
            // numerically through af.e instead.
            long lhs = af.f(lhsArg);
            long rhs = af.f(rhsArg);
            if (ah.else_(rhs) == 5
             && ah.else_(lhs) == 5) {
                flag = ah.null_(lhs).compareTo(ah.null_(rhs)) <= 0;
            } else {
                final double lhsDbl = af.e(lhs);
                final double rhsDbl = af.e(rhs);
                // x != x is true only for NaN, the one double that is unequal to itself.
                if (lhsDbl != lhsDbl || rhsDbl != rhsDbl) {
                    flag = wasSwapped;
                } else {
                    flag = lhsDbl <= rhsDbl;
                }
            }
        }
        return flag;
    }

    public static boolean lessThan(final long lhs, final long rhs) throws a7
    {
        return lessThan(false, lhs, rhs);
    }

    /**
     * With the public overload passing false, NaN < x and x < NaN are both false.
     */
    static boolean lessThan(
        final boolean wasSwapped,
        final long lhsArg,
        final long rhsArg) throws a7
    {
        boolean flag;
        if (((lhsArg | rhsArg) & ~0xffffffffL) == 0) {
            flag = (int)lhsArg < (int)rhsArg;
        } else {
            long lhs = af.f(lhsArg);
            long rhs = af.f(rhsArg);
            if (ah.else_(rhs) == 5
             && ah.else_(lhs) == 5) {
                flag = ah.null_(lhs).compareTo(ah.null_(rhs)) < 0;
            } else {
                final double lhsDbl = af.e(lhs);
                final double rhsDbl = af.e(rhs);
                if (lhsDbl != lhsDbl || rhsDbl != rhsDbl) {
                    flag = wasSwapped;
                } else {
                    flag = lhsDbl < rhsDbl;
                }
            }

        }
        return flag;
    }

    public static boolean greaterOrEqual(final long lhs, final long rhs)
        throws a7
    {
        return greaterOrEqual(false, lhs, rhs);
    }

    static boolean greaterOrEqual(
        final boolean wasSwapped,
        final long lhsArg,
        final long rhsArg) throws a7
    {
        boolean flag;
        if (((lhsArg | rhsArg) & ~0xffffffffL) == 0) {
            flag = (int)lhsArg >= (int)rhsArg;
        } else {
            final long lhs = af.f(lhsArg);
            final long rhs = af.f(rhsArg);
            if (ah.else_(rhs) == 5
             && ah.else_(lhs) == 5) {
                flag = ah.null_(lhs).compareTo(ah.null_(rhs)) >= 0;
            } else {
                final double lhsDbl = af.e(lhs);
                final double rhsDbl = af.e(rhs);
                if (lhsDbl != lhsDbl || rhsDbl != rhsDbl) {
                    flag = wasSwapped;
                } else {
                    flag = lhsDbl >= rhsDbl;
                }
            }
       }
       return flag;
    }

    public static boolean greaterThan(final long lhs, final long rhs)
        throws a7
    {
        return greaterThan(false, lhs, rhs);
    }

    static boolean greaterThan(
        final boolean wasSwapped,
        final long lhsArg,
        final long rhsArg) throws a7
    {
        boolean flag;
        if (((lhsArg | rhsArg) & ~0xffffffffL) == 0) {
            flag = (int)lhsArg > (int)rhsArg;
        } else {
            final long lhs = af.f(lhsArg);
            final long rhs = af.f(rhsArg);
            if (ah.else_(rhs) == 5
             && ah.else_(lhs) == 5) {
                flag = ah.null_(lhs).compareTo(ah.null_(rhs)) > 0;
            } else {
                final double lhsDbl = af.e(lhs);
                final double rhsDbl = af.e(rhs);
                if (lhsDbl != lhsDbl || rhsDbl != rhsDbl) {
                    flag = wasSwapped;
                } else {
                    flag = lhsDbl > rhsDbl;
                }
            }
       }
       return flag;
    }

    //
    // Arithmetic operators
    //

    public static long divide(final long lhs, final long rhs) throws a7 {
        // Division is done on doubles so a zero denominator yields
        //  an infinite result instead of an exception.
        return ah.a(af.e(lhs) / af.e(rhs));
    }

    /**
     * There is no int fast path here. Java's % on doubles keeps the sign of the dividend and gives
     * NaN for a zero divisor, e.g. -7 % 2 is -1.0 and 5 % 0 is NaN.
     */
    public static long remainder(final long lhs, final long rhs) throws a7 {
        final double ldbl = af.e(lhs);
        final double rdbl = af.e(rhs);
        return ah.a(ldbl % rdbl);
    }

    public static long multiply(final long lhs, final long rhs) throws a7 {
        long answer;
        // A product of two ints always fits in a long (at most 2^62 in size), so the range check
        // is exact. For example, 65536 * 65536 = 4294967296 exceeds Integer.MAX_VALUE and is
        // redone with doubles.
        if (((lhs | rhs) & ~0xffffffffL) == 0) {
            final long product =
                ((long)((int)lhs)) * ((long)((int)rhs));
            if (product <= Integer.MAX_VALUE
             && product >= Integer.MIN_VALUE) {
                answer = product & 0xffffffffL;
            } else {
                double ldbl = af.e(lhs);
                double rdbl = af.e(rhs);
                answer = ah.a(ldbl * rdbl);
            }
        } else {
            double ldbl = af.e(lhs);
            double rdbl = af.e(rhs);
            answer = ah.a(ldbl * rdbl);
        }
        return answer;
    }

    public static long subtract(final long lhs, final long rhs) throws a7 {
        long answer;
        // As in multiply, the int difference is exact in a long; e.g. Integer.MIN_VALUE - 1 =
        // -2147483649 is out of range and recomputed with doubles.
        if (((lhs | rhs) & ~0xffffffffL) == 0) {
            final long difference =
                ((long)((int)lhs)) - ((long)((int)rhs));
            if (difference <= Integer.MAX_VALUE
             && difference >= Integer.MIN_VALUE) {
                answer = difference & 0xffffffffL;
            } else {
                final double ldbl = af.e(lhs);
                final double rdbl = af.e(rhs);
                answer = ah.a(ldbl - rdbl);
            }
        } else {
            final double ldbl = af.e(lhs);
            final double rdbl = af.e(rhs);
            answer = ah.a(ldbl - rdbl);
        }
        return answer;
    }


    //
    // Negation operator
    //

    public static long negate(final long value) throws a7 {
        if ((value & ~0xffffffffL) == 0) {
            final int intval = (int)value;
            if (intval == Integer.MIN_VALUE) {
                // The negated value does not fit in an int
                return ah.a(-af.e(value));
            }
            if (intval == 0) {
                // Need to special-case -0
                return ah.a(-0.0);
            }
            // Any other int is negated and kept in the low word, e.g. 5 gives -5 stored as
            // 0xfffffffb.
            return -intval & 0xffffffffL;
        }
        // Values not in int form are negated as doubles from af.e.
        return ah.a(-af.e(value));
    }

    //
    // Shift operators
    //

    public static long shiftLeft(final long lhs, final long rhs) throws a7 {
        long answer;
        // Java int shifts use only the low 5 bits of the count, so a count of 33 shifts by 1 and a
        // count of -1 shifts by 31; e.g. 1 << 33 gives 2.
        if (((lhs | rhs) & ~0xffffffffL) == 0) {
            final int li = (int)lhs;
            final int ri = (int)rhs;
            final int tmp = (li << ri);
            answer = tmp & 0xffffffffL;
        } else {
            final int tmpl = af.o(lhs);
            final int tmpr = af.o(rhs);
            // tmpl << tmpr is an int shift that is widened to long only afterwards. The slow path
            // therefore has the same 32-bit result but returns it through ah.a as a double rather
            // than in int form.
            final long tmp = tmpl << tmpr;
            answer = ah.a((double) tmp);
        }
        return answer;
    }

    public static long shiftRight(final long lhs, final long rhs) throws a7 {
        long answer;
        if (((lhs | rhs) & ~0xffffffffL) == 0) {
            final int li = (int)lhs;
            final int ri = (int)rhs;
            // >> copies the sign bit, so -8 >> 1 gives -4, and the masked result stays in int
            // form.
            final int tmp = (li >> ri);
            answer = tmp & 0xffffffffL;
        } else {
            final int tmpl = af.o(lhs);
            final int tmpr = af.o(rhs);
            final long tmp = tmpl >> tmpr;
            answer = ah.a((double) tmp);
        }
        return answer;
    }

    public static long unsignedShiftRight(final long lhs, final long rhs) throws a7 {
        long answer;
        // Only a non-negative left int takes the fast path, where >>> matches >> and the result
        // stays non-negative. A negative left goes to the slow path, where masking with
        // 0xffffffffL reads the result as unsigned: -1 >>> 0 gives 4294967295.0 instead of int -1.
        if (((lhs | rhs) & ~0xffffffffL) == 0
         && (int)lhs >= 0) {
            final int li = (int)lhs;
            final int ri = (int)rhs;
            final int tmp = (li >>> ri);
            answer = tmp & 0xffffffffL;
        } else {
            final int tmpl = af.o(lhs);
            final int tmpr = af.o(rhs);
            final long tmp = (tmpl >>> tmpr) & 0xffffffffL;
            answer = ah.a((double) tmp);
        }
        return answer;
    }

    //
    // Equality operators
    //

    public static boolean equals(final long lhsArg, final long rhsArg) throws a7 {
        // Loose equality. Two int-form values are equal only when their bits match. Otherwise the
        // method branches on the ah.else_ code of each side, and for mixed codes passes one side
        // through af.p or af.l and calls itself again. A left code not listed in the switch leaves
        // flag false.
        boolean flag = false;
        if (((lhsArg | rhsArg) & ~0xffffffffL) == 0) {
            flag = lhsArg == rhsArg;
        } else {
            final int rhsType = ah.else_(rhsArg);
            switch (ah.else_(lhsArg)) {
                // Codes 2 and 3 are loosely equal to each other. Against a code-4 value, the right
                // side goes through af.p and the test is retried; anything else is unequal.
                case 3:
                case 2:
                    switch (rhsType) {
                        case 2:
                        case 3:
                            flag = true;
                            break;
                        case 4:
                            flag = equals(lhsArg, af.p(rhsArg));
                            break;
                        default:
                            flag = false;
                            break;
                    }
                    break;
                case 0:
                    switch (rhsType) {
                        case 0:
                            flag = lhsArg == rhsArg;
                            break;
                        // The code-0 value is read with ah.byte_ and the code-7 value with ah.a,
                        // so the two are compared as doubles, and a NaN on either side gives
                        // false.
                        case 7:
                            final double lhsnbr = ah.byte_(lhsArg);
                            final double rhsnbr = ah.a(rhsArg);
                            flag = lhsnbr == rhsnbr;
                            break;
                        // A string or a code-4 value on the right passes through af.p, and a
                        // code-6 value through af.l, before equality is retried.
                        case 5:
                            flag = equals(lhsArg, af.p(rhsArg));
                            break;
                        case 4:
                            flag = equals(lhsArg, af.p(rhsArg));
                            break;
                                   
                        case 6:
                            flag = equals(lhsArg, af.l(rhsArg));
                            break;
                        default:
                            flag = false;
                            break;
                    }
                    break;
                case 7: {
                    switch (rhsType) {
                        case 0:
                            final double lhsnbr = ah.a(lhsArg);
                            final double rhsnbr = ah.byte_(rhsArg);
                            flag = lhsnbr == rhsnbr;
                            break;
                        case 7:
                            final double lnbrl = ah.a(lhsArg);
                            final double rnbrl = ah.a(rhsArg);
                            flag = lnbrl == rnbrl;
                            break;
                        case 5:
                            flag = equals(lhsArg, af.p(rhsArg));
                            break;
                        case 4:
                            flag = equals(lhsArg, af.p(rhsArg));
                            break;

                        case 6:
                            flag = equals(lhsArg, af.l(rhsArg));
                            break;
                        default:
                            flag = false;
                            break;
                    }
                    break; }

                // A string against a code-0 or code-7 value passes the string through af.p and
                // retries. Two strings are compared by content with equals, not by identity.
                case 5:
                    switch (rhsType) {
                        case 0:
                            final long lshPrim = af.p(lhsArg);
                            flag = equals(lshPrim, rhsArg);
                            break;
                        case 7:
                            final long lshPrim2 = af.p(lhsArg);
                            flag = equals(lshPrim2, rhsArg);
                            break;
                        case 5:
                            flag = ah.null_(lhsArg).equals(ah.null_(rhsArg));
                            break;

                        case 6:
                            flag = equals(lhsArg, af.l(rhsArg));
                            break;
                        case 4:
                            flag = equals(lhsArg, af.p(rhsArg));
                            break;
                        default:
                            flag = false;
                            break;                           
                    }
                    break;

                // Two code-4 values are equal only if their longs are identical. Against any other
                // code, the left side passes through af.p and the comparison is retried.
                case 4:
                    switch (rhsType) {
                        case 4:
                            flag = lhsArg == rhsArg;
                            break;
                        default:
                            flag = equals(af.p(lhsArg), rhsArg);
                            break;
                    }
                    break;

                // A code-6 value passes through af.l against codes 0, 5 and 7, and matches another
                // code-6 value only when the longs are identical. Against code 4 the right side
                // goes through af.p; every other code is unequal.
                case 6:
                    switch (rhsType) {
                        case 0:
                        case 5:
                        case 7:
                            flag = equals(af.l(lhsArg), rhsArg);
                            break;
                        case 6:
                            flag = lhsArg == rhsArg;
                            break;
                        case 4: {
                            final long rhsprim = af.p(rhsArg);
                            flag = equals(lhsArg, rhsprim);
                            break; }

                        default:
                            flag = false;
                            break;
                    }
                    break;
            }
        }
        return flag;
    }

    /**
     * Strict equality does no conversions. Codes 3, 4 and 6 need identical longs, code 2 matches
     * any code-2 value, and codes 0 and 7 compare as doubles across the two encodings. Strings
     * compare by content. Any other pairing, including a left code not in the switch, is false.
     */
    public static boolean strictEquals(final long lhsArg, final long rhsArg) throws a7 {
        boolean flag = false;
        if (((lhsArg | rhsArg) & ~0xffffffffL) == 0) {
            flag = lhsArg == rhsArg;
        } else {
            switch (ah.else_(lhsArg)) {
            case 3:
            case 4:
            case 6:
                flag = lhsArg == rhsArg;
                break;
            case 2:
                switch (ah.else_(rhsArg)) {
                case 2:
                    flag = true;
                    break;
                default:
                    flag = false;
                    break;
                }
                break;
            case 0:
                switch (ah.else_(rhsArg)) {
                case 0:
                    flag = lhsArg == rhsArg;
                    break;
                case 7:
                    final double lhsnbr = ah.byte_(lhsArg);
                    final double rhsnbr = ah.a(rhsArg);
                    flag = lhsnbr == rhsnbr;
                    break;
                default:
                    flag = false;
                    break;
                }
                break;
            case 7:
                switch (ah.else_(rhsArg)) {
                case 0:
                    final double lhsnbr = ah.a(lhsArg);
                    final double rhsnbr = ah.byte_(rhsArg);
                    flag =
                        lhsnbr == rhsnbr;
                    break;
                case 7:
                    final double lnbrl = ah.a(lhsArg);
                    final double rnbrl = ah.a(rhsArg);
                    flag =
                        lnbrl == rnbrl;
                    break;
                default:
                    flag = false;
                    break;
                }
                break;
            case 5:
                switch (ah.else_(rhsArg)) {
                case 5:
                    flag = ah.null_(lhsArg).equals(ah.null_(rhsArg));
                    break;
                default:
                    // Have a string and a non-string
                    flag = false;
                    break;
                }
                break;
            }
        }
        return(flag);
    }
}
