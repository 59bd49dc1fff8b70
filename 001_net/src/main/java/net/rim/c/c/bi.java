/*
 * Provides a "Math" object: the constructor registers one ba per function (abs through tan), each
 * with a name and argument count and a W() that reads its arguments as doubles, returns preset ah
 * values for NaN, infinite, zero or out-of-domain input, and otherwise computes a result; it then
 * adds eight named constants. atan, atan2, asin and acos all reach atanCore, which reduces its
 * argument and evaluates an odd polynomial through horner. pow uses repeated squaring for integral
 * exponents and the native exp and log otherwise. Any throwable raised while registering is
 * rethrown unchanged through sneakyThrow.
 */
package net.rim.c.c;

import java.util.Random;

class bi extends p
{
	private static final double PI = 3.141592653589793;

	private static final double PI_OVER_6 = 0.5235987755982988;

	private static final double PI_OVER_4 = 0.7853981633974483;

	private static final double PI_OVER_2 = 1.5707963267948966;

	private static final double TAN_PI_OVER_12 = 0.2679491924311227;

	private static final double SQRT3 = 1.7320508075688772;

	/**
	 * Rounds the quotient toward negative infinity instead of zero: floorDiv(-7, 2) has q = -3 and
	 * r = -1, so q becomes -4. The correction tests only the sign of a, so it gives floor division
	 * when b is positive.
	 */
	static long floorDiv(long a, long b)
	{
		long q = a / b;
		long r = a % b;
		if (r != 0L && a < 0L)
			q--;
		return q;
	}

	/**
	 * Gives a remainder in [0, r) for positive r: floorMod(-7, 3) is -1 after %, then 2. The
	 * result is cast to int, so r must fit an int.
	 */
	static int floorMod(long t, long r)
	{
		t %= r;
		if (t < 0L)
			t += r;
		return (int) t;
	}

	/**
	 * Result of decompose: the rebuilt mantissa as a double, its raw IEEE 754 bits, and the
	 * unbiased binary exponent.
	 */
	static class Decomposed
	{
		double	value;
		long	bits;
		int		exponent;
	}

	// Splits x into a mantissa in [0.5, 1) and a binary exponent.
	private static Decomposed decompose(double x)
	{
		Decomposed parts = new Decomposed();
		long l = Double.doubleToLongBits(x);
		parts.exponent = 0;
		parts.value = x;

		if (x != 0.0)
		{
			// Takes the 11-bit biased exponent field and subtracts 1022 rather than 1023 because
			// the mantissa is set in [0.5, 1): 8.0 has field 1026, so exponent 4 and 8 = 0.5 *
			// 2^4. Zero skips this, leaving bits and exponent at 0.
			parts.exponent = (int) (l >>> 52) & 0x7FF;
			parts.exponent -= 1022;
			// Keeps the sign and fraction bits and forces the exponent field to 0x3FE.
			l = l & 0x800FFFFFFFFFFFFFL | 0x3FE0000000000000L;
			parts.bits = l;
			parts.value = Double.longBitsToDouble(l);
		}
		return parts;
	}

	// Computes x * 2^n by adjusting the exponent bits directly.
	private static double scalePow2(double x, int n)
	{
		if (x == 0.0)
		{
			return 0.0;
		}

		Decomposed parts = decompose(x);
		long l = parts.bits;
		// Rebiases by 1022 to match decompose: for 8.0 and n = 2 the field is 4 + 2 + 1022 = 1028,
		// which with the kept fraction gives 32.0.
		int exp = parts.exponent + n;
		exp += 1022;
		// A field of 0 or below returns 0.0, with no subnormal result; 2047 or above returns an
		// infinity whose sign follows the sign bit, tested by l >= 0.
		if (exp <= 0)
			return 0.0;
		if (exp >= 2047)
		{
			if (l >= 0L)
			{
				return 1.0d / 0;
			}
			return -1.0d / 0;
		}

		l &= 0x800FFFFFFFFFFFFFL;
		l |= (long) exp << 52;
		return Double.longBitsToDouble(l);
	}

	/**
	 * Coefficients run from the highest power down to the constant: {2, 3, 4} at x = 5 gives (2*5
	 * + 3)*5 + 4 = 69. poly needs at least one element.
	 */
	private static double horner(double x, double[] poly)
	{
		double result = poly[0];
		for (int i = 1; i < poly.length; i++)
		{
			result = result * x + poly[i];
		}
		return result;
	}

	/**
	 * Evaluates x * P(x²), so only odd powers appear; with ATAN_COEFFS ending in -0.333... and 1.0
	 * the leading terms are x - x³/3.
	 */
	private static double oddPolynomial(double x, double[] poly)
	{
		return x * horner(x * x, poly);
	}

	static native double log(double paramDouble);

	static native double exp(double paramDouble);

	/**
	 * Uses asin(x) = atan(x / sqrt(1 - x²)); when 1 - x² is exactly 0 the division would be by
	 * zero, so ±pi/2 is returned by the sign of x. The asin entry limits x to [-1, 1] first.
	 */
	final double asinCore(double x)
	{
		double z = 1.0 - x * x;
		if (z == 0.0)
		{
			if (x < 0.0)
			{
				return -PI_OVER_2;
			}
			return PI_OVER_2;
		}

		return atanCore(x / Math.sqrt(z));
	}

	/**
	 * acos(x) = pi/2 - asin(x) by the same reduction; x = -1 returns pi and x = 1 returns 0
	 * directly.
	 */
	final double acosCore(double x)
	{
		double z = 1.0 - x * x;
		if (z == 0.0)
		{
			if (x < 0.0)
			{
				return PI;
			}
			return 0.0;
		}

		return PI_OVER_2 - atanCore(x / Math.sqrt(z));
	}

	/**
	 * Used only after atanCore has reduced the argument to magnitude at most tan(pi/12).
	 */
	private static final double[] ATAN_COEFFS = { 0.0443895157187D, -0.06483193510303D, 0.0767936869066D, -0.0909037114191074D, 0.11111097898051048D, -0.14285714102825545D, 0.1999999999872945D, -0.3333333333332993D, 1.0D };

	/**
	 * Works on |x| and restores the sign at the end; magnitudes up to 1e-10 are returned unchanged
	 * since atan(x) ≈ x there, and exactly 1 maps straight to pi/4.
	 */
	static double atanCore(double x)
	{
		boolean neg = false;
		if (x < 0.0)
		{
			neg = true;
			x = -x;
		}

		if (x == 1.0)
			x = 0.7853981633974483;
		else if (x > 1.0E-10)
		{
			// Reduce the argument to [0, 1] via atan(x) = pi/2 - atan(1/x)
			boolean inverted = false;
			if (x > 1.0)
			{
				x = 1.0 / x;
				inverted = true;
			}

			// Further reduce beyond tan(pi/12) by shifting the angle by pi/6
			boolean reduced = false;
			// Applies atan(x) = pi/6 + atan((x√3 - 1)/(x + √3)), which maps (tan(pi/12), 1] into
			// [-tan(pi/12), tan(pi/12)]; for x = 1/√3 the new argument is 0, so the result is
			// pi/6.
			if (x > 0.2679491924311227)
			{
				reduced = true;
				x = (x * 1.7320508075688772 - 1.0) / (x + 1.7320508075688772);
			}

			x = oddPolynomial(x, ATAN_COEFFS);

			if (reduced)
			{
				x += 0.5235987755982988;
			}
			// The reciprocal step is undone last: for x = 2, atan(0.5) ≈ 0.4636 is computed first
			// and pi/2 - 0.4636 ≈ 1.1071 is returned.
			if (inverted)
			{
				x = 1.5707963267948966 - x;
			}
		}

		if (neg)
			x = -x;
		return x;
	}

	/**
	 * True only when d has no fractional part and the truncated long is odd: 3.0 and -3.0 give
	 * true, 4.0 and 3.5 give false.
	 */
	static boolean isOddInteger(double d)
	{
		long l = (long) d;

		if (d != l)
			return false;
		return (l & 1L) != 0L;
	}

	bi()
	{
		super("Math", g.D().aW);
		try
		{
			for_(30);

			a(new ba("Math", "abs", 1)
			{
				public long W() throws a7
				{
					// Integer.MIN_VALUE negates to itself, so it fails i != neg_i and falls
					// through to the double path below.
					long value = char__4(0);
					int i;
					if (ah.else_(value) == 0 && (i = ah.byte_(value)) < 0)
					{
						int neg_i = -i;
						if (i != neg_i)
						{
							return ah.if_(neg_i);
						}
					}
					double d = af.e(value);
					if (Double.isNaN(d))
						return ah.byte_;
					if (d == Double.NEGATIVE_INFINITY)
						return ah.k;
					if (d == 0.0)
						return ah.null_;
					if (d < 0.0)
						d = -d;
					return ah.a(d);
				}
			});

			a(new ba("Math", "acos", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d) || d > 1.0 || d < -1.0)
						return ah.byte_;
					if (d == 1.0)
						return ah.a(0.0);
					return ah.a(acosCore(d));
				}
			});

			a(new ba("Math", "asin", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d) || d > 1.0 || d < -1.0)
						return ah.byte_;
					if (d == 0.0)
						return ah.a(d);
					return ah.a(asinCore(d));
				}
			});

			a(new ba("Math", "atan", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d))
						return ah.byte_;
					if (d == 0.0)
						return ah.a(d);
					if (d == Double.POSITIVE_INFINITY)
						return ah.a(1.5707963267948966);
					if (d == Double.NEGATIVE_INFINITY)
						return ah.a(-1.5707963267948966);
					return ah.a(bi.atanCore(d));
				}
			});

			a(new ba("Math", "atan2", 2)
			{
				public long W() throws a7
				{
					double y = af.e(char__4(0));
					double x = af.e(char__4(1));

					if (Double.isNaN(x) || Double.isNaN(y))
						return ah.byte_;
					// This check and the y < 0.0 one below answer every nonzero y with zero x, so
					// the final y / x never divides a nonzero y by zero.
					if (y > 0.0 && x == 0.0)
						return ah.a(1.5707963267948966);

					if (net.rim.c.a.c.a(y, 0.0D) == 0)
					{
						if (net.rim.c.a.c.a(x, 0.0D) >= 0)
							return ah.null_;
						return ah.a(3.141592653589793);
					}
					if (net.rim.c.a.c.a(y, -0.0D) == 0)
					{
						if (net.rim.c.a.c.a(x, 0.0D) >= 0)
							return ah.if_;
						return ah.a(-3.141592653589793);
					}
					if (y < 0.0 && x == 0.0)
						return ah.a(-1.5707963267948966);

					if (y == Double.POSITIVE_INFINITY)
					{
						if (x == Double.POSITIVE_INFINITY)
							return ah.a(0.7853981633974483);
						if (x == Double.NEGATIVE_INFINITY)
							return ah.a(2.356194490192345);
						return ah.a(1.5707963267948966);
					}
					if (y == Double.NEGATIVE_INFINITY)
					{
						if (x == Double.POSITIVE_INFINITY)
							return ah.a(-0.7853981633974483);
						if (x == Double.NEGATIVE_INFINITY)
							return ah.a(-2.356194490192345);
						return ah.a(-1.5707963267948966);
					}
					if (x == Double.POSITIVE_INFINITY)
					{
						if (y > 0.0)
							return ah.null_;
						return ah.if_;
					}
					if (x == Double.NEGATIVE_INFINITY)
					{
						if (y > 0.0)
							return ah.a(3.141592653589793);
						return ah.a(-3.141592653589793);
					}

					// Move the result into the left half-plane when x is negative
					double result = bi.atanCore(y / x);
					// Example y = 1, x = -1: atanCore(-1) = -pi/4, and adding pi gives 3pi/4.
					if (x < 0.0)
						result += y > 0.0 ? 3.141592653589793 : -3.141592653589793;
					return ah.a(result);
				}
			});

			a(new ba("Math", "ceil", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d))
						return ah.byte_;
					if (d == 0.0)
						return ah.a(d);
					if (d == Double.POSITIVE_INFINITY)
						return ah.k;
					if (d == Double.NEGATIVE_INFINITY)
						return ah.for_;
					if (d > -1.0 && d < 0.0)
						return ah.if_;
					return ah.a(Math.ceil(d));
				}
			});

			a(new ba("Math", "cos", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d) || (d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY))
						return ah.byte_;
					if (d == 0.0)
						return ah.a(1.0);
					return ah.a(Math.cos(d));
				}
			});

			a(new ba("Math", "exp", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d))
						return ah.byte_;
					if (d == 0.0)
						return ah.goto_;
					if (d == Double.POSITIVE_INFINITY)
						return ah.k;
					if (d == Double.NEGATIVE_INFINITY)
						return ah.null_;
					return ah.a(bi.exp(d));
				}
			});

			a(new ba("Math", "floor", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d))
						return ah.byte_;
					if (d == 0.0)
						return ah.a(d);
					if (d == Double.POSITIVE_INFINITY)
						return ah.k;
					if (d == Double.NEGATIVE_INFINITY)
						return ah.for_;
					return ah.a(Math.floor(d));
				}
			});

			a(new ba("Math", "log", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d))
						return ah.byte_;
					if (d == Double.POSITIVE_INFINITY)
						return ah.k;
					if (d < 0.0)
						return ah.byte_;
					if (d == 0.0)
						return ah.for_;
					if (d == 1.0)
						return ah.null_;
					return ah.a(bi.log(d));
				}
			});

			a(new ba("Math", "max", 2)
			{
				public long W() throws a7
				{
					// Starting at negative infinity, a call with no arguments returns negative
					// infinity; the first NaN argument ends the loop, so later arguments are not
					// read. min below mirrors this from positive infinity.
					double max = Double.NEGATIVE_INFINITY;
					int nParms = Y();
					for (int i = 0; i < nParms; i++)
					{
						double d = af.e(char__4(i));
						if (Double.isNaN(d))
						{
							max = Double.NaN;
							break;
						}
						if (net.rim.c.a.c.a(d, max) > 0)
						{
							max = d;
						}
					}
					return ah.a(max);
				}
			});

			a(new ba("Math", "min", 2)
			{
				public long W() throws a7
				{
					double min = Double.POSITIVE_INFINITY;
					int nParms = Y();
					for (int i = 0; i < nParms; i++)
					{
						double d = af.e(char__4(i));
						if (Double.isNaN(d))
						{
							min = Double.NaN;
							break;
						}
						if (net.rim.c.a.c.a(d, min) < 0)
						{
							min = d;
						}
					}
					return ah.a(min);
				}
			});

			a(new ba("Math", "pow", 2)
			{
				public long W() throws a7
				{
					double x = af.e(char__4(0));
					double y = af.e(char__4(1));
					// y is checked before x, so a zero exponent returns ah.goto_ even when x is
					// NaN.
					if (Double.isNaN(y))
						return ah.byte_;
					if (y == 0.0)
						return ah.goto_;
					if (Double.isNaN(x))
						return ah.byte_;
					if (y == Double.POSITIVE_INFINITY)
					{
						double absx = x < 0.0 ? -x : x;
						if (absx > 1.0)
							return ah.k;
						if (absx == 1.0)
							return ah.byte_;
						return ah.null_;
					}
					if (y == Double.NEGATIVE_INFINITY)
					{
						double absx = x < 0.0 ? -x : x;
						if (absx > 1.0)
							return ah.null_;
						if (absx == 1.0)
							return ah.byte_;
						return ah.k;
					}

					if (x == Double.POSITIVE_INFINITY)
					{
						if (y > 0.0)
							return ah.k;
						return ah.null_;
					}
					if (x == Double.NEGATIVE_INFINITY)
					{
						if (y > 0.0)
						{
							if (bi.isOddInteger(y))
								return ah.for_;
							return ah.k;
						}

						if (bi.isOddInteger(y))
							return ah.if_;
						return ah.null_;
					}

					if (net.rim.c.a.c.a(x, -0.0D) == 0)
					{
						if (y > 0.0)
						{
							if (bi.isOddInteger(y))
								return ah.if_;
							return ah.null_;
						}

						if (bi.isOddInteger(y))
							return ah.for_;
						return ah.k;
					}
					if (x == 0.0)
					{
						if (y > 0.0)
							return ah.null_;
						return ah.k;
					}
					// Negative bases with a fractional exponent stop here, so the exp/log path at
					// the end only sees positive x.
					if (x < 0.0 && (long) y != y)
					{
						return ah.byte_;
					}

					// Integral exponents are computed by repeated squaring
					long i = (long) y;
					if (i == y)
					{
						if (i == 0L)
							return ah.goto_;
						double rc = 1.0, b = x;
						// Squares the base once per bit of |y|, so running time grows with
						// log |y|; y = 3 gives x*x^2.
						for (long n = (i < 0L) ? -i : i; n != 0L; n >>>= 1)
						{
							if ((n & 1L) != 0L)
								rc *= b;
							b *= b;
						}
						// For y = -2 the loop runs with n = 2: rc stays 1 while b becomes x², then
						// rc = x², and 1/rc = x^-2 is returned.
						return ah.a((i > 0L) ? rc : 1.0 / rc);
					}
					return ah.a(bi.exp(y * bi.log(x)));
				}
			});

			a(new ba("Math", "random", 0)
			{
				Random random = new Random();

				// Shifting nextInt() up by 2^31 and dividing by 2^32 sends -2^31 to 0 and 2^31 - 1
				// to just below 1.
				public long W() throws a7
				{
					// Maps the full int range onto [0, 1)
					return ah.a((this.random.nextInt() - -2.147483648E9D) / 4.294967296E9D);
				}
			});

			a(new ba("Math", "round", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d))
						return ah.byte_;
					if (d == 0.0)
						return ah.a(d);
					if (d == Double.POSITIVE_INFINITY)
						return ah.k;
					if (d == Double.NEGATIVE_INFINITY)
						return ah.for_;
					// Values in [-0.5, 0) and (0, 0.5) return presets; the rest use floor(d +
					// 0.5), so 2.5 gives 3 and -2.5 gives -2.
					if (d < 0.0 && d >= -0.5)
						return ah.if_;
					if (d > 0.0 && d < 0.5)
						return ah.null_;
					return ah.a(Math.floor(d + 0.5D));
				}
			});

			a(new ba("Math", "sin", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d) || (d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY))
						return ah.byte_;
					if (d == 0.0)
						return ah.a(d);
					return ah.a(Math.sin(d));
				}
			});

			a(new ba("Math", "sqrt", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d) || d < 0.0)
						return ah.byte_;
					if (d == Double.POSITIVE_INFINITY)
						return ah.k;
					if (d == 0.0)
						return ah.a(d);
					return ah.a(Math.sqrt(d));
				}
			});

			a(new ba("Math", "tan", 1)
			{
				public long W() throws a7
				{
					double d = af.e(char__4(0));
					if (Double.isNaN(d) || (d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY))
						return ah.byte_;
					if (d == 0.0)
						return ah.a(d);
					return ah.a(Math.tan(d));
				}
			});

			for__2("E", 7, ah.a(2.718281828459045D));
			for__2("LN10", 7, ah.a(2.302585092994046D));
			for__2("LN2", 7, ah.a(0.6931471805599453D));
			for__2("LOG2E", 7, ah.a(1.4426950408889634D));
			for__2("LOG10E", 7, ah.a(0.4342944819032518D));
			for__2("PI", 7, ah.a(3.141592653589793D));
			for__2("SQRT2", 7, ah.a(1.4142135623730951D));
			for__2("SQRT1_2", 7, ah.a(0.7071067811865476D));
		}
		catch (Throwable e)
		{
			// Lets checked exceptions such as a7 leave the constructor, which has no throws
			// clause; sneakyThrow never returns, the throw only satisfies the compiler.
			throw sneakyThrow(e);
		}
	}

	/**
	 * The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
	 * RuntimeException return type only lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
