/*
 * Marker interface with no methods that bounds the callback type of aspect actions and executors.
 */
package jallavex.optimization.action;

public interface ActionCallback {

	
}
