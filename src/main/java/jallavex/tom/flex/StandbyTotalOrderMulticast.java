/*
 * Runs a standby replica whose only active work is feeding optimization messages to the
 * optimization manager. System messages are delayed and logged and then ignored. Among service
 * messages, only ordered optimization messages have an effect: they are unpacked and handed on
 * with consensus instance -1. Unlike the passive variant, it does not answer probes, serve view
 * requests or take part in consensus.
 */
package jallavex.tom.flex;

import jallavex.CheckedJallaVexException;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.SystemMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.message.OrderedOptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;

import java.util.ArrayList;
import java.util.List;

public class StandbyTotalOrderMulticast extends CommunicatingTotalOrderMulticast {
    protected final OptimizationManager optimizationManager;

    public StandbyTotalOrderMulticast(ReplicaGroupManager groupManager,
                                      FlexibleServerCommunicationSystem communication,
                                      OptimizationManager optimizationManager) {
        super(groupManager, communication);

        // The optimization manager is the only collaborator beyond the superclass; it receives
        // every optimization message.
        this.optimizationManager = optimizationManager;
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
    }

    @Override
    public void processOutOfContext() {
        // Nothing is processed; the method only logs.
        logger.debug("Standby replica should process out of context messages.");
    }

    @Override
    public void handleServiceMessage(TOMMessage message) {
        if (!isRunning.get()) {
            logger.warn("{} is not running, dropping service message: {}", getClass().getSimpleName(), message);
            return;
        }
        delayServiceMessage();

        if (logger.isDebugEnabled()) {
            logger.debug("Received service message: {}", message);
        }

        if (message instanceof OrderedOptimizationMessage) {
            logger.info("Received ordered optimization message: {}", message);
            try {
                List<OptimizationMessage> messages = new ArrayList<>(1);
                messages.add(((OrderedOptimizationMessage) message).extractOptimizationMessage());
                logger.info("Received optimization message: {}", messages.get(0));
                // Unpacking failures are logged and the message is dropped. The -1 marks that no
                // decided instance is associated with the message.
                handleOptimizationMessages(-1, messages);
            } catch (CheckedJallaVexException cause) {
                logger.warn("Could not handle optimization messages!", cause);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Received message: {}", message);
            }
        }
    }

    @Override
    public void handleOptimizationMessages(int consensusInstance, List<OptimizationMessage> optimizationMessages) {
        // Messages that arrive after a stop are dropped without logging; otherwise each one is
        // passed on in list order.
        if (!isRunning.get()) { return; }

        for (OptimizationMessage optimizationMessage : optimizationMessages) {
            optimizationManager.handleMessage(consensusInstance, optimizationMessage);
        }
    }
}
