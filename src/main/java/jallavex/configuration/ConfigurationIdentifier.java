/*
 * Wraps one int as an immutable, serializable identifier. Equality, hash, ordering and text all
 * derive from that int alone. The no-argument constructor gives identifier 0.
 */
package jallavex.configuration;

import java.io.Serializable;

public class ConfigurationIdentifier implements Serializable, Comparable<ConfigurationIdentifier> {
	private static final long serialVersionUID = 5190113986274188036L;
	
	protected final int identifier;
	
	public ConfigurationIdentifier() {
		this.identifier = 0;
	}
	
	public ConfigurationIdentifier(int identifier) {
		this.identifier = identifier;
	}
	
	public int getIdentifier() {
		return identifier;
	}
	
	public int identify() {
		return identifier;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		// With the seed 17, identifier 5 hashes to 17*37+5 = 634.
		result = 37 * result + identifier;
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this) { 
			return true;
		} if(!(o instanceof ConfigurationIdentifier)) {
			return false;
		}
		
		ConfigurationIdentifier other = (ConfigurationIdentifier) o;
		return other.identifier == this.identifier;
	}
	
	@Override
	public String toString() {
		return String.format("%d", identify());
	}
	
	@Override
	public int compareTo(ConfigurationIdentifier other) {
		// Compares explicitly instead of subtracting, so Integer.MIN_VALUE against 1 gives -1
		// rather than an overflowed positive result.
		return this.identifier < other.identifier ? -1 : (this.identifier == other.identifier ? 0 : 1);
	}
}
