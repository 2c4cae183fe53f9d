package jallavex.configuration.system;

/**
 * Consensus limits. In the default implementation every high mark has a minimum that smaller
 * inputs are raised to.
 */
public interface ConsensusConfiguration {

    /**
     * @return Time to verify a decision in milliseconds
     */
    public int getReplyVerificationTime();

    /**
     * Configuration for the paxos protocol
     *
     * @return Highmark for the paxos protocol
     */
    public int getPaxosHighMark();

    /**
     * Configuration for the view change protocol
     *
     * @return Highmark of the view change consensus protocol
     */
    public int getRevivalHighMark();

    /**
     * Configuration for the timeout protocol
     *
     * @return Highmark for the timeout protocol
     */
    public int getTimeoutHighMark();

}
