package jallavex.consensus;

import jallavex.tom.core.messages.TOMMessage;

import java.io.Serializable;

/**
 * Outcome of a consensus instance: the decided value, its requests and the epoch that decided it.
 */
public interface Decision extends Serializable {

	void setProposal(byte[] value, byte[] valueHash, TOMMessage[] deserializedValue);

	void setRegency(int regency);

	void setLeader(int leader);

	int getRegency();

	int getLeader();

	/**
	 * Sets the epoch in which the decision was reached.
	 */
	void setDecisionEpoch(Epoch epoch);

	Epoch getDecisionEpoch();

	int getConsensusId();

	byte[] getValue();

	byte[] getValueHash();

	/**
	 * The requests contained in the decided value.
	 */
	TOMMessage[] getDeserializedValue();

	boolean isProposed();

	boolean isDecided();

	TOMMessage getFirstMessageProposed();

	void setFirstMessageProposed(TOMMessage message);

	int getBatchSize();

	void setBatchSize(int batchSize);

}
