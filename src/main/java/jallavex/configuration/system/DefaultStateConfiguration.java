/*
 * Builds state-management settings from a key-value map: whether state transfer is on, the local
 * and global checkpoint periods, and flags for logging and checkpoint persistence. Each key is
 * removed from the map when read. Missing keys get defaults: state transfer and logging on, every
 * disk, sync and parallel flag off, checkpoint period 1024 and global period 120000. Flags go
 * through Boolean.parseBoolean, so only "true" in any letter case turns one on, and a value such
 * as "yes" turns it off without error. A non-numeric period aborts with
 * UncheckedJallaVexException.
 */
package jallavex.configuration.system;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.ConfigurationPart;

import java.util.HashMap;
import java.util.Map;

public class DefaultStateConfiguration extends ConfigurationPart implements StateConfiguration {

	private static final long serialVersionUID = 7143572472180023930L;

	protected final boolean stateTransferEnabled;

	protected final int checkpointPeriod;

	protected final boolean useLog;

	protected final boolean logToDisk;

	protected final boolean parallelLog;

	protected final boolean syncLog;

	protected final boolean ckpsToDisk;

	protected final boolean syncCkp;

	protected final int globalCheckpointPeriod;

	public DefaultStateConfiguration () {

		this (new HashMap<> (0));

	}

	public DefaultStateConfiguration (Map<String, String> configurations) {

		try {

			//stateTransferEnabled
			String config = configurations.remove ("system.totalordermulticast.state_transfer");

			// Unlike the disk flags below, a missing key here turns state transfer on.
			if (config == null)
				this.stateTransferEnabled = true;
			else
				this.stateTransferEnabled = Boolean.parseBoolean (config);


			//check point periode
			config = configurations.remove ("system.totalordermulticast.checkpoint_period");

			// There is no range check, so 0 or a negative period is stored as given.
			if (config == null)
				this.checkpointPeriod = 1024;
			else
				this.checkpointPeriod = Integer.parseInt (config);

			//to log
			config = configurations.remove ("system.totalordermulticast.log");

			// The flags are read independently, and nothing here rejects combinations such as
			// sync_log true with log_to_disk false.
			if (config != null)
				this.useLog = Boolean.parseBoolean (config);
			else
				this.useLog = true;


			//to log parallel
			config = configurations.remove ("system.totalordermulticast.log_parallel");

			if (config != null)
				this.parallelLog = Boolean.parseBoolean (config);
			else
				this.parallelLog = false;


			//to log to disk
			config = configurations.remove ("system.totalordermulticast.log_to_disk");

			if (config != null)
				this.logToDisk = Boolean.parseBoolean (config);
			else
				this.logToDisk = false;


			//to sync log
			config = configurations.remove ("system.totalordermulticast.sync_log");

			if (config != null)
				this.syncLog = Boolean.parseBoolean (config);
			else
				this.syncLog = false;


			//to ckp to disk
			config = configurations.remove ("system.totalordermulticast.checkpoint_to_disk");

			if (config == null)
				this.ckpsToDisk = false;
			else
				this.ckpsToDisk = Boolean.parseBoolean (config);


			//to sync after ckp
			config = configurations.remove ("system.totalordermulticast.sync_ckp");

			if (config == null)
				this.syncCkp = false;
			else
				this.syncCkp = Boolean.parseBoolean (config);


			//global ckp period
			config = configurations.remove ("system.totalordermulticast.global_checkpoint_period");

			// The global period default is its own fixed value and is not derived from
			// checkpointPeriod.
			if (config == null)
				this.globalCheckpointPeriod = 120000;
			else
				this.globalCheckpointPeriod = Integer.parseInt (config);

		}catch (Exception cause) {
			throw new UncheckedJallaVexException ("Could not parse state configuration!", cause);
		}

		//Unknown parameters are ignored.

	}

	@Override
	public boolean isStateTransferEnabled () {
		return this.stateTransferEnabled;
	}

	@Override
	public int getCheckpointPeriod () {
		return this.checkpointPeriod;
	}

	@Override
	public int getGlobalCheckpointPeriod () {
		return this.globalCheckpointPeriod;
	}

	@Override
	public boolean isToWriteCkpsToDisk () {
		return this.ckpsToDisk;
	}

	@Override
	public boolean isToWriteSyncCkp () {
		return this.syncCkp;
	}

	@Override
	public boolean isToLog () {
		return this.useLog;
	}

	@Override
	public boolean isToWriteSyncLog () {
		return this.syncLog;
	}

	@Override
	public boolean logToDisk () {
		return this.logToDisk;
	}

	@Override
	public boolean isToLogParallel () {
		return this.parallelLog;
	}

}
