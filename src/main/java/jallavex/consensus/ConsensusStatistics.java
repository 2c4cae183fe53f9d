package jallavex.consensus;

/**
 * Placeholder for consensus statistics.
 *
 */
public class ConsensusStatistics {

}
