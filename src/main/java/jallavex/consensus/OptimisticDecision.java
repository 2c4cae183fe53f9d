/*
 * Wraps another Decision and forwards every call to it unchanged, getters and setters alike. Its
 * behaviour, including any exception a setter throws, is therefore exactly that of the wrapped
 * decision.
 */
package jallavex.consensus;

import jallavex.tom.core.messages.TOMMessage;

public class OptimisticDecision implements Decision {

	private static final long serialVersionUID = 2182926626660408895L;

	/**
	 * The wrapped decision is fixed at construction and held by reference, not copied, so changes
	 * made through the forwarding setters are visible to any other holder of the same object.
	 */
	protected final Decision decision;

	/**
	 * No null check is made here; a null decision makes every forwarding call fail.
	 */
	public OptimisticDecision(Decision decision) {
		this.decision = decision;
	}

	@Override
	public void setProposal(byte[] value, byte[] valueHash, TOMMessage[] deserializedValue) {
		decision.setProposal(value, valueHash, deserializedValue);
	}

	@Override
	public void setRegency(int regency) {
		decision.setRegency(regency);
	}

	@Override
	public void setLeader(int leader) {
		decision.setLeader(leader);
	}

	@Override
	public int getRegency() {
		return decision.getRegency();
	}

	@Override
	public int getLeader() {
		return decision.getLeader();
	}

	@Override
	public void setDecisionEpoch(Epoch epoch) {
		decision.setDecisionEpoch(epoch);
	}

	@Override
	public Epoch getDecisionEpoch() {
		return decision.getDecisionEpoch();
	}

	@Override
	public int getConsensusId() {
		return decision.getConsensusId();
	}

	@Override
	public byte[] getValue() {
		return decision.getValue();
	}

	@Override
	public byte[] getValueHash() {
		return decision.getValueHash();
	}

	@Override
	public TOMMessage[] getDeserializedValue() {
		return decision.getDeserializedValue();
	}

	@Override
	public boolean isProposed() {
		return decision.isProposed();
	}

	@Override
	public boolean isDecided() {
		return decision.isDecided();
	}

	@Override
	public TOMMessage getFirstMessageProposed() {
		return decision.getFirstMessageProposed();
	}

	@Override
	public void setFirstMessageProposed(TOMMessage message) {
		decision.setFirstMessageProposed(message);
	}

	@Override
	public int getBatchSize() {
		return decision.getBatchSize();
	}

	@Override
	public void setBatchSize(int batchSize) {
		decision.setBatchSize(batchSize);
	}

}
