/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package jallavex.configuration;

public interface ConfigurationEventHandler {}
