/*
 * Pairs a location identifier with an endpoint connector. A location's identity rests on the
 * identifier alone, so hashing and equality ignore the connector. Neither field is checked for
 * null, so toString, hashCode and equals throw when the identifier is null.
 */
package jallavex.location;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLocation implements Location {

	private static final long serialVersionUID = -3108773283389292068L;

	/**
	 * Named after the runtime class, so subclasses log under their own name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected final LocationIdentifier identifier;
	protected final EndpointConnector connector;

	public DefaultLocation(LocationIdentifier identifier, EndpointConnector connector) {
		this.identifier = identifier;
		this.connector = connector;
	}

	@Override
	public LocationIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public EndpointConnector getConnector() {
		return connector;
	}

	@Override
	public String toString() {
		// Prints the identifier followed by the connector in parentheses; a null connector throws
		// because toString is called on it.
		return String.format("%s (%s)", identifier.toString(), connector.toString());
	}

	@Override
	public LocatedNodeIdentifier deploy(NodeIdentifier identifier) {
		logger.warn("Not implemented!");
		return null;
	}

	@Override
	public void undeploy(NodeIdentifier identifier) {
		logger.warn("Not implemented!");
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof DefaultLocation)) return false;
		DefaultLocation other = (DefaultLocation) object;
		// Two locations with equal identifiers but different connectors are equal, which matches
		// hashCode.
		return this.identifier.equals(other.identifier);
	}

}
