/*
 * Base for gathering state data from several replicas under a seeding strategy and a required
 * quorum size. Subclasses update receivedStates, isFinished and stateData from addStateData, and
 * getResult returns stateData, which stays null until a subclass sets it.
 */
package jallavex.state.transfer;

import jallavex.identity.NodeIdentifier;
import jallavex.state.StateData;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataTransfer implements DataTransfer {
	
	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final SeedingStrategy seeding;
	protected final int requiredQuorumSize;
	protected int receivedStates;
	protected boolean isFinished;
	protected StateData stateData;
	
	public AbstractDataTransfer(NodeIdentifier self, SeedingStrategy seeding, int requiredQuorumSize) {
		// The logger is created before self is null-checked, so a null self fails here with a
		// NullPointerException.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.seeding = Objects.requireNonNull(seeding);
		this.self = Objects.requireNonNull(self);
		// Zero is accepted; only negative sizes throw.
		if (requiredQuorumSize < 0) {
			throw new IllegalArgumentException("Quorum size must be positive!");
		}
		this.requiredQuorumSize = requiredQuorumSize;
		this.receivedStates = 0;
		this.isFinished = false;
		this.stateData = null;
	}

	@Override
	public NodeIdentifier getSelf() {
		return self;
	}

	@Override
	public int getRequiredQuorumSize() {
		return requiredQuorumSize;
	}
	
	@Override
	public SeedingStrategy getSeeding() {
		return seeding;
	}

	@Override
	public StateData getResult() {
		return stateData;
	}

}
