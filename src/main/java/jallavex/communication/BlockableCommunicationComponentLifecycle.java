/*
 * Joins the lifecycle and blocking contracts into one interface.
 */
package jallavex.communication;

public interface BlockableCommunicationComponentLifecycle extends CommunicationComponentLifecycle, CommunicationComponentBlockcycle {
}
