/*
 * Builds the replica-group settings from a key-value map: fault model, group size n, tolerated
 * faults f, initial member ids, bind address, view-storage class name, resume flag and passive
 * members. Each key is removed from the map as it is read, so a map shared with other
 * configuration parts ends up holding only the keys nobody used. Later defaults depend on earlier
 * values (n on bft, f on n and bft, the default view on n), so the order of reading matters. Any
 * parse or consistency failure is rethrown as UncheckedJallaVexException.
 */
package jallavex.configuration.system;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.ConfigurationPart;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class DefaultGroupConfiguration extends ConfigurationPart implements GroupConfiguration {

	private static final long serialVersionUID = -3350105455850882680L;

	protected final boolean bft;

	protected final int n;

	protected final int f;

	protected final String bindAddress;

	protected final String viewStoreClass;
	
	protected final int [] initialView;

	protected final boolean resumePreviousView;
	
	protected final int passiveNodeCount;
	protected final int [] initialPassiveView;

	
	public DefaultGroupConfiguration () {
		
		this (new HashMap<> (0));
		
	}

	public DefaultGroupConfiguration (Map<String, String> configurations) {

        try {

			String config = configurations.remove ("system.bft");
			if (config != null)
				this.bft = Boolean.parseBoolean(config);
			else
				this.bft = true;

			config = configurations.remove("system.servers.num");
			if (config != null)
				this.n = Integer.parseInt(config);
			else
				this.n = bft ? 4 : 3;

			config = configurations.remove("system.servers.f");
			if (config != null)
				this.f = Integer.parseInt(config);
			else
				this.f = (bft) ? (int) Math.ceil((this.n - 1) / 3) : (int) Math.ceil((this.n - 1) / 2);

			config = configurations.remove("system.initial.view");
			if (config == null) {
				// The default view lists ids 0 to n - 1, so n = 4 gives [0, 1, 2, 3].
				this.initialView = new int[this.n];
				for (int i = 0; i < this.n; i++) {
					this.initialView[i] = i;
				}
			} else {
				// StringTokenizer skips empty entries, so "0,,2" yields [0, 2]. Spaces are not
				// trimmed, so "0, 1" makes parseInt throw.
				StringTokenizer tokenizer = new StringTokenizer(config, ",");
				this.initialView = new int[tokenizer.countTokens()];
				for (int i = 0; i < this.initialView.length; i++) {
					this.initialView[i] = Integer.parseInt(tokenizer.nextToken());
				}
			}

			config = configurations.remove("system.communication.bindaddress");
			// checks whether there is a valid IPv4 address informed in the configuration,
			// otherwise ""
			Pattern pattern = Pattern
					.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

			if (config != null && pattern.matcher(config).matches()) {
				this.bindAddress = config;
			} else
				this.bindAddress = "";
			
			
			//view storage
			config = configurations.remove("view.storage.handler");
			
			if (config == null)
				this.viewStoreClass = "jallavex.reconfiguration.views.DefaultViewStorage";
			else
				this.viewStoreClass = config;
			
			//should resume from previous view
			config = configurations.remove("system.resume_previous_view");

			if (config == null)
				this.resumePreviousView = false;
			else
				this.resumePreviousView = Boolean.parseBoolean(config);
            
			// initial passive nodes view
			config = configurations.remove("system.servers.passive.initial");
			if (config == null) {
				this.passiveNodeCount = 0;
				this.initialPassiveView = new int[0];
			} else {
				StringTokenizer tokenizer = new StringTokenizer(config, ",");
				this.initialPassiveView = new int[tokenizer.countTokens()];
				for (int i = 0; i < this.initialPassiveView.length; i++) {
					this.initialPassiveView[i] = Integer.parseInt(tokenizer.nextToken());
				}
				this.passiveNodeCount = this.initialPassiveView.length;
			}
			
			config = configurations.remove("system.servers.passive");
			if (config != null) {
				int passiveNum = Integer.parseInt(config);
				// A stated passive count must equal the length of the passive list. With no list
				// the count is 0, so any nonzero value throws.
				if (passiveNum != this.passiveNodeCount) {
					throw new IllegalArgumentException(
							"Number of passive nodes does not match initial passive view!");
				}
			}
			
        }catch (Exception cause) {
            throw new UncheckedJallaVexException ("Could not parse group configuration!", cause);
        }

		//Unknown parameters are ignored.
		
	}

	@Override
	public boolean isBFT () {
		return this.bft;
	}

	@Override
	public int getN () {
		return this.n;
	}

	@Override
	public int getF () {
		return this.f;
	}

	@Override
	public String getBindAddress () {
		return this.bindAddress;
	}

	@Override
	public String getViewStoreClass () {
		return this.viewStoreClass;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes what later callers see.
	 */
	@Override
	public int[] getInitialView () {
		return this.initialView;
	}

	@Override
	public boolean isResumePreviousView () {
		return this.resumePreviousView;
	}

	@Override
	public int getPassiveNodeCount () {
		return this.passiveNodeCount;
	}

	@Override
	public int[] getInitialPassiveView () {
		return this.initialPassiveView;
	}
	
}
