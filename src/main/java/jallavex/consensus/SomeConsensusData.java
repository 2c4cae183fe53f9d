/*
 * Bundles a proposal, the last consensus epoch and a signed consensus state, and converts the
 * bundle to and from bytes with Java object serialization. getBytes writes the three objects in a
 * fixed order and fromBytes reads them back in that same order, so the two must change together.
 */
package jallavex.consensus;

import jallavex.communication.SystemMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SignedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SomeConsensusData {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected final Proposal proposal;

	protected final ConsensusEpoch lastEpoch;

	protected final SignedObject signedConsensusState;

	public SomeConsensusData(Proposal proposal, ConsensusEpoch lastEpoch, SignedObject signedConsensusState) {
		this.proposal = proposal;
		this.lastEpoch = lastEpoch;
		this.signedConsensusState = signedConsensusState;
	}

	/**
	 * @return the proposal
	 */
	public Proposal getProposal() {
		return proposal;
	}

	/**
	 * @return the lastEpoch
	 */
	public ConsensusEpoch getLastEpoch() {
		return lastEpoch;
	}

	/**
	 * @return the signedConsensusState
	 */
	public SignedObject getSignedConsensusState() {
		return signedConsensusState;
	}

	/**
	 * Reads under the shared message class filter; an I/O or missing-class failure is logged and
	 * yields null, so callers must check for it.
	 */
	public static SomeConsensusData fromBytes(byte[] bytes) {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				ObjectInputStream ois = new ObjectInputStream(bis)) {
			ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
			return new SomeConsensusData((Proposal) ois.readObject(), (ConsensusEpoch) ois.readObject(),
					(SignedObject) ois.readObject());
		} catch (IOException | ClassNotFoundException cause) {
			LoggerFactory.getLogger(SomeConsensusData.class).error("Could not deserialize consensus state!", cause);
			return null;
		}
	}

	public byte[] getBytes() {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(proposal);
			out.writeObject(lastEpoch);
			out.writeObject(signedConsensusState);
			// Flushing the object stream pushes its buffered data into the byte stream before the
			// bytes are copied out.
			out.flush();
			bos.flush();
			return bos.toByteArray();
		} catch (IOException cause) {
			logger.error("Could not serialize STOPDATA message!", cause);
			// On failure this returns an empty array rather than null.
			return new byte[0];
		}
	}

}
