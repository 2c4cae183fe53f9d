/*
 * Logs, when run, the node's identifier, the index of its current view, the last decided and the
 * currently executing consensus instance, and whether group synchronization is ongoing. The thread
 * name and the logger name both end with the node's identifier, so the output of different nodes
 * can be told apart. Both collaborators are read only inside run, so the logged values are those
 * current when the thread runs, not when it was built.
 */
package jallavex.tom.util;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.tom.flex.TotalOrderMulticast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shutdown hook that logs where the replica's ordering stood when the JVM went down.
 */
public class PrintDebugInfoOnShutdownThread extends Thread {

    protected final Logger logger;
    protected final ReplicaGroupManager groupManager;
    protected final TotalOrderMulticast totalOrderMulticast;

    public PrintDebugInfoOnShutdownThread(ReplicaGroupManager groupManager, TotalOrderMulticast totalOrderMulticast) {
        // The identifier is appended without a separator, so node 12 gives the thread name
        // PrintDebugInfoOnShutdown12.
        super("PrintDebugInfoOnShutdown" + groupManager.getNodeIdentifier().getIdentifier());
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + groupManager.getNodeIdentifier().getIdentifier());
        this.groupManager = groupManager;
        this.totalOrderMulticast = totalOrderMulticast;
    }

    @Override
    public void run() {
        logger.info("Shutdown of {} in view {}. Last decided consensus: {}, currently executing: {}, group synchronization ongoing: {}.",
                groupManager.getNodeIdentifier(), groupManager.getCurrentView().getIndex(),
                totalOrderMulticast.getLastDecidedConsensusInstance(),
                totalOrderMulticast.getCurrentlyExecutingConsensusInstance(),
                totalOrderMulticast.isGroupSynchronizationOngoing());
    }
}
