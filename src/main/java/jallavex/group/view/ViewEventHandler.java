/*
 * Callback through which a holder is told its current view is no longer valid.
 */
package jallavex.group.view;

public interface ViewEventHandler {

	void invalidateView();

}
