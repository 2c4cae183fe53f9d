/*
 * Adds a correlation identifier to the common header, and the response constructors copy it from
 * their request so the two can be matched. The identifier is written as a long directly after the
 * optimization iteration, which is where the fromStream readers expect it.
 */
package provisioning.model;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * The base implementation for correlated provisioning message(s).
 * 
 * Correlated messages can be identified with a unique 
 * correlation identifier value.
 */
public abstract class BaseCorrelatedProvisioningMessage extends BaseCoordinationMessage implements CorrelatedProvisioningMessage {
	
	private static final long serialVersionUID = 4308780563850367572L;

	protected final long correlationIdentifier;
	
	public BaseCorrelatedProvisioningMessage(MessageType type, ApiVersion version, NodeIdentifier client,
			LocationIdentifier backend, int optimizationIteration, long correlationIdentifier) {
		super(type, version, client, backend, optimizationIteration);
		
		this.correlationIdentifier = correlationIdentifier;
	}

	/* (non-Javadoc)
	 * @see provisioning.model.CorrelatedProvisioningMessage#getCorrelationIdentifier()
	 */
	@Override
	public long getCorrelationIdentifier() {
		return this.correlationIdentifier;
	}
	
	/**
	 * super.writeFields must run first so the long lands after the base header; reordering these
	 * calls would break every fromStream reader.
	 */
	@Override
	public void writeFields(ObjectOutputStream oos) throws IOException {
		super.writeFields(oos);
		oos.writeLong(this.correlationIdentifier);
	}

	@Override
	public abstract void writeAdditionalFields(ObjectOutputStream oos) throws IOException;
	
	/**
	 * Nests the base class's string under "super" instead of repeating its fields.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("super", super.toString())
				.add("correlationIdentifier", this.correlationIdentifier)
				.toString();
	}
}
