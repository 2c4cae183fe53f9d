/*
 * Read-only view of replica group settings: size, fault bound, and the initial active and passive
 * members.
 */
package jallavex.configuration.system;

public interface GroupConfiguration {

	String getViewStoreClass ();

	int[] getInitialView ();

	boolean isResumePreviousView ();
	
	int getN ();
	
	int getF ();
	
	String getBindAddress ();
	
	boolean isBFT ();
	
	int getPassiveNodeCount ();
	
	int[] getInitialPassiveView ();
	

}
