package jallavex.tom.server;

/**
 * Part of the application that can recover state.
 */
public interface Recoverable {

}
