/*
 * Holds the state of one epoch of one consensus instance. This is the WRITE and ACCEPT votes per
 * node, flags for the messages this node has sent or built, a removed/decided pair, a proof set,
 * and a handoff slot for the ACCEPT message. Votes go into two EqualValueSynchronization objects
 * sized by the view's majority quorum. The proposal itself is not stored here; it is read from the
 * owning FlexibleConsensus on every call. advance retires this epoch and builds the one at
 * timestamp+1, carrying votes across a view change. setAcceptMsg and fetchAccept form a blocking
 * handoff under acceptLock, while the other fields are plain unguarded state.
 */
package jallavex.consensus;

import jallavex.common.EqualValueSynchronization;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.GroupViewIndex;
import jallavex.group.view.LocatedView;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an epoch of a consensus and all its possible outcomes.
 *
 */
public class ConsensusEpoch implements Epoch {

    private static final long serialVersionUID = -2891450035863688294L;

    protected final Logger logger;

    protected final int timestamp;
    /**
     * Marked transient, so Java serialization skips it and a deserialized epoch holds null here.
     * getProposal, getDecision, decide and toString all go through this reference.
     */
    protected final transient FlexibleConsensus consensus;
    protected final NodeIdentifier self;

    protected final GroupViewIndex viewIndex;
    protected final LocatedView view;

    /**
     * Each synchronizer keeps one value per node, and its quorum size comes from the majority
     * quorum of the view given to the constructor.
     */
    protected final EqualValueSynchronization<ProposalDigest> writeSynchronization;
    protected final EqualValueSynchronization<ProposalDigest> acceptSynchronization;

    protected boolean writeMessageSent;
    protected boolean acceptMessageCreated;
    protected boolean acceptMessageSent;

    /**
     * Written by setAcceptMsg and read by fetchAccept, which blocks while it is null.
     */
    protected ConsensusMessage acceptMsg = null;

    protected boolean aborted;
    protected boolean decided;

    /**
     * getProof hands out this live set, so additions made by callers land in the epoch's proof
     * directly.
     */
    protected HashSet<ConsensusMessage> proof;

    /**
     * Only acceptMsg is accessed under this lock; the vote and flag fields are not.
     */
    protected ReentrantLock acceptLock = new ReentrantLock();
    protected Condition gotAccept = acceptLock.newCondition();

    public ConsensusEpoch(GroupViewIndex viewIndex, LocatedView view, FlexibleConsensus consensus, int timestamp) {
        this.viewIndex = viewIndex;
        this.view = view;
        this.self = view.getSelf();
        this.timestamp = timestamp;

        // The logger name joins class, own identifier, instance and timestamp; for example node 3,
        // instance 17, epoch 2 gives a name ending in "3#17.2".
        this.logger = LoggerFactory.getLogger(
                this.getClass().getCanonicalName() + self.getIdentifier() + "#" + consensus.getInstance() + "." + timestamp);

        this.consensus = consensus;
        this.proof = new HashSet<>();

        this.writeMessageSent = false;
        this.acceptMessageSent = false;
        this.acceptMessageCreated = false;

        this.aborted = false;
        this.decided = false;

        // Both quorums come from the view given to this constructor, so an epoch built by advance
        // uses the new view's majority.
        this.writeSynchronization = new EqualValueSynchronization<>(self, view.getFaultTolerance().getMajorityQuorum());
        this.acceptSynchronization = new EqualValueSynchronization<>(self, view.getFaultTolerance().getMajorityQuorum());
    }

    /**
     * Marks this epoch as removed and creates the next one, carrying over the WRITE and
     * ACCEPT values of nodes that are members of both views when the view changed.
     */
    public ConsensusEpoch advance(GroupViewIndex viewIndex, LocatedView newView) {
        // This epoch is flagged removed first, whether or not the view changed.
        setRemoved();

        // The next epoch shares this epoch's consensus but takes the new view index and view.
        ConsensusEpoch nextEpoch = new ConsensusEpoch(viewIndex, newView, getConsensus(), timestamp + 1);

        // Votes are copied only when the view index differs; with the same view the next epoch
        // starts with empty vote sets. Example: old view {1,2,3,4}, new view {2,3,4,5}: the votes
        // of 2, 3 and 4 carry over, 5 has none, and 1 is dropped.
        if (view.getIndex() != newView.getIndex()) {
            @SuppressWarnings("unused")
            Set<NodeIdentifier> newNodes = new HashSet<>(newView.getNodes());
            newNodes.removeAll(view.getNodes());

            @SuppressWarnings("unused")
            Set<NodeIdentifier> oldNodes = new HashSet<>(view.getNodes());
            oldNodes.removeAll(newView.getNodes());

            for (NodeIdentifier node : newView.getNodes()) {
                if (view.isMember(node)) {
                    if (writeSynchronization.hasValue(node)) {
                        // Only the digest bytes are passed on; addWrite wraps them in a fresh
                        // ProposalDigest inside the next epoch's synchronizer.
                        nextEpoch.addWrite(node, writeSynchronization.getValue(node).getValueDigest());
                    }
                    if (acceptSynchronization.hasValue(node)) {
                        nextEpoch.addAccept(node, acceptSynchronization.getValue(node).getValueDigest());
                    }
                }
            }
        }

        return nextEpoch;
    }

    @Override
    public String toString() {
        return String.format(
                "%s [timestamp=%s, consensus=%d, self=%s, viewIndex=%s, view=%s, writeSent=%s, acceptCreated=%s, acceptSent=%s, decided=%s]",
                getClass().getSimpleName(), timestamp, consensus.getInstance(), self, viewIndex, view, writeMessageSent,
                acceptMessageCreated, acceptMessageSent, decided);
    }

    /**
     * Every epoch of one consensus reads the same proposal from it. A warning is logged when
     * either the consensus or its proposal is missing.
     */
    public Proposal getProposal() {
        if (getConsensus() == null) {
            logger.warn("CONSENSUS IS NULL in epoch {}", this);
        }

        if (getConsensus().getProposal() == null) {
            logger.warn("PROPOSAL IS NULL in epoch {}, Consensus: {}", this, getConsensus());
        }

        return getConsensus().getProposal();
    }

    @Override
    public byte[] getProposedValue() {
        if (getProposal() == null) {
            return null;
        }
        return getProposal().getValue();
    }

    @Override
    public byte[] getProposedValueHash() {
        if (getProposal() == null) {
            return null;
        }
        return getProposal().getValueDigest();
    }

    @Override
    public TOMMessage[] getDeserializedValue() {
        if (getProposal() == null) {
            return null;
        }
        return getProposal().getDeserializedValue();
    }

    public LocatedView getView() {
        return view;
    }

    public GroupViewIndex getViewIndex() {
        return viewIndex;
    }

    /**
     * The three setters throw because the value lives in the consensus's Proposal and is not held
     * per epoch.
     */
    @Override
    @Deprecated
    public void setProposedValue(byte[] value) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    @Deprecated
    public void setProposedValueHash(byte[] valueHash) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    @Deprecated
    public void setDeserializedValue(TOMMessage[] value) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * "Removed" and "aborted" are the same flag here.
     */
    @Override
    public void setRemoved() {
        aborted = true;
    }

    @Override
    public boolean isRemoved() {
        return aborted;
    }

    @Override
    public void addToProof(ConsensusMessage accept) {
        proof.add(accept);
    }

    @Override
    public Set<ConsensusMessage> getProof() {
        return proof;
    }

    @Override
    public int getTimestamp() {
        return timestamp;
    }

    @Override
    public FlexibleConsensus getConsensus() {
        return consensus;
    }

    @Override
    public FlexibleDecision getDecision() {
        return consensus.getDecision();
    }

    @Override
    @Deprecated
    public boolean isWriteSetted(int acceptor) {
        // The int id is converted with NodeIdentifier.node before the lookup, as in the other
        // int-based accessors.
        return writeSynchronization.hasValue(NodeIdentifier.node(acceptor));
    }

    @Override
    public boolean isAcceptSetted(int acceptor) {
        return acceptSynchronization.hasValue(NodeIdentifier.node(acceptor));
    }

    @Override
    public byte[] getWrite(int acceptor) {
        return writeSynchronization.getValue(NodeIdentifier.node(acceptor)).getValueDigest();
    }

    @Override
    public byte[][] getWrite() {
        // Yields one digest per element of getValues(), in that collection's iteration order. The
        // array-based toArray fills the sized array, and the loop then unwraps each ProposalDigest
        // into its raw bytes.
        ProposalDigest[] digests = new ProposalDigest[writeSynchronization.getValues().size()];
        writeSynchronization.getValues().toArray(digests);

        byte[][] result = new byte[digests.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = digests[i].getValueDigest();
        }

        return result;
    }

    @Override
    public void setWrite(int acceptor, byte[] valueDigest) {
        addWrite(NodeIdentifier.node(acceptor), valueDigest);
    }

    /**
     * The boolean comes straight from the synchronizer's addValue.
     */
    public boolean addWrite(NodeIdentifier acceptor, byte[] valueDigest) {
        return writeSynchronization.addValue(acceptor, new ProposalDigest(valueDigest));
    }

    public boolean isWriteQuorumReached() {
        return writeSynchronization.isQuorumReached();
    }

    public byte[] getWriteQuorumValue() {
        return writeSynchronization.getResult().getValueDigest();
    }

    @Override
    public byte[] getAccept(int acceptor) {
        return acceptSynchronization.getValue(NodeIdentifier.node(acceptor)).getValueDigest();
    }

    @Override
    public byte[][] getAccept() {
        ProposalDigest[] digests = new ProposalDigest[acceptSynchronization.getValues().size()];
        acceptSynchronization.getValues().toArray(digests);

        byte[][] result = new byte[digests.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = digests[i].getValueDigest();
        }

        return result;
    }

    @Override
    public void setAccept(int acceptor, byte[] value) {
        addAccept(NodeIdentifier.node(acceptor), value);
    }

    public boolean addAccept(NodeIdentifier acceptor, byte[] valueDigest) {
        return acceptSynchronization.addValue(acceptor, new ProposalDigest(valueDigest));
    }

    public boolean isAcceptQuorumReached() {
        return acceptSynchronization.isQuorumReached();
    }

    public byte[] getAcceptQuorumValue() {
        return acceptSynchronization.getResult().getValueDigest();
    }

    @Override
    public int countWrite(byte[] valueDigest) {
        // The lookup uses a freshly built ProposalDigest, so a match depends on ProposalDigest
        // equality and not on the caller's array instance.
        return writeSynchronization.getCount(new ProposalDigest(valueDigest));
    }

    @Override
    public int countAccept(byte[] valueDigest) {
        return acceptSynchronization.getCount(new ProposalDigest(valueDigest));
    }

    @Override
    public void writeSent() {
        writeMessageSent = true;
    }

    @Override
    public void acceptSent() {
        acceptMessageSent = true;
    }

    @Override
    public void acceptCreated() {
        acceptMessageCreated = true;
    }

    @Override
    public boolean isWriteSent() {
        return writeMessageSent;
    }

    @Override
    public boolean isAcceptSent() {
        return acceptMessageSent;
    }

    @Override
    public boolean isAcceptCreated() {
        return acceptMessageCreated;
    }

    @Override
    public boolean isDecided() {
        return decided;
    }

    @Override
    public void decided() {
        decided = true;
    }

    /**
     * The local decided flag is set before the consensus decides, and the consensus's
     * FlexibleDecision is returned unchanged.
     */
    public FlexibleDecision decide(boolean deliver) {
        decided();

        return consensus.decide(this, deliver);
    }

    @Override
    public void setAcceptMsg(ConsensusMessage acceptMsg) {
        acceptLock.lock();
        try {
            this.acceptMsg = acceptMsg;

            // signalAll wakes every thread blocked in fetchAccept, and each one then rechecks the
            // slot.
            gotAccept.signalAll();
        } finally {
            acceptLock.unlock();
        }
    }

    @Override
    public ConsensusMessage fetchAccept() {

        acceptLock.lock();
        try {
            ConsensusMessage msg;
            // The loop rechecks after every wakeup. Because awaitUninterruptibly ignores
            // interrupts, a caller stays blocked until setAcceptMsg stores a non-null message;
            // setting null releases no one.
            while ((msg = acceptMsg) == null) {
                gotAccept.awaitUninterruptibly();
            }
            return msg;
        } finally {
            acceptLock.unlock();
        }
    }

    @Override
    public void clear() {

        // Resets every mutable field so the same object can be reused; timestamp, view, view index
        // and consensus stay as built.
        proof.clear();

        writeMessageSent = false;
        acceptMessageSent = false;
        acceptMessageCreated = false;
        aborted = false;
        decided = false;

        // After clear, fetchAccept blocks again until a new ACCEPT message is set.
        acceptMsg = null;

        writeSynchronization.reset();
        acceptSynchronization.reset();
    }
}
