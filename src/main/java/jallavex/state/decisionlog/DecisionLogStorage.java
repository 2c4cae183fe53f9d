/*
 * Keeps the decisions of the current checkpoint period in a fixed-size array and, every
 * checkpointPeriod instances, replaces them with a checkpoint built from an application snapshot.
 * addDecision appends decisions in order. When a nonzero multiple of the period arrives,
 * createCheckpoint snapshots through the snapshotter, records the decided requests and the last
 * decision, and empties the array, after which the base instance moves forward. getState and
 * getStateData export the checkpoint plus the logged decisions, and setState installs such a
 * state, rebuilding the array, base and last stored instance from it.
 */
package jallavex.state.decisionlog;

import jallavex.UncheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.consensus.FlexibleDecision;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.state.OptimizationStateProvider;
import jallavex.state.checkpoint.Checkpoint;
import jallavex.state.checkpoint.CheckpointData;
import jallavex.state.checkpoint.CheckpointInfo;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.checkpoint.DecidedRequestSet;
import jallavex.state.checkpoint.DecidedRequests;
import jallavex.state.storage.AbstractOptimizedStateStorage;

import java.security.NoSuchAlgorithmException;

public class DecisionLogStorage extends AbstractOptimizedStateStorage<DecisionLogState> {

    /**
     * Length of the decision array and the distance in consensus instances between consecutive
     * checkpoints.
     */
    protected final int checkpointPeriod;

    protected final DecisionLogSnapshotter snapshotter;
    protected final Digester digester;
    /**
     * Slot i holds the decision of instance baseIndexInstance + i; only slots below nextIndex are
     * in use.
     */
    protected final FlexibleDecision[] decisionLog;

    /**
     * Number of occupied slots, which is also the slot the next decision is written to.
     */
    protected int nextIndex;
    /**
     * Consensus instance whose decision sits in slot 0.
     */
    protected int baseIndexInstance;
    protected Checkpoint checkpoint;
    /**
     * Decision of the last instance covered by the current checkpoint; it serves as the state
     * proof once that instance has left the array.
     */
    protected FlexibleDecision checkpointDecision;

    public DecisionLogStorage(ReplicaGroupManager groupManager, CheckpointReceiver checkpointReceiver,
                              OptimizationStateProvider optimizationStateProvider,
                              DecisionLogSnapshotter snapshotter) {
        super(groupManager, checkpointReceiver, optimizationStateProvider);

        this.checkpointPeriod = groupManager.getConfiguration().getStateConfiguration().getCheckpointPeriod();
        if (this.checkpointPeriod <= 0) {
            throw new IllegalArgumentException("Checkpoint period must be positive!");
        }
        this.snapshotter = snapshotter;

        try {
            this.digester = new Digester(groupManager.getConfiguration().getSecurityConfiguration().getHashAlgorithm(),
                    groupManager.getConfiguration().getSecurityConfiguration().getHashAlgorithmProvider());
        } catch (NoSuchAlgorithmException cause) {
            throw new UncheckedJallaVexException("Could not initialize decision log storage!", cause);
        }

        //create a clean decisionLog
        this.decisionLog = new FlexibleDecision[this.checkpointPeriod];
        this.nextIndex = 0;
        this.baseIndexInstance = 0;

        //create checkpoint of the initial state
        byte[] snapshot = snapshotter.createSnapshot();
        // The log is still empty here, so the initial checkpoint carries no decided requests.
        this.checkpoint = new Checkpoint(new CheckpointInfo(lastStoredConsensusInstance, gatherDecidedRequests()),
                new CheckpointData(snapshot, digester.computeDigest(snapshot)));
    }

    /**
     * Collects the non-null decisions in the used slots into a fresh set, giving the requests a
     * checkpoint covers.
     */
    protected DecidedRequests gatherDecidedRequests() {
        DecidedRequests result = new DecidedRequestSet();
        for (int i=0; i<nextIndex; i++) {
            if (decisionLog[i] != null) {
                result.addDecision(decisionLog[i]);
            }
        }
        return result;
    }

    /**
     * Nulls only the used slots, releasing their decisions, and moves the write position back to
     * slot 0.
     */
    protected void clearDecisionLog() {
        for (int i=0; i<nextIndex; i++) {
            this.decisionLog[i] = null;
        }

        this.nextIndex = 0;
    }

    /**
     * Nulls slots from nextIndex up to oldIndex, left over from a longer log that setState
     * replaced with a shorter one.
     */
    protected void clearUpperLog(int oldIndex) {
        for (int i=nextIndex; i<oldIndex; i++){
            this.decisionLog[i] = null;
        }
    }

    @Override
    public int getBaseConsensusInstance() {
        return this.baseIndexInstance;
    }

    /**
     * A negative instance yields null without taking a snapshot.
     */
    protected Checkpoint createCheckpoint(int consensusInstance) {
        if (consensusInstance < 0) {
            return null;
        }

        logger.info("{} creates checkpoint at consensus instance {} for {} decisions.", self, consensusInstance, nextIndex);

        // Checkpoints must lie exactly one period apart: with period 100 and the current
        // checkpoint at 99, only 199 is accepted.
        if (this.checkpoint.getConsensusInstance() + this.checkpointPeriod != consensusInstance) {
            throw new IllegalStateException(String.format(
                    "Rejected checkpoint for consensus %d. Expected new checkpoint at %d!", consensusInstance,
                    this.checkpoint.getConsensusInstance() + this.checkpointPeriod));
        }

        byte[] snapshot = snapshotter.createSnapshot();
        // The info records lastStoredConsensusInstance rather than the argument; addDecision
        // passes that same value.
        this.checkpoint = new Checkpoint(new CheckpointInfo(lastStoredConsensusInstance, gatherDecidedRequests()),
                new CheckpointData(snapshot, digester.computeDigest(snapshot)));
        // Must run before clearDecisionLog nulls the slot, and before addDecision advances the
        // base, since getDecision indexes relative to the base.
        this.checkpointDecision = this.getDecision(lastStoredConsensusInstance);

        // clear decision
        this.clearDecisionLog();

        return this.checkpoint;
    }

    /**
     * With period 100, instances 0 to 99 fill slots 0 to 99; instance 100 first triggers
     * createCheckpoint at 99, which empties the array, then moves the base to 100 and is stored in
     * slot 0.
     */
    public void addDecision(FlexibleDecision decision) {
        Checkpoint checkpoint = null;
        if (decision.getConsensusInstance() % this.checkpointPeriod == 0 && decision.getConsensusInstance() != 0) {
            checkpoint = this.createCheckpoint(this.lastStoredConsensusInstance);

            if (decision.getConsensusInstance() > 0){
                this.baseIndexInstance = this.baseIndexInstance + this.checkpointPeriod;
            }
        }

        // A full array means no checkpoint emptied it within the last checkpointPeriod decisions,
        // so the decision is rejected instead of overwriting a slot.
        if(this.nextIndex < this.decisionLog.length) {

            if(logger.isDebugEnabled())
            logger.debug("Storing decision {} with {} requests in the storage.", decision.getConsensusInstance(), decision.getProposal().getBatchSize());

            this.decisionLog[this.nextIndex] = decision;
            this.nextIndex++;
            this.lastStoredConsensusInstance = decision.getConsensusInstance();

            // The receiver learns of the checkpoint only after the triggering decision is stored,
            // so lastStoredConsensusInstance already includes it.
            if (checkpoint != null) {
                this.checkpointReceiver.onCheckpointCreated(checkpoint);
            }
        } else {
            throw new IllegalStateException(String.format("Can't add decision for consensus instance %d on position %d! There should have been a checkpoint!", decision.getConsensusInstance(), nextIndex));
        }
    }

    @Override
    public boolean isContained(int consensusInstance) {
        // Right after a checkpoint the range is empty, because lastStoredConsensusInstance is then
        // below the new base.
        return consensusInstance >= this.baseIndexInstance && consensusInstance <= this.lastStoredConsensusInstance;
    }

    @Override
    protected void checkIfContainedOrThrow(int consensusInstance) {
        if (consensusInstance < this.baseIndexInstance || consensusInstance > this.lastStoredConsensusInstance) {
            throw new IllegalArgumentException(String.format("Consensus instance %d is not contained in this log [%d, %d]",
                    consensusInstance, this.baseIndexInstance, this.lastStoredConsensusInstance));
        }
    }

    public FlexibleDecision getDecision(int consensusInstance) {

        if (consensusInstance < this.baseIndexInstance || consensusInstance > this.lastStoredConsensusInstance) {
            throw new IllegalArgumentException(String.format(
                    "Can't get decisison for %d from the log. Only values from %d up to %d are contained.",
                    consensusInstance, this.baseIndexInstance, this.lastStoredConsensusInstance));
        }

        // The range check alone does not bound the array index when base and last stored instance
        // lie more than one period apart.
        if (consensusInstance - this.baseIndexInstance >= this.checkpointPeriod) {
            throw new IllegalArgumentException(String.format("Can't get index %d for decision %d from the log. " +
                                    "Only indices below %d are allowed. First instance stored is %d, last stored instance is %d.",
                            consensusInstance - this.baseIndexInstance, consensusInstance, this.checkpointPeriod,
                            this.baseIndexInstance, this.lastStoredConsensusInstance));
        }
        // With base 100, instance 104 reads slot 4.
        return this.decisionLog[consensusInstance - this.baseIndexInstance];
    }

    protected FlexibleDecision[] getDecisions(int consensusInstance) {

        if(consensusInstance < baseIndexInstance || consensusInstance > lastStoredConsensusInstance) {
            throw new IllegalArgumentException(String.format(
                    "Can't get decisison up to %d from the log. Only values from %d up to %d are contained.",
                    consensusInstance, baseIndexInstance, lastStoredConsensusInstance));
        }

        // Counts the instances after the checkpoint up to consensusInstance: a checkpoint at 99
        // and instance 104 give 5 decisions, copied from slots 0 to 4.
        int size = consensusInstance - this.checkpoint.getConsensusInstance();
        FlexibleDecision[] result = new FlexibleDecision[size];
        for (int i=0; i<size; i++) {
            result[i] = decisionLog[i];
        }
        return result;
    }

    @Override
    public DecisionLogState getState(int consensusInstance) {
        // Defaults to including the full checkpoint snapshot.
        return this.getState(consensusInstance, false);
    }

    @Override
    public DecisionLogState getState() {
        return this.getState(this.lastStoredConsensusInstance, false);
    }

    @Override
    public DecisionLogState getState(int consensusInstance, boolean withoutData) {

        // Replica state, proof and data are all taken for the same instance.
        DecisionLogState state = new DecisionLogState(consensusInstance, self,
                this.getReplicaState(consensusInstance), this.getStateProof(consensusInstance),
                this.getStateData(consensusInstance, withoutData));

        return state;
    }

    @Override
    public DecisionLogState getState(boolean withoutData) {
        return this.getState(this.lastStoredConsensusInstance, withoutData);
    }

    @Override
    public DecisionProof getStateProof(int consensusInstance) {
        // Below the base, the proof comes from the decision saved when the last checkpoint was
        // taken.
        if (consensusInstance < this.baseIndexInstance) {
            return new DecisionProof(this.checkpointDecision);
        } else {
            return new DecisionProof(this.getDecision(consensusInstance));
        }
    }

    @Override
    public DecisionLogData getStateData(int consensusInstance) {
        return this.getStateData(consensusInstance, false);
    }

    @Override
    public DecisionLogData getStateData(int consensusInstance, boolean withoutData) {

        // Pairs the decisions up to the instance with the current checkpoint, whose snapshot is
        // left out when withoutData is set.
        DecisionLogData data = new DecisionLogData(self, this.getDecisions(consensusInstance), this.getCheckpoint(withoutData));

        return data;
    }

    protected Checkpoint getCheckpoint(boolean withoutData){

        if(withoutData) {
            // The reduced checkpoint keeps the instance, decided requests and hash, with its data
            // built from the hash alone; otherwise the stored checkpoint object itself is
            // returned.
            return new Checkpoint(new CheckpointInfo(this.checkpoint.getConsensusInstance(), this.checkpoint.getInfo().getDecidedRequests()), new CheckpointData(this.checkpoint.getHash()));
        }
        return this.checkpoint;
    }

    @Override
    public int setState(DecisionLogState state) {
        logger.info("Setting state for consensus {}. Checkpoint at {} and {} decisions.",
                state.getConsensusInstance(), state.getData().getCheckpoint().getConsensusInstance(),
                state.getData().getDecisionTransport().length);
        // Remembered so that slots beyond the new log length can be cleared afterwards.
        int oldIndex = this.nextIndex;

        // A state arriving without its decision log is rebuilt with the group manager before the
        // log is read below.
        if (!state.getData().hasDecisionLog()) {
            state.getData().reconstruct(groupManager);
        }

        // Set state checkpoint and decisions
        this.checkpoint = state.getData().getCheckpoint();
        // System.arraycopy throws IndexOutOfBoundsException if the incoming log is longer than
        // checkpointPeriod.
        System.arraycopy(state.getData().getDecisionLog(), 0, this.decisionLog, 0,
                state.getData().getDecisionLog().length);

        // Update base index, next index and last stored instance
        this.baseIndexInstance = state.getData().getCheckpoint().getConsensusInstance() + 1;
        // The copied decisions start at the instance right after the checkpoint, matching the base
        // set above.
        this.nextIndex = state.getData().getDecisionLog().length;
        this.lastStoredConsensusInstance = state.getConsensusInstance();

        // If the log is empty, the state proof is the checkpoint decision
        if (this.baseIndexInstance == this.lastStoredConsensusInstance + 1) {
            // With a checkpoint at 99 and state instance 99 the base becomes 100, so
            // getStateProof(99) falls below the base and returns this decision.
            this.checkpointDecision = state.getProof().getDecision();
        }

        // Only a shrinking log leaves stale decisions in higher slots.
        if (oldIndex > this.nextIndex) {
            this.clearUpperLog(oldIndex);
        }
        return this.lastStoredConsensusInstance;
    }
}
