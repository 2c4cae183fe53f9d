/*
 * Contract for components that report whether they are retrieving state.
 */
package jallavex.state;

public interface StateHandling {

	public boolean isRetrievingState();

}
