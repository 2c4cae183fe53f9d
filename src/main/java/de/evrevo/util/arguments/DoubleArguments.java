/*
 * Static guards for double arguments that throw IllegalArgumentException with a formatted message
 * when a check fails and otherwise return the argument unchanged, so a call can wrap a value
 * inline. Every check comes as a pair: the plain form writes "Argument" in its message, and the
 * form taking a name writes that name instead. The raw comparison operators are used, so NaN makes
 * every ordered test and == false; NaN therefore passes every check except doubleZero and
 * doubleValue, whose != test is true for it.
 */
package de.evrevo.util.arguments;

public class DoubleArguments {

	/**
	 * Zero is rejected along with negatives; 0.0 throws while 1.0 returns 1.0.
	 */
	public static double doublePositive(double argument) {
		if (argument <= 0.0) throw new IllegalArgumentException(String.format("Argument must be positive! Argument is %f.", argument));
		return argument;
	}

	public static double doublePositive(double argument, String name) {
		if (argument <= 0.0) throw new IllegalArgumentException(String.format("%s must be positive! %s is %f.", name, name, argument));
		return argument;
	}

	/**
	 * Only values strictly below 0.0 throw; since -0.0 < 0.0 is false, negative zero passes as
	 * well.
	 */
	public static double doublePositiveOrZero(double argument) {
		if (argument < 0.0) throw new IllegalArgumentException(String.format("Argument must be positive or zero! Argument is %f.", argument));
		return argument;
	}

	public static double doublePositiveOrZero(double argument, String name) {
		if (argument < 0.0) throw new IllegalArgumentException(String.format("%s must be positive or zero! %s is %f.", name, name, argument));
		return argument;
	}

	/**
	 * Strictly negative: 0.0 throws, and so does a tiny positive such as 1e-9, whose message shows
	 * it as 0.000000 because %f keeps six decimals.
	 */
	public static double doubleNegative(double argument) {
		if (argument >= 0.0) throw new IllegalArgumentException(String.format("Argument must be negative! Argument is %f.", argument));
		return argument;
	}

	public static double doubleNegative(double argument, String name) {
		if (argument >= 0.0) throw new IllegalArgumentException(String.format("%s must be negative! %s is %f.", name, name, argument));
		return argument;
	}


	/**
	 * Mirror of doublePositiveOrZero: 0.0 and every negative value pass, and only values above
	 * zero throw.
	 */
	public static double doubleNegativeOrZero(double argument) {
		if (argument > 0.0) throw new IllegalArgumentException(String.format("Argument must be negative or zero! Argument is %f.", argument));
		return argument;
	}

	public static double doubleNegativeOrZero(double argument, String name) {
		if (argument > 0.0) throw new IllegalArgumentException(String.format("%s must be negative or zero! %s is %f.", name, name, argument));
		return argument;
	}

	/**
	 * -0.0 == 0.0 is true for doubles, so negative zero is rejected here too.
	 */
	public static double doubleNotZero(double argument) {
		if (argument == 0.0) throw new IllegalArgumentException(String.format("Argument must not be zero! Argument is %f.", argument));
		return argument;
	}

	public static double doubleNotZero(double argument, String name) {
		if (argument == 0.0) throw new IllegalArgumentException(String.format("%s must not be zero! %s is %f.", name, name, argument));
		return argument;
	}

	/**
	 * Both 0.0 and -0.0 pass, since neither differs from 0.0 under !=.
	 */
	public static double doubleZero(double argument) {
		if (argument != 0.0) throw new IllegalArgumentException(String.format("Argument must be zero! Argument is %f.", argument));
		return argument;
	}

	public static double doubleZero(double argument, String name) {
		if (argument != 0.0) throw new IllegalArgumentException(String.format("%s must be zero! %s is %f.", name, name, argument));
		return argument;
	}

	/**
	 * Exact == comparison with no tolerance; doubleNotValue(0.1 + 0.2, 0.3) returns, because the
	 * sum is not exactly 0.3 in binary floating point.
	 */
	public static double doubleNotValue(double argument, double value) {
		if (argument == value) throw new IllegalArgumentException(String.format("Argument must not be %f! Argument is %f.", value, argument));
		return argument;
	}

	public static double doubleNotValue(double argument, String name, double value) {
		if (argument == value) throw new IllegalArgumentException(String.format("%s must not be %f! %s is %f.", name, value, name, argument));
		return argument;
	}

	/**
	 * Exact match required, so doubleValue(0.1 + 0.2, 0.3) throws, and with %f both numbers print
	 * as 0.300000 in the message.
	 */
	public static double doubleValue(double argument, double value) {
		if (argument != value) throw new IllegalArgumentException(String.format("Argument must be %f! Argument is %f.", value, argument));
		return argument;
	}

	public static double doubleValue(double argument, String name, double value) {
		if (argument != value) throw new IllegalArgumentException(String.format("%s must be %f! %s is %f.", name, value, name, argument));
		return argument;
	}

	/**
	 * Strict bound: an argument equal to the bound throws, so bound 10 accepts 9.99 but not 10.
	 */
	public static double doubleBelowUpperBound(double argument, double bound) {
		if (argument >= bound) throw new IllegalArgumentException(String.format("Argument must be smaller than %f! Argument is %f.", bound, argument));
		return argument;
	}

	public static double doubleBelowUpperBound(double argument, String name, double bound) {
		if (argument >= bound) throw new IllegalArgumentException(String.format("%s must be smaller than %f! %s is %f.", name, bound, name, argument));
		return argument;
	}

	/**
	 * Strict lower bound: bound 0 rejects 0.0 and accepts any positive value.
	 */
	public static double doubleAboveLowerBound(double argument, double bound) {
		if (argument <= bound) throw new IllegalArgumentException(String.format("Argument must be greater than %f! Argument is %f.", bound, argument));
		return argument;
	}

	public static double doubleAboveLowerBound(double argument, String name, double bound) {
		if (argument <= bound) throw new IllegalArgumentException(String.format("%s must be greater than %f! %s is %f.", name, bound, name, argument));
		return argument;
	}

	/**
	 * The range is checked first, so bounds given in the wrong order throw whatever the argument
	 * is. Both ends are inclusive and equal bounds form a one-value range; with 0 and 10, both 0
	 * and 10 return while 10.5 throws.
	 */
	public static double doubleInsideRange(double argument, double leftBound, double rightBound) {
		if (leftBound > rightBound) throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %f to %f! Argument is %f.", leftBound, rightBound, argument));
		else if (argument < leftBound) throw new IllegalArgumentException(String.format("Argument must not be smaller than %f! Argument is %f.", leftBound, argument));
		else if (argument > rightBound) throw new IllegalArgumentException(String.format("Argument must not be greater than %f! Argument is %f.", rightBound, argument));
		return argument;
	}

	/**
	 * Same checks in the same order as the unnamed form, with the name in each message.
	 */
	public static double doubleInsideRange(double argument, String name, double leftBound, double rightBound) {
		if (leftBound > rightBound) throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %f to %f! %s is %f.", leftBound, rightBound, name, argument));
		else if (argument < leftBound) throw new IllegalArgumentException(String.format("%s must not be smaller than %f! %s is %f.", name, leftBound, name, argument));
		else if (argument > rightBound) throw new IllegalArgumentException(String.format("%s must not be greater than %f! %s is %f", name, rightBound, name, argument));
		return argument;
	}

	/**
	 * Complement of doubleInsideRange: the closed interval from leftBound to rightBound is
	 * rejected, ends included, so with 0 and 10 the values 0 and 10 throw while -0.1 and 10.1
	 * return.
	 */
	public static double doubleOutsideRange(double argument, double leftBound, double rightBound) {
		if (leftBound > rightBound) throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %f to %f! Argument is %f.", leftBound, rightBound, argument));
		else if (argument >= leftBound && argument <= rightBound) throw new IllegalArgumentException(String.format("Argument must be smaller than %f and greater than %f! Argument is %f.", leftBound, rightBound, argument));
		return argument;
	}

	/**
	 * Same inverted-range check first, then the same closed-interval rejection as the unnamed
	 * form.
	 */
	public static double doubleOutsideRange(double argument, String name, double leftBound, double rightBound) {
		if (leftBound > rightBound) throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %f to %f! %s is %f.", leftBound, rightBound, name, argument));
		else if (argument >= leftBound && argument <= rightBound) throw new IllegalArgumentException(String.format("%s must not smaller than %f and greater than %f! %s is %f.",  name, leftBound, rightBound, name, argument));
		return argument;
	}
}
