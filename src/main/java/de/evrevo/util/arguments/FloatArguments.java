/*
 * Static guard methods, each testing one float against a sign, an exact value, a bound or a range.
 * On failure each throws IllegalArgumentException with a formatted message; otherwise it returns
 * the argument unchanged, so a call can wrap an assignment or another call. Every check comes as a
 * pair: one says "Argument" in its message, the other inserts the caller's name. No state is
 * shared and no call order is needed. All tests use raw float operators, so NaN fails every
 * ordering and equality comparison, and -0.0f compares equal to 0.0f.
 */
package de.evrevo.util.arguments;

public class FloatArguments
{
    /**
     * Zero and everything below throw, and -0.0f counts as zero here. NaN passes and is returned,
     * because NaN <= 0.0f is false.
     */
    public static float floatPositive(final float argument) {
        if (argument <= 0.0f)
            throw new IllegalArgumentException(String.format("Argument must be positive! Argument is %f.", argument));
        return argument;
    }

    /**
     * The name fills both %s slots, and String.format prints a null name as "null". The value
     * prints with %f to six decimals, so -1e-7f fails and is reported as -0.000000.
     */
    public static float floatPositive(final float argument, final String name) {
        if (argument <= 0.0f)
            throw new IllegalArgumentException(String.format("%s must be positive! %s is %f.", name, name, argument));
        return argument;
    }

    /**
     * Only strictly negative values throw, so 0.0f, -0.0f and NaN all pass.
     */
    public static float floatPositiveOrZero(final float argument) {
        if (argument < 0.0f)
            throw new IllegalArgumentException(String.format("Argument must be positive or zero! Argument is %f.", argument));
        return argument;
    }

    public static float floatPositiveOrZero(final float argument, final String name) {
        if (argument < 0.0f)
            throw new IllegalArgumentException(String.format("%s must be positive or zero! %s is %f.", name, name, argument));
        return argument;
    }

    /**
     * Because -0.0f >= 0.0f holds, negative zero is rejected along with positive values. NaN still
     * passes.
     */
    public static float floatNegative(final float argument) {
        if (argument >= 0.0f)
            throw new IllegalArgumentException(String.format("Argument must be negative! Argument is %f.", argument));
        return argument;
    }

    public static float floatNegative(final float argument, final String name) {
        if (argument >= 0.0f)
            throw new IllegalArgumentException(String.format("%s must be negative! %s is %f.", name, name, argument));
        return argument;
    }

    /**
     * Only strictly positive values throw, so both zeros and NaN pass.
     */
    public static float floatNegativeOrZero(final float argument) {
        if (argument > 0.0f)
            throw new IllegalArgumentException(String.format("Argument must be negative or zero! Argument is %f.", argument));
        return argument;
    }

    public static float floatNegativeOrZero(final float argument, final String name) {
        if (argument > 0.0f)
            throw new IllegalArgumentException(String.format("%s must be negative or zero! %s is %f.", name, name, argument));
        return argument;
    }

    /**
     * The == test matches both 0.0f and -0.0f, so either zero throws. NaN passes because NaN ==
     * 0.0f is false.
     */
    public static float floatNotZero(final float argument) {
        if (argument == 0.0f)
            throw new IllegalArgumentException(String.format("Argument must not be zero! Argument is %f.", argument));
        return argument;
    }

    public static float floatNotZero(final float argument, final String name) {
        if (argument == 0.0f)
            throw new IllegalArgumentException(String.format("%s must not be zero! %s is %f.", name, name, argument));
        return argument;
    }

    /**
     * This is the mirror of floatNotZero: -0.0f passes, while NaN throws because NaN != 0.0f is
     * true.
     */
    public static float floatZero(final float argument) {
        if (argument != 0.0f)
            throw new IllegalArgumentException(String.format("Argument must be zero! Argument is %f.", argument));
        return argument;
    }

    public static float floatZero(final float argument, final String name) {
        if (argument != 0.0f)
            throw new IllegalArgumentException(String.format("%s must be zero! %s is %f.", name, name, argument));
        return argument;
    }

    /**
     * Equality is exact, with no tolerance, so a value that differs only by rounding counts as
     * different and passes. If value is NaN, nothing ever matches and the check never throws.
     */
    public static float floatNotValue(final float argument, final float value) {
        if (argument == value)
            throw new IllegalArgumentException(String.format("Argument must not be %f! Argument is %f.", value, argument));
        return argument;
    }

    public static float floatNotValue(final float argument, final String name, final float value) {
        if (argument == value)
            throw new IllegalArgumentException(String.format("%s must not be %f! %s is %f.", name, value, name, argument));
        return argument;
    }

    /**
     * If value is NaN, every call throws, NaN included, since NaN != NaN is true.
     */
    public static float floatValue(final float argument, final float value) {
        if (argument != value)
            throw new IllegalArgumentException(String.format("Argument must be %f! Argument is %f.", value, argument));
        return argument;
    }

    public static float floatValue(final float argument, final String name, final float value) {
        if (argument != value)
            throw new IllegalArgumentException(String.format("%s must be %f! %s is %f.", name, value, name, argument));
        return argument;
    }

    /**
     * The bound is exclusive. With bound 1.0f, 0.99f passes and 1.0f itself throws.
     */
    public static float floatBelowUpperBound(final float argument, final float bound) {
        if (argument >= bound)
            throw new IllegalArgumentException(String.format("Argument must be smaller than %f! Argument is %f.", bound, argument));
        return argument;
    }

    public static float floatBelowUpperBound(final float argument, final String name, final float bound) {
        if (argument >= bound)
            throw new IllegalArgumentException(String.format("%s must be smaller than %f! %s is %f.", name, bound, name, argument));
        return argument;
    }

    /**
     * The bound is exclusive as well. With bound 0.0f this accepts the same values as
     * floatPositive, NaN included.
     */
    public static float floatAboveLowerBound(final float argument, final float bound) {
        if (argument <= bound)
            throw new IllegalArgumentException(String.format("Argument must be greater than %f! Argument is %f.", bound, argument));
        return argument;
    }

    public static float floatAboveLowerBound(final float argument, final String name, final float bound) {
        if (argument <= bound)
            throw new IllegalArgumentException(String.format("%s must be greater than %f! %s is %f.", name, bound, name, argument));
        return argument;
    }

    /**
     * Both bounds are inclusive. The range itself is checked first, so (5, 10, 1) reports an
     * invalid range whatever the argument. With range 1 to 10: 1.0f and 10.0f pass, 0.5f fails the
     * lower test and 10.5f fails the upper one. A NaN bound or argument slips through all three
     * tests.
     */
    public static float floatInsideRange(final float argument, final float leftBound, final float rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %f to %f! Argument is %f.", leftBound, rightBound, argument));
        if (argument < leftBound)
            throw new IllegalArgumentException(String.format("Argument must not be smaller than %f! Argument is %f.", leftBound, argument));
        if (argument > rightBound)
            throw new IllegalArgumentException(String.format("Argument must not be greater than %f! Argument is %f.", rightBound, argument));
        return argument;
    }

    /**
     * The checks run in the same order as the unnamed version, so a reversed range is reported
     * before the argument is looked at.
     */
    public static float floatInsideRange(final float argument, final String name, final float leftBound, final float rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %f to %f! %s is %f.", leftBound, rightBound, name, argument));
        if (argument < leftBound)
            throw new IllegalArgumentException(String.format("%s must not be smaller than %f! %s is %f.", name, leftBound, name, argument));
        if (argument > rightBound)
            throw new IllegalArgumentException(String.format("%s must not be greater than %f! %s is %f", name, rightBound, name, argument));
        return argument;
    }

    /**
     * The closed interval is rejected, so an argument equal to either bound throws. With left
     * equal to right, only that one value is refused: (2, 2, 2) throws and (2.5, 2, 2) passes. A
     * NaN argument passes, because both comparisons are false.
     */
    public static float floatOutsideRange(final float argument, final float leftBound, final float rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %f to %f! Argument is %f.", leftBound, rightBound, argument));
        if (argument >= leftBound && argument <= rightBound)
            throw new IllegalArgumentException(String.format("Argument must be smaller than %f and greater than %f! Argument is %f.", leftBound, rightBound, argument));
        return argument;
    }

    /**
     * The bound order is validated first, exactly as in the unnamed overload.
     */
    public static float floatOutsideRange(final float argument, final String name, final float leftBound, final float rightBound) {
        if (leftBound > rightBound)
            throw new IllegalArgumentException(String.format("Invalid range! Can't build a range from %f to %f! %s is %f.", leftBound, rightBound, name, argument));
        if (argument >= leftBound && argument <= rightBound)
            throw new IllegalArgumentException(String.format("%s must not smaller than %f and greater than %f! %s is %f.", name, leftBound, rightBound, name, argument));
        return argument;
    }
}
