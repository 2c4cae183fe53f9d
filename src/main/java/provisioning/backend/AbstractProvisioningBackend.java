package provisioning.backend;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import de.evrevo.util.arguments.ObjectArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.common.ProvisioningFuture;
import provisioning.provisioning.Provisioner;
import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeState;
import provisioning.tasks.ProvisioningException;
import provisioning.tasks.WakeNodeFuture;

/**
 * Base of backends running at a location. Requests are passed on to the local
 * {@link Provisioner}; subclasses supply the server interface in run() and close().
 */
public abstract class AbstractProvisioningBackend implements ProvisioningBackend {

	public enum ActorState {
		PREPARED, RUNNING, CLOSED;
	}

	protected final Logger logger;

	/** Identifier of the location this backend runs at */
	protected final LocationIdentifier identifier;

	/** Provisioner that handles the requests */
	protected final Provisioner provisioner;

	/** Set by the thread running the backend and read by the one closing it */
	protected volatile ActorState state;

	public AbstractProvisioningBackend(LocationIdentifier identifier, Provisioner provisioner) {
		this.identifier = ObjectArguments.objectNotNull(identifier);
		this.provisioner = ObjectArguments.objectNotNull(provisioner);
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + "#" + identifier.identify());
		this.state = ActorState.PREPARED;
	}

	@Override
	public LocationIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public ProvisioningFuture<LocatedNodeIdentifier> deploy(NodeIdentifier node) {
		final ProvisioningFuture<LocatedNodeIdentifier> result = new LocalFuture<>("Deploy" + node.getIdentifier());
		try {
			result.complete(provisioner.deploy(node));
		} catch (ProvisioningException cause) {
			result.fail(cause);
		}
		return result;
	}

	@Override
	public ProvisioningFuture<Void> undeploy(NodeIdentifier node) {
		final ProvisioningFuture<Void> result = new LocalFuture<>("Undeploy" + node.getIdentifier());
		try {
			provisioner.undeploy(node);
			result.complete(null);
		} catch (ProvisioningException cause) {
			result.fail(cause);
		}
		return result;
	}

	@Override
	public WakeNodeFuture wakeNode(NodeIdentifier client, int optimizationIteration, LocationOptimizationPlan optimizationPlan) {
		logger.debug("Passing wake request of {} in optimization iteration {} to provisioner.", client.getName(), optimizationIteration);
		return provisioner.wakeNode(client, optimizationIteration, optimizationPlan);
	}

	@Override
	public AttachNodeFuture attachNode(NodeIdentifier client, int optimizationIteration, AttachNodeState state) {
		logger.debug("Passing attach request of {} in optimization iteration {} to provisioner.", client.getName(), optimizationIteration);
		return provisioner.attachNode(client, optimizationIteration, state);
	}

	/**
	 * Future of a call the provisioner answered synchronously; it is done when returned.
	 */
	protected static class LocalFuture<V> extends ProvisioningFuture<V> {

		public LocalFuture(String taskName) {
			super(taskName);
		}

		@Override
		public void interrupt() {}

	}

}
