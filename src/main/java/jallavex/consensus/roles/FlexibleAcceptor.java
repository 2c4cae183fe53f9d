/*
 * Runs the acceptor side of a consensus round, and can also start a round as proposer. Incoming
 * messages pass the execution manager's limit check and are dispatched under the consensus
 * instance's lock to the PROPOSE, WRITE or ACCEPT handler. A readable proposal from the
 * coordinator is recorded and announced to execution listeners. Then a WRITE is broadcast (BFT) or
 * an ACCEPT is sent directly (CFT), and matching messages are counted toward the majority quorum
 * until the epoch is decided. Progress lives in the ConsensusEpoch flags (write sent, accept
 * created, accept sent, decided). A single-thread executor signs accept messages off the handling
 * path and stores them back into the epoch.
 */
package jallavex.consensus.roles;

import jallavex.CheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.authentication.SignerVerifier;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.consensus.ConsensusEpoch;
import jallavex.consensus.ConsensusExecutionListener;
import jallavex.consensus.ConsensusMessagingListener;
import jallavex.consensus.Epoch;
import jallavex.consensus.FlexibleConsensus;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.consensus.execution.ConsensusExecutionManager;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.synchronization.GroupSynchronizationTrigger;
import jallavex.tom.core.ExecutionManager;
import jallavex.tom.core.TomLayer;
import jallavex.tom.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the acceptor role in the consensus protocol.
 */
public class FlexibleAcceptor implements FlexAcceptor, Proposer {
    /**
     * The logger name joins the class name and this node's identifier, so each replica's log
     * output appears under its own logger.
     */
    protected final Logger logger;

    protected final ReplicaGroupManager groupManager;
    /**
     * Taken from the static configuration; used in every log line and in the view checks that
     * decide whether this replica records client requests and replies.
     */
    protected final NodeIdentifier self;

    /**
     * Each PROPOSE, WRITE and ACCEPT this class builds comes from this one factory.
     */
    protected final MessageFactory messageFactory;
    protected final FlexibleServerCommunicationSystem communication;
    protected final List<ConsensusExecutionListener> executionListeners;
    protected final List<ConsensusMessagingListener> messagingListeners;

    /**
     * Having one worker thread means accept signatures are computed one at a time, in the order
     * createSignedAccept submits them, outside the caller's consensus lock.
     */
    protected final ExecutorService proofExecutor;

    protected final Digester digester;
    protected final SignerVerifier signer;
    /**
     * The key signMessage uses to set the proof on this replica's accept messages.
     */
    protected final PrivateKey privateKey;

    protected final ConsensusExecutionManager executionManager;

    /**
     * Used by processPropose to ask for a group synchronization when a proposal cannot be read.
     */
    protected final GroupSynchronizationTrigger groupSynchronizationTrigger;

    /**
     * Identity, digester, signer and key all come from the group manager's configuration; both
     * listener lists start empty and are filled through the add methods.
     */
    public FlexibleAcceptor(ReplicaGroupManager groupManager, ConsensusExecutionManager executionManager,
                            FlexibleServerCommunicationSystem communication, GroupSynchronizationTrigger groupSynchronizationTrigger) {
        this.groupManager = groupManager;
        this.self = groupManager.getConfiguration().getStaticConfiguration().getIdentifier();
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + this.self.getIdentifier());

        this.messageFactory = new MessageFactory(groupManager.getSelf());

        this.digester = groupManager.getConfiguration().getSecurityConfiguration().createDigester();
        this.signer = groupManager.getConfiguration().getSecurityConfiguration().createSignerVerifier();
        this.privateKey = groupManager.getPrivateKey();

        this.executionManager = executionManager;
        this.communication = communication;
        this.groupSynchronizationTrigger = groupSynchronizationTrigger;

        this.proofExecutor = Executors.newSingleThreadExecutor();

        // Listeners are called in registration order, and in the send hooks each listener gets the
        // message returned by the one before it.
        this.executionListeners = new ArrayList<>();
        this.messagingListeners = new ArrayList<>();
        this.logger.info("Created {} on {}.", getClass().getSimpleName(), self);
    }

    @Override
    public void addExecutionListener(ConsensusExecutionListener listener) {
        this.executionListeners.add(listener);
    }

    @Override
    public void addMessagingListener(ConsensusMessagingListener listener) {
        this.messagingListeners.add(listener);
    }

    @Override
    public List<ConsensusExecutionListener> getExecutionListeners() {
        // Returns the internal list itself, not a copy, so changes made through it affect later
        // notifications.
        return executionListeners;
    }

    @Override
    public List<ConsensusMessagingListener> getMessagingListeners() {
        return messagingListeners;
    }

    @Override
    public MessageFactory getFactory() {
        return this.messageFactory;
    }

    @Override
    public void setExecutionManager(ExecutionManager executionManager) {
        // This acceptor only takes its execution manager through the constructor; calling this
        // always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public void setTOMLayer(TomLayer totalOrderMulticast) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public final void deliver(ConsensusMessage message) {
        // TODO need to incorporate decided instances here?!
        if (executionManager.checkLimits(message)) {
            // Only messages that checkLimits admits reach processMessage; any other message is
            // dropped here and the execution manager's processOutOfContext is invoked instead.
            logger.debug("Acceptor#{} is processing {} message#{} from {}.", self, message.getPaxosVerboseType(),
                    message.getNumber(), message.getSender());
            processMessage(message);
        } else {
            logger.debug("Acceptor#{} rejected out of context {} message#{} from {}.", self,
                    message.getPaxosVerboseType(), message.getNumber(), message.getSender());
            executionManager.processOutOfContext();
        }
    }

    @Override
    public final void processMessage(ConsensusMessage message) {
        // processMessage is final and only forwards, so subclasses change dispatch by overriding
        // handleMessage.
        handleMessage(message);
    }

    @Override
    public void handleMessage(ConsensusMessage message) {
        // The consensus instance is looked up by the message number, and its lock is held for the
        // whole dispatch. Handlers for one instance therefore never interleave, which the
        // count-then-act steps in the quorum checks rely on.
        FlexibleConsensus consensus = executionManager.getConsensus(message.getNumber());
        // The lock is taken before the try block, so the finally block only unlocks a lock that
        // was actually acquired.
        consensus.getLock().lock();
        try {
            // The epoch named in the message is fetched, or created on first sight, before
            // dispatch.
            ConsensusEpoch epoch = consensus.getOrCreateEpoch(message.getEpoch(), groupManager);

            // Message types other than these three match no case and are ignored while the lock is
            // still held.
            switch (message.getType()) {
                case MessageFactory.PROPOSE:
                    handleProposeMessage(message, epoch);
                    break;
                case MessageFactory.WRITE:
                    handleWriteMessage(message, epoch);
                    break;
                case MessageFactory.ACCEPT:
                    handleAcceptMessage(message, epoch);
                    break;
            }
        } finally {
            consensus.getLock().unlock();
        }
    }

    @Override
    public void startConsensus(int consensusInstance, byte[] value) {
        // Proposals always carry epoch 0, which matches handleProposeMessage accepting PROPOSE
        // only in the first epoch. Each messaging listener may replace the message before it is
        // sent to the group manager's receiver list.
        ConsensusMessage propose = messageFactory.createPropose(consensusInstance, 0, value);
        for (ConsensusMessagingListener listener : messagingListeners) {
            propose = listener.onSendPropose(propose);
        }
        communication.send(groupManager.getReceiverList(propose), propose);
    }

    // called when a PROPOSE is received by the acceptor
    @Override
    public void handleProposeMessage(ConsensusMessage propose, ConsensusEpoch epoch) {
        // Three checks run in order, and a failure only logs: the sender must be the current
        // view's coordinator, the epoch timestamp must be 0, and the instance must not already be
        // proposed. For example, a second PROPOSE for instance 7 is ignored, so the first readable
        // proposal stays in force.
        if (!NodeIdentifier.node(propose.getSender()).equals(this.groupManager.getCurrentView().getCoordinator())) {
            logger.error("Acceptor#{} ignores {} message#{} for consensus#{}-{} from {}, as the referenced leader {} does not match the expected {}.",
                    self, propose.getPaxosVerboseType(), epoch.getConsensus().getInstance(), epoch.getTimestamp(), propose.getNumber(), propose.getSender());
        } else if (epoch.getTimestamp() != 0) {
            logger.error("Acceptor#{} ignores {} message#{} for consensus#{}-{} from {}, as this is not the first epoch.",
                    self, propose.getPaxosVerboseType(), epoch.getConsensus().getInstance(), epoch.getTimestamp(), propose.getNumber(), propose.getSender());
        } else if (epoch.getConsensus().isProposed()) {
            logger.error("Acceptor#{} ignores {} message#{} for consensus#{}-{} from {}, as there is already a proposal!",
                    self, propose.getPaxosVerboseType(), epoch.getConsensus().getInstance(), epoch.getTimestamp(), propose.getNumber(), propose.getSender());
        } else {
            logger.debug("Acceptor#{} starts consensus {}-{} through proposal {} from leader {}.",
                    self, epoch.getConsensus().getInstance(), epoch.getTimestamp(), propose, propose.getSender());
            // Only a PROPOSE that passed all three checks reaches processPropose, with the raw
            // proposed bytes.
            processPropose(epoch, propose.getValue());
        }
    }

    /**
     * Parses the proposal first and returns early if the bytes are unreadable, leaving the
     * instance unproposed. Otherwise it records the value, notifies listeners, possibly advances
     * the current instance, and starts this replica's write or accept.
     */
    public void processPropose(ConsensusEpoch epoch, byte[] proposalBytes) {
        //set the consensus associated to this message as proposed
        Proposal proposal = null;
        try {
            // Proposal parsing also checks the group manager's view of the requests; a
            // CheckedJallaVexException marks the value as unreadable.
            proposal = new Proposal(proposalBytes, this.groupManager);
            // Check whether the client requests can be reconstructed correctly
        } catch (CheckedJallaVexException cause) {
            logger.error("Could not read proposal!", cause);
            // Only one synchronization request is made: if a synchronization is already running,
            // the bad proposal is just logged.
            if (groupSynchronizationTrigger.isGroupSynchronizationOngoing()) {
                logger.warn("Acceptor#{} ignores proposal for consensus#{}-{} from {}, as the client messages cannot be reconstructed from the proposed value! Leader change already active...",
                        self, epoch.getConsensus().getInstance(), epoch.getTimestamp());
            } else {
                logger.warn("Acceptor#{} ignores proposal for consensus#{}-{} from {}, as the client messages cannot be reconstructed from the proposed value! Initiating leader change!",
                        self, epoch.getConsensus().getInstance(), epoch.getTimestamp());
                // The request carries an empty list.
                groupSynchronizationTrigger.requestSynchronization(new LinkedList<>());
            }
            return;
        }

        // The raw bytes are recorded as written before the instance is marked proposed. Later
        // handlers test isProposed before touching the proposal.
        epoch.getConsensus().addWritten(proposalBytes);
        epoch.getConsensus().proposed(proposal, true);

        // Stamps the consensus start time only on the first request and only while it is still 0,
        // so repeated proposals do not reset it.
        logConsensusStats(proposal); // calculate stats for consensus

        // Client requests are registered with the client manager only when this replica is active
        // in the current view.
        if (this.groupManager.getCurrentView().isActive(self)) // We do not need this during the join protocol!
            executionManager.addToClientManager(proposal.getDeserializedValue());
        logger.info("Starting consensus {}-{} with proposal: {} (proposed by leader {})",
                epoch.getConsensus().getInstance(), epoch.getTimestamp(), proposal.toString(),
                this.groupManager.getCurrentView().getCoordinator().getName());

        //Logic assumes that its state updates are atomic, only then it is safe to read on the fly
        onPropose(epoch, proposal);

        // The current instance moves only when this one directly follows the last decided one.
        // Example: with 41 decided, instance 42 becomes current, but an early proposal for 44
        // leaves it unchanged.
        if (epoch.getConsensus().getInstance() == this.executionManager.getLastDecidedConsensusInstance() + 1) { // this is for current non-decided consensus
            this.executionManager.setCurrentConsensus(epoch.getConsensus().getInstance());
        }

        // From here on the proposal is read back through epoch.getProposal(), so these steps
        // depend on the proposed call above having set it.
        logProposeStats(epoch.getProposal());

        // assumes atomicity again!
        onWrite(epoch, epoch.getProposal().getValueDigest());

        logger.debug("Acceptor#{} accepts proposal {} for consensus#{}-{}", self,
                ByteUtils.encodeBase64(epoch.getProposal().getValueDigest()), epoch.getConsensus().getInstance(),
                epoch.getTimestamp());

        // Deliver this consensus in case it was decided out of order!
        this.executionManager.processOutOfContext(epoch.getConsensus());
    }

    @Override
    public void onPropose(ConsensusEpoch epoch, Proposal proposal) {
        // I dont know if it should notify the layer that a consensus is in execution.
        // Implementation depends on the implementation of updateTo regarding current
        // consensus!
        for (ConsensusExecutionListener listener : executionListeners) {
            // Each execution listener gets the instance number, the raw value, its digest and the
            // deserialized requests.
            listener.onBatchProposed(epoch.getConsensus().getInstance(), proposal.getValue(), proposal.getValueDigest(),
                    proposal.getDeserializedValue());
        }
    }

    @Override
    public void onWrite(ConsensusEpoch epoch, byte[] valueHash) {
        // Replicas that are neither active nor transitioning in the current view keep the proposal
        // but send no write or accept.
        if (this.groupManager.getCurrentView().isActiveOrTransitioning(self)) { // reply only if necessary!
            write(epoch, valueHash);
        }
    }

    /**
     * A zero consensusStartTimeNs means not yet stamped; any other value is kept.
     */
    protected void logConsensusStats(Proposal proposal) {
        // Count how long consensus took
        if (proposal.getFirstRequest() != null && proposal.getFirstRequest().consensusStartTimeNs == 0)
            proposal.getFirstRequest().consensusStartTimeNs = System.nanoTime();
    }

    protected void logProposeStats(Proposal propsal) {
        // Unlike the start time, proposeReceivedTimeNs is overwritten on every call.
        if (propsal.getFirstRequest() != null)
            propsal.getFirstRequest().proposeReceivedTimeNs = System.nanoTime();
    }

    @Override
    public void write(ConsensusEpoch epoch, byte[] valueHash) {
        // Once writeSent is recorded for the epoch, later calls only log a warning and return.
        if (epoch.isWriteSent()) {
            logger.warn("Acceptor#{} already sent a write message#{} for consensus#{}-{}.", self,
                    epoch.getConsensus().getInstance(), epoch.getTimestamp());
            return;
        }

        // A BFT group runs a write phase before accepting. Otherwise the write phase is skipped
        // and this replica accepts its own proposed value at once.
        if (groupManager.getConfiguration().getGroupConfiguration().isBFT()) {
            sendWriteBft(epoch, valueHash);
        } else {
            sendAcceptCft(epoch, valueHash);
        }
    }

    protected void sendWriteBft(ConsensusEpoch epoch, byte[] valueHash) {
        logger.debug("Acceptor#{} broadcasts write for value {} in consensus#{}-{}.", self,
                ByteUtils.encodeBase64(valueHash), epoch.getConsensus().getInstance(), epoch.getTimestamp());

        // The write carries only the value digest, not the proposed bytes.
        ConsensusMessage write = messageFactory.createWrite(epoch.getConsensus().getInstance(), epoch.getTimestamp(),
                valueHash);
        for (ConsensusMessagingListener listener : messagingListeners) {
            write = listener.onSendWrite(write);
        }
        communication.send(groupManager.getReceiverList(write), write);
        // The flag is set only after the send, and it is what later calls to write test.
        epoch.writeSent();

        // try to send accept its possible that a weak quorum has already been received
        logWriteStats(epoch.getProposal());
        // Writes from other replicas may already have been counted before this one went out, so
        // the quorum is checked right away.
        checkForWriteQuorum(epoch, valueHash);
    }

    /**
     * Without a write phase, the replica's own digest is stored as the quorum-written value before
     * the accept is built and broadcast.
     */
    protected void sendAcceptCft(ConsensusEpoch epoch, byte[] valueHash) {
        logger.debug("Acceptor#{} received a write quorum write for value {} in consensus#{}-{}.", self,
                ByteUtils.encodeBase64(valueHash), epoch.getConsensus().getInstance(), epoch.getTimestamp());

        epoch.getConsensus().setQuorumWrites(valueHash);

        logger.debug("Acceptor#{} broadcasts accept for value {} in consensus#{}-{}.", self,
                ByteUtils.encodeBase64(valueHash), epoch.getConsensus().getInstance(), epoch.getTimestamp());

        ConsensusMessage accept = messageFactory.createAccept(epoch.getConsensus().getInstance(), epoch.getTimestamp(),
                valueHash);
        for (ConsensusMessagingListener listener : messagingListeners) {
            accept = listener.onSendAccept(accept);
        }

        // When measurement is requested, every receiver gets its own clone, passed through the
        // per-receiver listener hook, so changes for one receiver do not reach another. Otherwise
        // a single message goes to the whole receiver list.
        if (accept.getShouldMeasure()) {
            List<? extends NodeIdentifier> receivers = groupManager.getReceiverList(accept);
            for (NodeIdentifier receiver : receivers) {
                ConsensusMessage receiverMessage = accept.clone();
                for (ConsensusMessagingListener listener : messagingListeners) {
                    receiverMessage = listener.onSendAccept(receiver, receiverMessage);
                }
                communication.send(receiver, receiverMessage);
            }
        } else {
            communication.send(groupManager.getReceiverList(accept), accept);
        }

        // Marking acceptSent makes checkForWriteQuorum ignore any later writes for this epoch.
        epoch.acceptSent();

        // try to decide, it is possible that a quorum of accepts has already been received
        logWriteStats(epoch.getProposal());
        logAcceptStats(epoch.getProposal());
        // Accepts from other replicas may already have been counted, so a decision can happen
        // immediately.
        checkForAcceptQuorum(epoch, valueHash);
    }

    protected void logWriteStats(Proposal proposal) {
        // writeSentTime is set on every call, including the CFT path where no write message is
        // sent.
        if (proposal.getFirstRequest() != null)
            proposal.getFirstRequest().writeSentTime = System.nanoTime();
    }

    // called when a WRITE is received in the acceptor
    @Override
    public void handleWriteMessage(ConsensusMessage write, ConsensusEpoch epoch) {
        // Writes for an instance without a proposal are dropped here, not stored for later.
        if (!epoch.getConsensus().isProposed()) {
            logger.error("Cannot handle write {} for unproposed consensus {}.", write, epoch.getConsensus());
            return;
        }
        logger.debug("Acceptor#{} received a write from {} for value {} in consensus#{}-{}.", self, write.getSender(),
                ByteUtils.encodeBase64(write.getValue()), epoch.getConsensus().getInstance(), epoch.getTimestamp());

        // The write is stored per sender before the value check, so a write with a different
        // digest is still recorded.
        epoch.setWrite(write.getSender(), write.getValue());

        // Check whether the value matches the value in the initial propose
        if (!Arrays.equals(write.getValue(), epoch.getProposal().getValueDigest())) {
            logger.warn("Acceptor#{} received a write for value {} from {} that does not match the initial propose of value {} in consensus#{}-{}.",
                    self, ByteUtils.encodeBase64(write.getValue()), write.getSender(),
                    ByteUtils.encodeBase64(epoch.getProposal().getValueDigest()), epoch.getConsensus().getInstance(),
                    epoch.getTimestamp());
            return;
        }

        // Only writes matching the proposal digest reach the quorum check.
        checkForWriteQuorum(epoch, write.getValue());
    }

    /**
     * Stops if this epoch already sent its accept or the digest differs from the proposal.
     * Otherwise it counts writes for the digest; reaching the majority quorum records it and sends
     * the accept. Example: with a quorum of 3 and two matching writes, nothing is sent yet, but a
     * signed accept is prepared; the third write triggers onAccept.
     */
    private void checkForWriteQuorum(ConsensusEpoch epoch, byte[] valueHash) {
        // Accepts were already sent for this phase
        if (epoch.isAcceptSent()) {
            logger.debug("Acceptor#{} already sent an accept message for this epoch {}-{}. Ignoring write for value {}!",
                    self, epoch.getConsensus().getInstance(), epoch.getTimestamp(), ByteUtils.encodeBase64(epoch.getProposal().getValueDigest()));
            return;
        }

        // Write for a different value
        if (!Arrays.equals(valueHash, epoch.getProposal().getValueDigest())) {
            logger.debug("Acceptor#{} received a write for value {}  that does not match the initial propose of value {} in consensus#{}-{}.",
                    self, ByteUtils.encodeBase64(epoch.getProposal().getValueDigest()),
                    epoch.getConsensus().getInstance(), epoch.getTimestamp());
            return;
        }

        // The count covers the writes stored for exactly this digest.
        int writesAccepted = epoch.countWrite(valueHash);

        logger.debug("Acceptor#{} collected {} writes (at least {} required) for value {} in consensus#{}-{}.", self,
                writesAccepted, groupManager.getFaultTolerance().getMajorityQuorum(), ByteUtils.encodeBase64(valueHash),
                epoch.getConsensus().getInstance(), epoch.getTimestamp());

        if (writesAccepted >= groupManager.getFaultTolerance().getMajorityQuorum()) {
            logger.debug(
                    "Acceptor#{} collected a quorum of {} writes (at least {} required} for value {} in consensus#{}-{}.",
                    self, writesAccepted, groupManager.getFaultTolerance().getMajorityQuorum(),
                    ByteUtils.encodeBase64(valueHash), epoch.getConsensus().getInstance(), epoch.getTimestamp());

            epoch.getConsensus().setQuorumWrites(valueHash);
            onAccept(epoch, valueHash);
        }

        // Creating the accept before the quorum lets its signature be computed on the executor
        // while writes are still arriving. The acceptCreated flag keeps it to one per epoch unless
        // sendAccept replaces it.
        if (!epoch.isAcceptCreated()) {
            //In case of weak quorum we sign an probably sent an accept if we don't do it here
            //We also need to add this to the proof in case we sent it directly
            createSignedAccept(epoch, epoch.getProposal().getValueDigest());
        }
    }


    /**
     * onAccept forwards to accept.
     */
    @Override
    public void onAccept(ConsensusEpoch epoch, byte[] valueHash) {
        // Just a redirection we also need to account for the FaB write phase
        accept(epoch, valueHash);
    }

    @Override
    public void accept(ConsensusEpoch epoch, byte[] valueHash) {
        // The proposal digest is used here, which checkForWriteQuorum has already matched against
        // the written value.
        if (!epoch.isAcceptSent()) {
            // Maybe a weak quorum was received before sending our write!
            sendAccept(epoch, epoch.getProposal().getValueDigest());
        }
    }

    protected void sendAccept(ConsensusEpoch epoch, byte[] valueHash) {
        // Uses the accept prepared earlier by createSignedAccept. If its value differs from the
        // one to send, a fresh signed accept replaces it.
        ConsensusMessage accept = epoch.fetchAccept();
        if (!Arrays.equals(accept.getValue(), valueHash)) {
            //This might happen in between as we speculatively created a message
            logger.debug("The speculatively created accept for consensus#{}-{} on Acceptor#{} does not match the update value {}.({} required} for value {} .",
                    epoch.getConsensus().getInstance(), epoch.getTimestamp(), self,
                    ByteUtils.encodeBase64(epoch.getProposal().getValue()));
            accept = createSignedAccept(epoch, valueHash);
        }

        for (ConsensusMessagingListener listener : messagingListeners) {
            accept = listener.onSendAccept(accept);
        }

        // This send logic matches sendAcceptCft: a per-receiver clone under measurement, otherwise
        // one broadcast.
        if (accept.getShouldMeasure()) {
            List<? extends NodeIdentifier> receivers = groupManager.getReceiverList(accept);
            for (NodeIdentifier receiver : receivers) {
                ConsensusMessage receiverMessage = accept.clone();
                for (ConsensusMessagingListener listener : messagingListeners) {
                    receiverMessage = listener.onSendAccept(receiver, receiverMessage);
                }
                communication.send(receiver, receiverMessage);
            }
        } else {
            communication.send(groupManager.getReceiverList(accept), accept);
        }
        // Set after sending, so checkForWriteQuorum and accept stop acting for this epoch.
        epoch.acceptSent();

        logAcceptStats(epoch.getProposal());
        logger.debug("Acceptor#{} sent its accept for value {} in consensus#{}-{}.", self,
                ByteUtils.encodeBase64(epoch.getProposal().getValue()), epoch.getConsensus().getInstance(),
                epoch.getTimestamp());
    }

    protected void logAcceptStats(Proposal proposal) {
        // acceptSentTime is overwritten on each call.
        if (proposal.getFirstRequest() != null)
            proposal.getFirstRequest().acceptSentTime = System.nanoTime();
    }

    /**
     * Marks acceptCreated at once, then signs on proofExecutor. The returned object is the same
     * instance the task signs and stores with setAcceptMsg, so its proof is set whenever that task
     * runs.
     */
    protected ConsensusMessage createSignedAccept(ConsensusEpoch epoch, byte[] valueHash) {
        ConsensusMessage acceptMessage = messageFactory.createAccept(epoch.getConsensus().getInstance(),
                epoch.getTimestamp(), valueHash);

        epoch.acceptCreated();
        // TODO: FaB lock epoch!
        // Create signature (parallel to message creation)
        proofExecutor.submit(() -> {
            logger.trace("Acceptor#{} signs its accept for value {} in consensus#{}-{}.", self,
                    ByteUtils.encodeBase64(valueHash), epoch.getConsensus().getInstance(), epoch.getTimestamp());
            signMessage(acceptMessage, privateKey);
            epoch.setAcceptMsg(acceptMessage);
        });
        return acceptMessage;
    }

    // have to fix this!
    protected ConsensusMessage signMessage(ConsensusMessage message, PrivateKey privateKey) {
        // Serializes the message with Java object serialization (the buffer starts at 248 bytes
        // and grows as needed), signs those bytes with the private key, and sets the signature as
        // the proof. If serialization throws, the bytes stay null; if signing throws, the proof is
        // set to null.
        byte[] serializedMessage = null;
        // serialize consensus message
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(248);
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(message);
            oos.flush();
            bos.flush();
            serializedMessage = bos.toByteArray();
        } catch (IOException cause) {
            logger.error("Serializing consensus message {} Failed to serialize consensus message", cause);
        }

        // sign consensus message
        byte[] signature = null;
        try {
            signature = signer.signBytes(privateKey, serializedMessage);
        } catch (InvalidKeyException | SignatureException cause) {
            logger.error("Could not sign message {}!", message, cause);
        }

        message.setProof(signature);
        return message;
    }

    @Override
    public void handleAcceptMessage(ConsensusMessage accept, ConsensusEpoch epoch) {
        logger.debug("Acceptor#{} received an accept message from {} for value {} in consensus#{}-{}.", self,
                accept.getSender(), ByteUtils.encodeBase64(accept.getValue()), epoch.getConsensus().getInstance(),
                epoch.getTimestamp());
        if (!epoch.getConsensus().isProposed()) {
            logger.error("Cannot handle write {} for unproposed consensus {}.", accept, epoch.getConsensus());
            return;
        }

        epoch.setAccept(accept.getSender(), accept.getValue());
        epoch.addToProof(accept);
        checkForAcceptQuorum(epoch, accept.getValue());
    }

    public void checkForAcceptQuorum(ConsensusEpoch epoch, byte[] valueHash) {
        // Stops if the epoch is decided or the digest differs from the proposal. It decides only
        // when matching accepts reach the majority quorum and the instance as a whole is still
        // undecided, so a decision reached in any epoch stops further decisions. Example: with a
        // quorum of 3, the third matching accept decides.
        if (epoch.isDecided()) {
            logger.debug("Acceptor#{} already sent an accept message for this epoch {}-{}. Ignoring write for value {}!",
                    self, epoch.getConsensus().getInstance(), epoch.getTimestamp(), ByteUtils.encodeBase64(epoch.getProposal().getValueDigest()));
            return;
        }

        // Accept for a different value
        if (!Arrays.equals(valueHash, epoch.getProposal().getValueDigest())) {
            logger.debug("Acceptor#{} received an accept for value {}  that does not match the initial propose of value {} in consensus#{}-{}.",
                    self, ByteUtils.encodeBase64(valueHash),
                    ByteUtils.encodeBase64(epoch.getProposal().getValueDigest()), epoch.getConsensus().getInstance(),
                    epoch.getTimestamp());
            return;
        }

        int acceptsAccepted = epoch.countAccept(valueHash);

        logger.debug("Acceptor#{} collected {} accepts (at least {} required) for value {} in consensus#{}-{}.", self,
                acceptsAccepted, this.groupManager.getFaultTolerance().getMajorityQuorum(),
                ByteUtils.encodeBase64(valueHash), epoch.getConsensus().getInstance(), epoch.getTimestamp());

        if (acceptsAccepted >= groupManager.getFaultTolerance().getMajorityQuorum()
                && !epoch.getConsensus().isDecided()) {
            logger.debug(
                    "Acceptor#{} collected a quorum of {} accepts (at least {} required} for value {} in consensus#{}-{}.",
                    self, acceptsAccepted, groupManager.getFaultTolerance().getMajorityQuorum(),
                    ByteUtils.encodeBase64(epoch.getProposal().getValue()), epoch.getConsensus().getInstance(),
                    epoch.getTimestamp());

            decide(epoch);
        }
    }

    @Override
    public void decide(ConsensusEpoch epoch) {
        // The epoch produces the decision, and every execution listener is then told with its
        // consensus id.
        FlexibleDecision decision = epoch.decide(true);
        onDecide(decision);
    }

    @Override
    public void onDecide(FlexibleDecision decision) {
        for (ConsensusExecutionListener listener : executionListeners) {
            listener.onBatchDecided(decision.getConsensusId(), decision);
        }
    }

    @Override
    @Deprecated
    public void decide(Epoch epoch) {
        // The deprecated overload handles only ConsensusEpoch; any other epoch type throws
        // UnsupportedOperationException.
        if (epoch instanceof ConsensusEpoch) {
            decide((ConsensusEpoch) epoch);
        } else {
            throw new UnsupportedOperationException("Can only handle consensus epochs!");
        }
    }
}
