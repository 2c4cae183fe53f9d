/*
 * Wraps a single string as an identifier; its text form, hash, equality and ordering all come
 * directly from that string.
 */
package jallavex.identity;

import java.io.Serializable;

public class TextualIdentifier implements Serializable, Comparable<TextualIdentifier>, Identifier {

	private static final long serialVersionUID = 611077370534501161L;

	protected final String identifier;

	/**
	 * Null is not rejected here, but hashCode and compareTo then throw NullPointerException.
	 */
	public TextualIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String identify() {
		return identifier;
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof TextualIdentifier)) return false;
		TextualIdentifier other = (TextualIdentifier) object;
		return other.identifier.equals(identifier);
	}

	@Override
	public String toString() {
		return identify();
	}

	@Override
	public int compareTo(TextualIdentifier other) {
		// Uses lexicographic String order, so "node10" sorts before "node9".
		return identifier.compareTo(other.identifier);
	}

}
