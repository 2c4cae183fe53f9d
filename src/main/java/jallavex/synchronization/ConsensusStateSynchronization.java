/*
 * Carries what a replica needs to catch up on consensus: the last decided consensus, a list of
 * signed consensus states and the next proposal. The next instance number is derived from the
 * decision. getBytes writes the three objects in a fixed order, and fromSynchronizationMessage
 * reads them back in that same order from an LCMessage payload. It then rebuilds the object
 * through the constructor, so the next instance is recomputed on arrival rather than sent.
 */
package jallavex.synchronization;

import jallavex.communication.SystemMessage;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.tom.leaderchange.LCMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SignedObject;
import java.util.List;

public class ConsensusStateSynchronization implements Serializable {

	private static final long serialVersionUID = -6970113643756318056L;
	protected final int nextConsensusInstance;
	protected final FlexibleDecision lastDecidedConsensus;
	protected final List<SignedObject> signedConsensusStates;
	protected final Proposal nextProposal;

	public ConsensusStateSynchronization(FlexibleDecision lastDecidedConsensus,
										 List<SignedObject> signedConsensusStates,
										 Proposal nextProposal) {
		// The next instance is derived, not passed in: a decision for instance 7 gives 8. A null
		// decision throws NullPointerException here.
		this.nextConsensusInstance = lastDecidedConsensus.getConsensusInstance() + 1;
		this.lastDecidedConsensus = lastDecidedConsensus;
		this.signedConsensusStates = signedConsensusStates;
		this.nextProposal = nextProposal;
	}

	public int getNextConsensusInstance() {
		return nextConsensusInstance;
	}

	public FlexibleDecision getLastDecidedConsensus() {
		return lastDecidedConsensus;
	}

	public List<SignedObject> getSignedConsensusStates() {
		return signedConsensusStates;
	}

	public Proposal getNextProposal() {
		return nextProposal;
	}

	public byte[] getBytes() throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
			// The write order must match the read order in fromSynchronizationMessage.
			// nextConsensusInstance is not written because the constructor rebuilds it.
			out.writeObject(this.lastDecidedConsensus);
			out.writeObject(this.signedConsensusStates);
			out.writeObject(this.nextProposal);
			out.flush();
			bos.flush();
			return bos.toByteArray();
		}
	}

	public static ConsensusStateSynchronization fromSynchronizationMessage(LCMessage message) throws IOException,
																									  ClassNotFoundException {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(message.getPayload());
			 ObjectInputStream ois = new ObjectInputStream(bis)) {
			// The filter is installed before the first readObject, so every object read from the
			// payload is checked against SystemMessage.MESSAGE_CLASS_FILTER.
			ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
			FlexibleDecision lastDecidedConsensus = (FlexibleDecision) ois.readObject();
			// Type erasure means only the List itself is checked by this cast, not the element
			// types.
			List<SignedObject> signedConsensusStates = (List<SignedObject>) ois.readObject();
			Proposal nextProposal = (Proposal) ois.readObject();
			return new ConsensusStateSynchronization(lastDecidedConsensus, signedConsensusStates, nextProposal);
		}
	}

}
