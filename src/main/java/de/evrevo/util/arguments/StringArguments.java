/*
 * Static argument checks that return the argument unchanged, so a call can guard a value inline.
 * Each check throws IllegalArgumentException, and the named forms put the caller's name into the
 * message.
 */
package de.evrevo.util.arguments;

public class StringArguments {
	public static String stringNotNull(String argument) {
		if (argument == null) {
			throw new IllegalArgumentException("Argument must not be null!");
		}
		return argument;
	}

	public static String stringNotNull(String argument, String name) {
		if (argument == null) {
			throw new IllegalArgumentException(String.format("%s must not be null!", name));
		}
		return argument;
	}

	public static String stringNotEmpty(String argument) {
		// A null argument fails here with the generic null message.
		if (stringNotNull(argument).length() <= 0) {
			throw new IllegalArgumentException("Argument must not be empty!");
		}
		return argument;
	}

	public static String stringNotEmpty(String argument, String name) {
		// A null argument fails in stringNotNull with this name. Only length 0 trips the empty
		// check, so for name "port" the messages are "port must not be null!" and "port must not
		// be empty!".
		if (stringNotNull(argument, name).length() <= 0) {
			throw new IllegalArgumentException(String.format("%s must not be empty!", name));
		}
		return argument;
	}
}
