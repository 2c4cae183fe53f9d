/*
 * Read-only view of the checkpoint, state-transfer and log persistence settings.
 */
package jallavex.configuration.system;

public interface StateConfiguration {

	boolean isStateTransferEnabled ();

	int getCheckpointPeriod ();

	boolean isToWriteCkpsToDisk ();
	
	boolean isToWriteSyncCkp ();

	boolean isToLog ();

	boolean isToWriteSyncLog ();

	boolean logToDisk ();

	boolean isToLogParallel ();

	int getGlobalCheckpointPeriod();

}
