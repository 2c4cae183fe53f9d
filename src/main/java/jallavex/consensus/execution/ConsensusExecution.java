/*
 * Exposes queries on consensus progress: the running instance, the last decided one, whether
 * execution runs, and per-instance consensus objects.
 */
package jallavex.consensus.execution;

import jallavex.consensus.Consensus;

public interface ConsensusExecution {

    int getCurrentlyExecutingConsensusInstance();

    int getLastDecidedConsensusInstance();

    boolean isConsensusExecutionRunning();

    Consensus getConsensus(int currentConsensusInstance);
}
