package jallavex.reconfiguration.views;

/**
 * Defines a generic view storage interface.
 */
public interface ViewStorage {

	/**
	 * Reports success as a boolean instead of throwing.
	 */
	boolean storeView(LegacyView lv);

	LegacyView readView();

}
