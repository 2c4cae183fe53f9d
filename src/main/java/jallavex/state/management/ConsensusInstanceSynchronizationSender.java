/*
 * ConsensusInstanceSynchronization calls this single method once for each round it opens, passing
 * the round number.
 */
package jallavex.state.management;

public interface ConsensusInstanceSynchronizationSender {

    void sendInstanceSynchronizationRequest(final int synchronizationInstance);

}
