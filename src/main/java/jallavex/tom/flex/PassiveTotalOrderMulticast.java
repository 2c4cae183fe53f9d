/*
 * Runs a replica that follows consensus passively and imitates the outgoing traffic of an active
 * replica so that latencies can be measured. System messages pass through a running check, a delay
 * and an authentication check. Consensus messages then go to the passive execution manager, after
 * any attached probe is answered, and optimization messages go to the optimization manager.
 * Service messages answer view requests, echo or forward probes and unpack ordered optimization
 * messages. Each decision triggers a simulated accept send, then the decision's optimization
 * effects, then probe-carrying client replies, in that order.
 */
package jallavex.tom.flex;

import jallavex.CheckedJallaVexException;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.SystemMessage;
import jallavex.communication.client.SendData;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.consensus.execution.PassiveExecutionManager;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.optimization.latencies.message.ProbeClientResponseMessage;
import jallavex.optimization.latencies.message.ProbeServerResponseMessage;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.message.OrderedOptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.util.ArrayList;
import java.util.List;

public class PassiveTotalOrderMulticast extends CommunicatingTotalOrderMulticast {
    /**
     * Shared by the message, proposal and decision paths; it receives every optimization message
     * and marks outgoing accepts and replies for measurement.
     */
    protected final OptimizationManager optimizationManager;
    protected final PassiveExecutionManager executionManager;

    public PassiveTotalOrderMulticast(ReplicaGroupManager groupManager,
                                      FlexibleServerCommunicationSystem communication,
                                      OptimizationManager optimizationManager) {
        super(groupManager, communication);

        this.optimizationManager = optimizationManager;

        // Created last so that it receives the already assigned optimization manager together with
        // a reference to this instance.
        this.executionManager = new PassiveExecutionManager(groupManager, this, optimizationManager);
    }

    @Override
    public void handleSystemMessage(SystemMessage message) {
        if (!isRunning.get()) {
            logger.warn("{} is not running, dropping system message: {}", getClass().getSimpleName(), message);
            return;
        }
        delaySystemMessage();

        if (logger.isDebugEnabled()) {
            logger.debug("Received system message: {}", message);
        }

        // Unauthenticated messages are discarded after the delay but before any probe is answered
        // or any dispatch happens.
        if (!message.authenticated) {
            logger.warn("Received unauthenticated message {} from {}. Discarding the message.", message, message.getSender());
            return;
        }

        if (message instanceof ConsensusMessage) {
            ConsensusMessage m = (ConsensusMessage) message;
            // A probe is answered only when its target is a member of the current view, and the
            // consensus message still goes to the execution manager in either case.
            if(m.getProbe() != null ) {
                final MeasuringProbe probe = m.getProbe();
                if(groupManager.getCurrentView().isAnyMember(probe.getTarget())) {
                    communication.send(probe.getSource(), new ProbeServerResponseMessage(self, probe.getOptimizationIteration(), probe));
                    logger.debug("Sent ServerProbeResponse to probe {}.", probe);
                }
            }
            executionManager.handleMessage((ConsensusMessage) message);
        } else if (message instanceof OptimizationMessage) {
            // Optimization messages are tagged with the execution manager's last decided instance,
            // because no decision context is available here.
            optimizationManager.handleMessage(getLastDecidedConsensusInstance(), (OptimizationMessage) message);
        } else {
            logger.warn("Standby replica received message: {}", message);
        }
    }

    @Override
    public void processOutOfContext() {
        executionManager.processOutOfContext();
    }

    @Override
    public void handleServiceMessage(TOMMessage message) {
        // View requests are answered before the running check and the delay, so even a stopped
        // replica tells clients the view.
        if (message.getReqType().equals(TOMMessageType.VIEW_REQUEST)) {
            replyViewResponse(message);
            return;
        }

        if (!isRunning.get()) {
            logger.warn("{} is not running, dropping service message: {}", getClass().getSimpleName(), message);
            return;
        }
        delayServiceMessage();

        if (logger.isDebugEnabled()) {
            logger.debug("Received service message: {}", message);
        }

        if (message.getProbe() != null) {
            final MeasuringProbe probe = message.getProbe();
            if(message.getReqType() == TOMMessageType.PROBE_RESPONE) {
                // This message is a client probe response that we received,
                // and must only be handled by us.
                logger.debug("Replica {} received probe {} back from client {} in message {}, " +
                        "which will be forwarded to the optimization manager.", self, probe, message.getSender(), message);
                optimizationManager.handleMessage(getLastDecidedConsensusInstance(),
                        new ProbeClientResponseMessage(probe.getSource(), probe.getOptimizationIteration(), probe));
                return;
            } else {
                // The echo keeps the request's session, sequence and operation id with an empty
                // payload so the client can match it; unlike the response branch, this path does
                // not return and continues to the type dispatch below.
                logger.debug("Replica {} received probe {} from client {} in message {}, " +
                        "which will be responded directly.", self, probe, probe.getSource(), message);
                communication.send(probe.getSource(),
                        new TOMMessage(self.getIdentifier(), message.getSession(),
                                message.getSequence(), message.getOperationId(), new byte[0],
                                groupManager.getIndex(), TOMMessageType.PROBE_RESPONE, probe));
            }
        }

        if (message instanceof OrderedOptimizationMessage) {
            try {
                List<OptimizationMessage> messages = new ArrayList<>(1);
                messages.add(((OrderedOptimizationMessage) message).extractOptimizationMessage());
                // An ordered optimization message received directly has no decided instance, so -1
                // is passed as the consensus instance.
                handleOptimizationMessages(-1, messages);
            } catch (CheckedJallaVexException cause) {
                logger.warn("Could not handle optimization messages!", cause);
            }
        } else if (message instanceof TOMMessage) {
            logger.debug("WARN {} ignores message: {}!", getClass().getSimpleName(), message);
        } else {
            logger.warn("{} ignores unknown message: {}!", getClass().getSimpleName(), message);
        }
    }

    @Override
    public void handleOptimizationMessages(int consensusInstance, List<OptimizationMessage> optimizationMessages) {
        // Returns silently when stopped, whereas the message entry points log a warning.
        if (!isRunning.get()) { return; }

        for (OptimizationMessage optimizationMessage : optimizationMessages) {
            logger.debug("Phase {} handles {} in {}.", optimizationManager.getPhase(), optimizationMessage, consensusInstance);
            optimizationManager.handleMessage(consensusInstance, optimizationMessage);
        }
    }

    @Override
    public void handleProposal(int consensusInstance, Proposal proposal, boolean fromConsensus) {
        // Only the proposal's value, digest and deserialized form are passed on; the fromConsensus
        // flag is not read.
        optimizationManager.onBatchProposed(consensusInstance, proposal.getValue(), proposal.getValueDigest(),
                proposal.getDeserializedValue());
    }

    @Override
    public void handleDecision(FlexibleDecision decision, boolean fromConsensus) {
        // The order is fixed: the accept is imitated first, then optimization messages and the
        // batch and iteration callbacks, and then the client replies.
        mimicAcceptSend(decision);
        mimicDecision(decision);
        mimicResponse(decision);
    }

    protected void mimicAcceptSend(FlexibleDecision decision) {
        // Builds an accept for the decided instance and coordination epoch carrying the decision's
        // value hash. The optimization manager decides whether it should be measured; when it
        // should not, nothing is sent.
        ConsensusMessage dummyAccept = optimizationManager.onSendAccept(
                new ConsensusMessage(88783, decision.getConsensusId(), decision.getInfo().getCoordinationEpoch(),
                        self.getIdentifier(), decision.getValueHash()));

        if (dummyAccept.getShouldMeasure()) {
            for (NodeIdentifier target : groupManager.getReceiverList(dummyAccept)) {
                // Each receiver's call gets a clone rather than the shared message, so the
                // per-target marking is applied to a separate object.
                ConsensusMessage targetedMessage = optimizationManager.onSendAccept(target, dummyAccept.clone());
                communication.send(target, targetedMessage);
            }
        }
    }

    protected void mimicDecision(FlexibleDecision decision) {
        if (decision.getProposal().containsOptimizationMessage()) {
            logger.debug("Decision {} contains {} ordered optimization messages that will now be handled!",
                    decision.getConsensusId(), decision.getProposal().getOptimizationMessages().size());
            handleOptimizationMessages(decision.getConsensusId(), decision.getProposal().getOptimizationMessages());
        }

        optimizationManager.onBatchDecided(decision.getConsensusInstance(), decision);
        optimizationManager.onIteration(decision.getConsensusInstance());
    }

    protected void mimicResponse(FlexibleDecision decision) {
        if (logger.isTraceEnabled()) {
            logger.trace("Mimic response for decision {} with {} service requests.",
                    decision.getConsensusInstance(), decision.getProposal().getServiceMessages().size());
        }

        for (TOMMessage request : decision.getProposal().getServiceMessages()) {
            // Each reply echoes the request's session, sequence, operation id and type with an
            // empty payload. The optimization manager may attach a probe and decides the target.
            SendData targetedSendData = optimizationManager.onSendServiceReply(new SendData(
                    new TOMMessage(self.getIdentifier(), request.getSession(), request.getSequence(),
                    request.getOperationId(), new byte[0], groupManager.getIndex(), request.getReqType()),
                    NodeIdentifier.node(request.getSender()), request, decision.getConsensusId()));
            // Only replies that carry a probe are sent, so clients receive answers from this
            // replica for measurement only.
            if (targetedSendData.getReply().getProbe() != null) {
                logger.debug("Sending reply {} with probe {} to {}.", targetedSendData.getReply(),
                        targetedSendData.getReply().getProbe(), targetedSendData.getTarget().getName());
                communication.send(targetedSendData.getTarget(), targetedSendData.getReply());
            }
        }
    }

    @Override
    public int getLastDecidedConsensusInstance() {
        return executionManager.getLastDecidedConsensusInstance();
    }
}
