/*
 * Static guard methods, each testing one long against a sign, an exact value, a bound or a range.
 * On failure each throws IllegalArgumentException with a %d-formatted message; otherwise it
 * returns the argument unchanged for inline use. Each check has an unnamed form and a named form
 * that puts the caller's label into the message. An int passed in widens to long automatically, so
 * these checks also accept int values. Comparisons are exact and no state is shared.
 */
package de.evrevo.util.arguments;

public class LongArguments
{
    /**
     * Zero and every negative value throw, so 1L is the smallest value that passes.
     */
    public static long longPositive(final long argument) {
        if (argument <= 0L)
            throw new IllegalArgumentException(String.format("Argument must be positive! Argument is %d.", argument));
        return argument;
    }

    /**
     * The name fills both %s slots; a null name prints as "null".
     */
    public static long longPositive(final long argument, final String name) {
        if (argument <= 0L)
            throw new IllegalArgumentException(String.format("%s must be positive! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Zero passes; only values below zero throw.
     */
    public static long longPositiveOrZero(final long argument) {
        if (argument < 0L)
            throw new IllegalArgumentException(String.format("Argument must be positive or zero! Argument is %d.", argument));
        return argument;
    }

    public static long longPositiveOrZero(final long argument, final String name) {
        if (argument < 0L)
            throw new IllegalArgumentException(String.format("%s must be positive or zero! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Zero throws, so -1L is the largest value that passes.
     */
    public static long longNegative(final long argument) {
        if (argument >= 0L)
            throw new IllegalArgumentException(String.format("Argument must be negative! Argument is %d.", argument));
        return argument;
    }

    public static long longNegative(final long argument, final String name) {
        if (argument >= 0L)
            throw new IllegalArgumentException(String.format("%s must be negative! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Zero passes; only values of 1L and above throw.
     */
    public static long longNegativeOrZero(final long argument) {
        if (argument > 0L)
            throw new IllegalArgumentException(String.format("Argument must be negative or zero! Argument is %d.", argument));
        return argument;
    }

    public static long longNegativeOrZero(final long argument, final String name) {
        if (argument > 0L)
            throw new IllegalArgumentException(String.format("%s must be negative or zero! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Only 0L is rejected.
     */
    public static long longNotZero(final long argument) {
        if (argument == 0L)
            throw new IllegalArgumentException(String.format("Argument must not be zero! Argument is %d.", argument));
        return argument;
    }

    public static long longNotZero(final long argument, final String name) {
        if (argument == 0L)
            throw new IllegalArgumentException(String.format("%s must not be zero! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Any value other than 0L throws.
     */
    public static long longZero(final long argument) {
        if (argument != 0L)
            throw new IllegalArgumentException(String.format("Argument must be zero! Argument is %d.", argument));
        return argument;
    }

    public static long longZero(final long argument, final String name) {
        if (argument != 0L)
            throw new IllegalArgumentException(String.format("%s must be zero! %s is %d.", name, name, argument));
        return argument;
    }

    /**
     * Only the given value is refused.
     */
    public static long longNotValue(final long argument, final long value) {
        if (argument == value)
            throw new IllegalArgumentException(String.format("Argument must not be %d! Argument is %d.", value, argument));
        return argument;
    }

    public static long longNotValue(final long argument, final String name, final long value) {
        if (argument == value)
            throw new IllegalArgumentException(String.format("%s must not be %d! %s is %d.", name, value, name, argument));
        return argument;
    }

    /**
     * Exactly one input passes, the given value.
     */
    public static long longValue(final long argument, final long value) {
        if (argument != value)
            throw new IllegalArgumentException(String.format("Argument must be %d! Argument is %d.", value, argument));
        return argument;
    }

    public static long longValue(final long argument, final String name, final long value) {
        if (argument != value)
            throw new IllegalArgumentException(String.format("%s must be %d! %s is %d.", name, value, name, argument));
        return argument;
    }

    /**
     * The bound is exclusive: with bound 100L, 99L passes and 100L throws. A bound of
     * Long.MIN_VALUE makes every call throw.
     */
    public static long longBelowUpperBound(final long argument, final long bound) {
        if (argument >= bound)
            throw new IllegalArgumentException(String.format("Argument must be smaller than %d! Argument is %d.", bound, argument));
        return argument;
    }

    public static long longBelowUpperBound(final long argument, final String name, final long bound) {
        if (argument >= bound)
            throw new IllegalArgumentException(String.format("%s must be smaller than %d! %s is %d.", name, bound, name, argument));
        return argument;
    }

    /**
     * The bound is exclusive; a bound of Long.MAX_VALUE makes every call throw.
     */
    public static long longAboveLowerBound(final long argument, final long bound) {
        if (argument <= bound)
            throw new IllegalArgumentException(String.format("Argument must be greater than %d! Argument is %d.", bound, argument));
        return argument;
    }

    public static long longAboveLowerBound(final long argument, final String name, final long bound) {
        if (argument <= bound)
            throw new IllegalArgumentException(String.format("%s must be greater than %d! %s is %d.", name, bound, name, argument));
        return argument;
    }

    /**
     * Both bounds are inclusive, and the range is checked before the argument. With range 0L to
     * 59L: 0L and 59L pass, -1L fails the lower test and 60L fails the upper one. The bounds (60L,
     * 0L) throw the invalid-range message whatever the argument.
     */
    public static long longInsideRange(final long argument, final long leftBound, final long rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %d to %d! Argument is %d.", leftBound, rightBound, argument));
        if (argument < leftBound)
            throw new IllegalArgumentException(String.format("Argument must not be smaller than %d! Argument is %d.", leftBound, argument));
        if (argument > rightBound)
            throw new IllegalArgumentException(String.format("Argument must not be greater than %d! Argument is %d.", rightBound, argument));
        return argument;
    }

    /**
     * The checks run in the same order as the unnamed overload, so a reversed range is reported
     * first.
     */
    public static long longInsideRange(final long argument, final String name, final long leftBound, final long rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %d to %d! %s is %d.", leftBound, rightBound, name, argument));
        if (argument < leftBound)
            throw new IllegalArgumentException(String.format("%s must not be smaller than %d! %s is %d.", name, leftBound, name, argument));
        if (argument > rightBound)
            throw new IllegalArgumentException(String.format("%s must not be greater than %d! %s is %d", name, rightBound, name, argument));
        return argument;
    }

    /**
     * Rejects the closed interval, so an argument equal to either bound throws. Equal bounds
     * refuse only that one value: (7L, 7L, 7L) throws and (8L, 7L, 7L) passes.
     */
    public static long longOutsideRange(final long argument, final long leftBound, final long rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %d to %d! Argument is %d.", leftBound, rightBound, argument));
        if (argument >= leftBound && argument <= rightBound)
            throw new IllegalArgumentException(String.format("Argument must be smaller than %d and greater than %d! Argument is %d.", leftBound, rightBound, argument));
        return argument;
    }

    /**
     * The range is validated before membership, matching the unnamed version.
     */
    public static long longOutsideRange(final long argument, final String name, final long leftBound, final long rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %d to %d! %s is %d.", leftBound, rightBound, name, argument));
        if (argument >= leftBound && argument <= rightBound)
            throw new IllegalArgumentException(String.format("%s must not smaller than %d and greater than %d! %s is %d.", name, leftBound, rightBound, name, argument));
        return argument;
    }
}
