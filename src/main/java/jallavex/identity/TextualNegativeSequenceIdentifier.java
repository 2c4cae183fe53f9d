/*
 * Names objects with negative numbers, either given explicitly or drawn from one process-wide
 * counter that counts down from -1. The text form is the name followed by the number. Equality,
 * hashing and ordering use the number alone, so two instances with different names but the same
 * number are equal.
 */
package jallavex.identity;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class TextualNegativeSequenceIdentifier implements Serializable, Comparable<TextualNegativeSequenceIdentifier>,
		Identifier {

	/**
	 * Shared by every instance built without an explicit number; getAndDecrement gives concurrent
	 * constructors distinct values.
	 */
	protected static final AtomicInteger SEQUENCE = new AtomicInteger(-1);

	private static final long serialVersionUID = 611077370534501161L;

	protected final int identifier;
	protected final String name;

	/**
	 * Moves where the counter continues. For example, after setSequence(-100) the next generated
	 * numbers are -100, then -101. Zero and positive starts are rejected.
	 */
	protected static void setSequence(int sequenceStart) {
		if (sequenceStart >= 0) throw new IllegalArgumentException("Sequence start must be negative!");
		SEQUENCE.set(sequenceStart);
	}

	public TextualNegativeSequenceIdentifier(int identifier, String name) {
		// An explicit number does not move the shared counter.
		if (identifier >= 0) throw new IllegalArgumentException("Identifier must be negative!");
		this.identifier = identifier;
		this.name = Objects.requireNonNull(name, "Name must not be null!");
	}

	public TextualNegativeSequenceIdentifier(String name) {
		// Decrementing past Integer.MIN_VALUE wraps the counter to Integer.MAX_VALUE, and
		// generated numbers after that are positive.
		this.identifier = SEQUENCE.getAndDecrement();
		this.name = Objects.requireNonNull(name, "Name must not be null!");
	}

	public int getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	@Override
	public String identify() {
		// For example, name "task" with number -2 gives "task-2".
		return String.format("%s%d", name, identifier);
	}

	@Override
	public int hashCode() {
		int result = 17;
		// For number -1 the hash is 37 * 17 - 1 = 628.
		result = 37 * result + identifier;
		return result;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof TextualNegativeSequenceIdentifier)) return false;
		TextualNegativeSequenceIdentifier other = (TextualNegativeSequenceIdentifier) object;
		return other.identifier == identifier;
	}

	@Override
	public String toString() {
		return identify();
	}

	@Override
	public int compareTo(TextualNegativeSequenceIdentifier other) {
		// Compares directly instead of subtracting, so -3 sorts before -1 with no overflow.
		return identifier < other.identifier ? -1 : (identifier == other.identifier ? 0 : 1);
	}

}
