/*
 * Generic null guards that throw IllegalArgumentException on null and otherwise return the same
 * reference, keeping its static type T.
 */
package de.evrevo.util.arguments;

public class ObjectArguments
{
    public static <T> T objectNotNull(final T obj) {
        if (obj == null)
            throw new IllegalArgumentException("Argument must not be null!");
        return obj;
    }

    public static <T> T objectNotNull(final T obj, final String name) {
        if (obj == null)
            throw new IllegalArgumentException(String.format("%s must not be null!", name));
        return obj;
    }
}
