package net.rim.interpreter;

/**
 * The shortest decimal digits of a double: the value is 0.D1...Dk * 10**exponent, with the k
 * digits in digits. NaN and the infinities are "simple": their text stands in digits whole.
 */
class DoubleFormatter
{
    boolean negative;
    boolean simple;
    char[] digits;
    int digitCount;
    int exponent;

    DoubleFormatter(double d)
    {
        if (d != d)
        {
            setSimple("NaN");
            return;
        }
        negative = d < 0;
        if (negative)
            d = -d;
        if (Double.isInfinite(d))
        {
            setSimple("Infinity");
            return;
        }
        // Double.toString gives the shortest digits that read back as the same double.
        String s = Double.toString(d);
        // Double.toString writes large and small magnitudes as "1.0E10"; splitting off the
        // exponent leaves mantissa "10", point 1 and exp10 10, which gives digits "1" with
        // exponent 11.
        int e = s.indexOf('E');
        int exp10 = 0;
        if (e >= 0)
        {
            exp10 = Integer.parseInt(s.substring(e + 1));
            s = s.substring(0, e);
        }
        int point = s.indexOf('.');
        String mantissa = s.substring(0, point) + s.substring(point + 1);
        int intDigits = point;
        // Strip leading zeros, each moving the point left.
        int start = 0;
        // For 0.05 the mantissa is "005" with point 1. Stripping two zeros leaves "5" with
        // intDigits -1, which is 0.5 * 10**-1.
        while (start < mantissa.length() - 1 && mantissa.charAt(start) == '0')
        {
            start++;
            intDigits--;
        }
        int end = mantissa.length();
        while (end > start + 1 && mantissa.charAt(end - 1) == '0')
            end--;
        mantissa = mantissa.substring(start, end);
        // Zero has no digits and exponent 0; -0.0 also lands here, with negative false because
        // -0.0 < 0 is false.
        if (mantissa.equals("0"))
        {
            digits = new char[0];
            digitCount = 0;
            exponent = 0;
            return;
        }
        digits = mantissa.toCharArray();
        digitCount = digits.length;
        exponent = intDigits + exp10;
    }

    private void setSimple(String text)
    {
        simple = true;
        digits = text.toCharArray();
        digitCount = digits.length;
    }

    /**
     * Rounds the first count digits to at most max digits. Returns true when the rounding carried
     * out of the first digit, leaving the single digit 1 (and the caller adds one to the
     * exponent).
     */
    boolean roundTo(int count, int max)
    {
        if (count <= max)
            return false;
        // Only the first dropped digit decides the rounding, and a 5 rounds up.
        boolean up = digits[max] >= '5';
        digitCount = max;
        if (!up)
            return false;
        for (int i = max - 1; i >= 0; i--)
        {
            if (digits[i] != '9')
            {
                digits[i]++;
                return false;
            }
            digits[i] = '0';
        }
        // Every kept digit was 9: rounding "999" to two digits gives "1", and the caller raises
        // the exponent, so 0.999 becomes 1.
        digits[0] = '1';
        digitCount = 1;
        return true;
    }
}
