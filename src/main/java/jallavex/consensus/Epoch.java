package jallavex.consensus;

import jallavex.consensus.messages.ConsensusMessage;
import jallavex.tom.core.messages.TOMMessage;

import java.io.Serializable;
import java.util.Set;

/**
 * One epoch of a consensus instance: the proposed value, the WRITE and ACCEPT values received
 * from each acceptor, and the ACCEPT messages proving the decision.
 */
public interface Epoch extends Serializable {

	int getTimestamp();

	Consensus getConsensus();

	Decision getDecision();

	byte[] getProposedValue();

	void setProposedValue(byte[] value);

	byte[] getProposedValueHash();

	void setProposedValueHash(byte[] valueHash);

	TOMMessage[] getDeserializedValue();

	void setDeserializedValue(TOMMessage[] value);

	/**
	 * Marks this epoch as removed, e.g. when a newer one replaces it.
	 */
	void setRemoved();

	boolean isRemoved();

	void addToProof(ConsensusMessage accept);

	Set<ConsensusMessage> getProof();

	boolean isWriteSetted(int acceptor);

	boolean isAcceptSetted(int acceptor);

	byte[] getWrite(int acceptor);

	byte[][] getWrite();

	void setWrite(int acceptor, byte[] valueDigest);

	byte[] getAccept(int acceptor);

	byte[][] getAccept();

	void setAccept(int acceptor, byte[] value);

	/**
	 * Number of acceptors that sent a WRITE with the given value digest.
	 */
	int countWrite(byte[] valueDigest);

	/**
	 * Number of acceptors that sent an ACCEPT with the given value digest.
	 */
	int countAccept(byte[] valueDigest);

	void writeSent();

	void acceptSent();

	void acceptCreated();

	boolean isWriteSent();

	boolean isAcceptSent();

	boolean isAcceptCreated();

	boolean isDecided();

	void decided();

	void setAcceptMsg(ConsensusMessage acceptMsg);

	/**
	 * Waits until the ACCEPT message of this epoch is set and returns it.
	 */
	ConsensusMessage fetchAccept();

	/**
	 * Resets the epoch to its initial state.
	 */
	void clear();

}
