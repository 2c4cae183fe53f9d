package jallavex.tom.core;

/**
 * Empty interface. ExecutionManager returns jallavex.consensus.roles.Proposer instead.
 */
public interface Proposer {

}
