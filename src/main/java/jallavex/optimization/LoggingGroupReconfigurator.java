package jallavex.optimization;

import jallavex.group.ReconfigurableStandbyGroupView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link GroupReconfigurator} that only prints out the given {@link ReconfigurableStandbyGroupView}
 * .
 */
public class LoggingGroupReconfigurator implements GroupReconfigurator {

	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Write-only implementation, does not apply the new {@link ReconfigurableStandbyGroupView} to the group!
	 */
	@Override
	public void reconfigure(ReconfigurableStandbyGroupView groupView, int consensusInstance) {
		// Neither the group nor the consensus instance is changed; a null groupView is only logged
		// as null.
		logger.info("Reconfigure to group view {} in consensus instance {}.", groupView, consensusInstance);
	}

}
