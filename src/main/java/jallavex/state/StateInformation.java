package jallavex.state;

/**
 *
 * Interface to be implemented by all state information.
 *
 */
public interface StateInformation {

}
