/*
 * Static guard methods, each testing one int against a sign, an exact value, a bound or a range.
 * On failure each throws IllegalArgumentException with a %d-formatted message; otherwise it
 * returns the argument unchanged, so it can be used inline in an assignment. Every check has an
 * unnamed form and a named form that puts the caller's label into the message. Integer comparison
 * is exact and total, so, unlike the float checks, every input lands clearly on one side of each
 * test. No state is shared.
 */
package de.evrevo.util.arguments;

public class IntArguments
{
    /**
     * Zero throws along with every negative value, so the smallest value that passes is 1.
     */
    public static int intPositive(final int argument) {
        if (argument <= 0)
            throw new IllegalArgumentException(String.format("Argument must be positive! Argument is %d.", argument));
        return argument;
    }

    /**
     * The name appears twice in the message, and String.format prints a null name as "null".
     */
    public static int intPositive(final int argument, final String name) {
        if (argument <= 0)
            throw new IllegalArgumentException(String.format("%s must be positive! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Zero passes; only values from -1 down to Integer.MIN_VALUE throw.
     */
    public static int intPositiveOrZero(final int argument) {
        if (argument < 0)
            throw new IllegalArgumentException(String.format("Argument must be positive or zero! Argument is %d.", argument));
        return argument;
    }

    public static int intPositiveOrZero(final int argument, final String name) {
        if (argument < 0)
            throw new IllegalArgumentException(String.format("%s must be positive or zero! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Zero throws, so the largest value that passes is -1.
     */
    public static int intNegative(final int argument) {
        if (argument >= 0)
            throw new IllegalArgumentException(String.format("Argument must be negative! Argument is %d.", argument));
        return argument;
    }

    public static int intNegative(final int argument, final String name) {
        if (argument >= 0)
            throw new IllegalArgumentException(String.format("%s must be negative! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Zero passes; only values of 1 and above throw.
     */
    public static int intNegativeOrZero(final int argument) {
        if (argument > 0)
            throw new IllegalArgumentException(String.format("Argument must be negative or zero! Argument is %d.", argument));
        return argument;
    }

    public static int intNegativeOrZero(final int argument, final String name) {
        if (argument > 0)
            throw new IllegalArgumentException(String.format("%s must be negative or zero! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Only the single value 0 is rejected.
     */
    public static int intNotZero(final int argument) {
        if (argument == 0)
            throw new IllegalArgumentException(String.format("Argument must not be zero! Argument is %d.", argument));
        return argument;
    }

    public static int intNotZero(final int argument, final String name) {
        if (argument == 0)
            throw new IllegalArgumentException(String.format("%s must not be zero! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Every value other than 0 throws.
     */
    public static int intZero(final int argument) {
        if (argument != 0)
            throw new IllegalArgumentException(String.format("Argument must be zero! Argument is %d.", argument));
        return argument;
    }

    public static int intZero(final int argument, final String name) {
        if (argument != 0)
            throw new IllegalArgumentException(String.format("%s must be zero! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Only the exact value given is refused; every other int passes.
     */
    public static int intNotValue(final int argument, final int value) {
        if (argument == value)
            throw new IllegalArgumentException(String.format("Argument must not be %d! Argument is %d.", value, argument));
        return argument;
    }

    public static int intNotValue(final int argument, final String name, final int value) {
        if (argument == value)
            throw new IllegalArgumentException(String.format("%s must not be %d! %s is %d.", name, value, name, argument));
        return argument;
    }

    /**
     * Passes for exactly one input, the given value.
     */
    public static int intValue(final int argument, final int value) {
        if (argument != value)
            throw new IllegalArgumentException(String.format("Argument must be %d! Argument is %d.", value, argument));
        return argument;
    }

    public static int intValue(final int argument, final String name, final int value) {
        if (argument != value)
            throw new IllegalArgumentException(String.format("%s must be %d! %s is %d.", name, value, name, argument));
        return argument;
    }

    /**
     * The bound is exclusive: with bound 10, 9 passes and 10 throws. With bound Integer.MIN_VALUE
     * no int is smaller, so every call throws.
     */
    public static int intBelowUpperBound(final int argument, final int bound) {
        if (argument >= bound)
            throw new IllegalArgumentException(String.format("Argument must be smaller than %d! Argument is %d.", bound, argument));
        return argument;
    }

    public static int intBelowUpperBound(final int argument, final String name, final int bound) {
        if (argument >= bound)
            throw new IllegalArgumentException(String.format("%s must be smaller than %d! %s is %d.", name, bound, name, argument));
        return argument;
    }

    /**
     * The bound is exclusive: with bound 0 this behaves like intPositive. With bound
     * Integer.MAX_VALUE every call throws.
     */
    public static int intAboveLowerBound(final int argument, final int bound) {
        if (argument <= bound)
            throw new IllegalArgumentException(String.format("Argument must be greater than %d! Argument is %d.", bound, argument));
        return argument;
    }

    public static int intAboveLowerBound(final int argument, final String name, final int bound) {
        if (argument <= bound)
            throw new IllegalArgumentException(String.format("%s must be greater than %d! %s is %d.", name, bound, name, argument));
        return argument;
    }

    /**
     * Both bounds are inclusive. The range is validated first, so (5, 10, 1) reports an invalid
     * range even though 5 lies between the two numbers. With range 1 to 10: 1 and 10 pass, 0 fails
     * the lower test and 11 fails the upper one.
     */
    public static int intInsideRange(final int argument, final int leftBound, final int rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %d to %d! Argument is %d.", leftBound, rightBound, argument));
        if (argument < leftBound)
            throw new IllegalArgumentException(String.format("Argument must not be smaller than %d! Argument is %d.", leftBound, argument));
        if (argument > rightBound)
            throw new IllegalArgumentException(String.format("Argument must not be greater than %d! Argument is %d.", rightBound, argument));
        return argument;
    }

    /**
     * Same order of tests as the unnamed overload; a reversed range is reported before the
     * argument is examined.
     */
    public static int intInsideRange(final int argument, final String name, final int leftBound, final int rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %d to %d! %s is %d.", leftBound, rightBound, name, argument));
        if (argument < leftBound)
            throw new IllegalArgumentException(String.format("%s must not be smaller than %d! %s is %d.", name, leftBound, name, argument));
        if (argument > rightBound)
            throw new IllegalArgumentException(String.format("%s must not be greater than %d! %s is %d", name, rightBound, name, argument));
        return argument;
    }

    /**
     * Rejects the closed interval. Equal bounds refuse one value: (5, 5, 5) throws and (4, 5, 5)
     * passes. With bounds Integer.MIN_VALUE to Integer.MAX_VALUE, every int throws.
     */
    public static int intOutsideRange(final int argument, final int leftBound, final int rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %d to %d! Argument is %d.", leftBound, rightBound, argument));
        if (argument >= leftBound && argument <= rightBound)
            throw new IllegalArgumentException(String.format("Argument must be smaller than %d and greater than %d! Argument is %d.", leftBound, rightBound, argument));
        return argument;
    }

    /**
     * The range is checked before membership, as in the unnamed version.
     */
    public static int intOutsideRange(final int argument, final String name, final int leftBound, final int rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %d to %d! %s is %d.", leftBound, rightBound, name, argument));
        if (argument >= leftBound && argument <= rightBound)
            throw new IllegalArgumentException(String.format("%s must not smaller than %d and greater than %d! %s is %d.", name, leftBound, rightBound, name, argument));
        return argument;
    }
}
