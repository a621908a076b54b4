package dalrania.slidealama;

/**
 * Stores the value times 1000 in a long, so three decimal places: 1.5 is 1500.
 */
public final class FixedPoint {

	public long scaled;

	/**
	 * 
	 * Creates a new fixed point number based on a string.
	 * 
	 * @param value
	 *            Decimal-formatted number.
	 */
	public FixedPoint(String value) {
		scaled = parseFixed(value);
	}

	public FixedPoint(int value) {
		// value*1000 is computed in int before widening, so magnitudes above 2147483 overflow.
		// setWhole and the other whole-number helpers behave the same way.
		scaled = value * 1000;
	}

	public FixedPoint() {
		scaled = 0;
	}

	/**
	 * 
	 * Assigns a whole number to this fixed point number object.
	 * 
	 * @param value
	 *            The whole number to be assigned.
	 */
	public final void setWhole(int value) {
		scaled = value * 1000;
	}

	/**
	 * 
	 * Gets an integer representing whole part of this fixed point number.
	 */
	public final int getWhole() {
		// The cast applies before the division, and the division truncates toward zero: -1500
		// gives -1.
		return (int) scaled / 1000;
	}

	public final String toString() {
		// Example: 1500 becomes "1.500".
		if (scaled == 0) {
			return "0.0";
		}
		StringBuffer str = new StringBuffer(Integer.toString((int) Math.abs(scaled)));
		while (str.length() <= 3) {
			str.insert(0, "0");
		}
		if (scaled < 0) {
			str.insert(0, "-");
		}
		str.insert(str.length() - 3, ".");
		return str.toString();
	}

	public final FixedPoint copy() {
		FixedPoint fixedPoint = new FixedPoint(0);
		fixedPoint.scaled = this.scaled;
		return fixedPoint;
	}

	/**
	 * 
	 * Determines whether the value of this fixed point number is less than zero.
	 */
	public final boolean isNegative() {
		return scaled < 0;
	}

	private static FixedPoint plusWhole(FixedPoint point, int value) {
		FixedPoint res = new FixedPoint();
		res.scaled = point.scaled + value * 1000;
		return res;
	}

	public static FixedPoint plus(FixedPoint point1, FixedPoint point2) {
		FixedPoint res = new FixedPoint();
		res.scaled = point1.scaled + point2.scaled;
		return res;
	}

	/**
	 * 
	 * Adds a whole number to this fixed point number.
	 * 
	 * @param value
	 *            The whole number to be added.
	 */
	public final FixedPoint addWhole(int value) {
		this.scaled = plusWhole(this, value).scaled;
		return this;
	}

	/**
	 * 
	 * Adds a fixed point number to this fixed point number.
	 * 
	 * @param value
	 *            The fixed point number to be added.
	 */
	public final FixedPoint add(FixedPoint value) {
		this.scaled = plus(this, value).scaled;
		return this;
	}

	public static FixedPoint minusWhole(FixedPoint point, int value) {
		FixedPoint res = new FixedPoint();
		res.scaled = point.scaled - value * 1000;
		return res;
	}

	public static FixedPoint subtractInts(int a, int b) {
		FixedPoint res = new FixedPoint();
		res.scaled = a * 1000 - b * 1000;
		return res;
	}

	public static FixedPoint subtractFrom(int val, FixedPoint point) {
		FixedPoint res = new FixedPoint();
		res.scaled = val * 1000 - point.scaled;
		return res;
	}

	private static FixedPoint minus(FixedPoint a, FixedPoint b) {
		FixedPoint res = new FixedPoint();
		res.scaled = a.scaled - b.scaled;
		return res;
	}

	/**
	 * 
	 * Subtracts a whole number from this fixed point number.
	 * 
	 * @param value
	 *            The whole number to be subtracted.
	 */
	public final FixedPoint subtractWhole(int value) {
		this.scaled = minusWhole(this, value).scaled;
		return this;
	}

	/**
	 * 
	 * Subtracts an another fixed point value from this fixed point number.
	 * 
	 * @param value
	 *            The fixed point number to be subtracted.
	 */
	public final FixedPoint subtract(FixedPoint value) {
		this.scaled = minus(this, value).scaled;
		return this;
	}

	public static FixedPoint divide(FixedPoint fixedPoint, int count) {
		FixedPoint res = new FixedPoint();
		res.scaled = fixedPoint.scaled / count;
		return res;
	}

	public static FixedPoint dividedInto(int dividend, FixedPoint divisor) {
		// A zero divisor yields 0 instead of throwing.
		if (divisor.scaled == 0) {
			return new FixedPoint(0);
		} else {
			FixedPoint res = new FixedPoint();
			// Result is dividend/divisor in scaled units: 3 / 1.500 gives 3000000/1500 = 2000,
			// that is 2.000. dividend*1000000 is int arithmetic and overflows above 2147.
			res.scaled = dividend * 1000000 / divisor.scaled;
			return res;
		}
	}

	public static FixedPoint divideInts(int dividend, int divisor) {
		FixedPoint res = new FixedPoint();
		// 7/2 gives 3500. A zero divisor throws ArithmeticException.
		res.scaled = dividend * 1000 / divisor;
		return res;
	}

	public static FixedPoint times(FixedPoint fixedPoint, int factor) {
		FixedPoint res = new FixedPoint();
		res.scaled = fixedPoint.scaled * factor;
		return res;
	}

	public static FixedPoint multiply(FixedPoint fp1, FixedPoint fp2) {
		FixedPoint res = new FixedPoint();
		// The product of two scaled values carries 10^6 and is divided back to 10^3: 1.5*2.0 gives
		// 1500*2000/1000 = 3000. The result is truncated toward zero.
		res.scaled = fp1.scaled * fp2.scaled;
		res.scaled /= 1000;
		return res;
	}

	/**
	 * 
	 * Scales this fixed point number by a whole number factor.
	 * 
	 * @param value
	 *            The whole number to be used as the scaling factor.
	 */
	public final FixedPoint scale(int value) {
		this.scaled = times(this, value).scaled;
		return this;
	}

	/**
	 * 
	 * Returns a scaled value of a fixed point number parsed out of a string.
	 * 
	 * @param string
	 *            Decimal-formatted number.
	 * @return The number multiplied by 1000, or 0 if it cannot be parsed.
	 */
	private static long parseFixed(String string) {
		// A '.' after the first character is required; otherwise both parts stay empty and the
		// result is 0. The fraction is padded or cut to three digits: "12.3" gives 12300 and
		// "-0.05" gives -50. An empty string throws StringIndexOutOfBoundsException, which is not
		// caught here.
		StringBuffer buff = new StringBuffer(string);
		boolean isNegative = false;
		String integerPart = "";
		String floatingPart = "";
		String result = "";
		try {
			if (buff.charAt(0) == '-') {
				isNegative = true;
				buff.deleteCharAt(0);
				// Keeps string unsigned so the fraction is cut from the same text as buff.
				string = buff.toString();
			}
			int position = buff.length() - 1;

			while (position > 0) {
				if (buff.charAt(position) != '.') {
					position--;
					continue;
				}
				integerPart = buff.delete(position, buff.length()).toString();
				StringBuffer tempStr = new StringBuffer(string);
				tempStr.delete(0, position + 1);
				floatingPart = tempStr.toString();

				if (floatingPart.length() < 3) {
					StringBuffer buffer = new StringBuffer(floatingPart);
					for (int i = 0; i < 3 - floatingPart.length(); i++) {
						buffer.append("0");
					}
					floatingPart = buffer.toString();
				}
				if (floatingPart.length() > 3) {
					StringBuffer buffer = new StringBuffer(floatingPart);
					buffer.delete(3, floatingPart.length());
					floatingPart = buffer.toString();
				}
				break;
			}
			result = integerPart + floatingPart;

			// Integer parsing limits the value to about ±2147483.647.
			return Integer.valueOf(
					integerPart + floatingPart).longValue()
					* (isNegative ? -1 : 1);
		} catch (NumberFormatException ex) {
			System.err.println(result + ":" + string);
			ex.printStackTrace();
			return 0;
		}
	}

}
