/*
 * Runs one replica of a replicated service. The constructor reads a configuration directory and
 * builds a group manager and, if location optimization is enabled, a location optimizer. It then
 * builds a communication system and a total order multicast that matches this replica's role in
 * the current view. Decided batches enter through receiveDecision: the recoverer sees every
 * request, the executor runs the service requests, and replies leave through a reply manager or a
 * replier, depending on the configured number of repliers. reconfigure establishes a new view and
 * swaps or reuses the multicast according to the old and new role. kill and restart tear down and
 * rebuild communication and multicast, and the Init builders collect the executor, recoverer,
 * directory, replier and verifier before build.
 */
package jallavex.service.replica;

import jallavex.UncheckedJallaVexException;
import jallavex.communication.DefaultFlexibleServerCommunicationSystem;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.ServerCommunicationSystem;
import jallavex.communication.client.SendData;
import jallavex.configuration.Configuration;
import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.consensus.DecisionInfo;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.NotOptimizingManager;
import jallavex.optimization.OptimizationActionAttacher;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.action.group.DefaultGroupOptimizer;
import jallavex.optimization.action.location.DefaultLocationOptimizer;
import jallavex.optimization.action.location.LocationOptimizer;
import jallavex.optimization.action.provisioning.DefaultProvisioningOptimizer;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.reconfiguration.VMMessage;
import jallavex.server.FlexExecutable;
import jallavex.server.FlexRecoverable;
import jallavex.server.FlexibleReplier;
import jallavex.service.delivery.FlexibleReplyManager;
import jallavex.state.ServiceState;
import jallavex.state.replica.OptimizedReplicaState;
import jallavex.tom.KillReplicaTask;
import jallavex.tom.MessageContext;
import jallavex.tom.ReplicaContext;
import jallavex.tom.RestartReplicaTask;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.flex.FlexibleTotalOrderMulticast;
import jallavex.tom.flex.PassiveTotalOrderMulticast;
import jallavex.tom.flex.StandbyTotalOrderMulticast;
import jallavex.tom.flex.TotalOrderMulticast;
import jallavex.tom.leaderchange.CertifiedDecision;
import jallavex.tom.server.RequestVerifier;
import jallavex.transition.ReplicaTransition;

import de.evrevo.util.arguments.ObjectArguments;
import de.evrevo.util.log.AspectLogger;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * R and S are only passed on to the recoverer, so subclasses can fix the replica and service state
 * types it works with.
 */
public class GenericFlexibleServiceReplica<R extends OptimizedReplicaState, S extends ServiceState>
		implements FlexibleServiceReplica, GroupReconfigurator, OptimizationActionAttacher {
	protected final AspectLogger logger;
	protected final NodeIdentifier self;
	protected final FlexibleConfiguration configuration;
	protected final ReplicaGroupManager groupManager;
	protected final OptimizationManager optimizationManager;
	/**
	 * Null when location optimization is disabled; the transition path and the reply-manager
	 * listener setup depend on it being set.
	 */
	protected final LocationOptimizer optimizer;
	protected final RequestVerifier requestVerifier;
	/**
	 * Reassigned at each initialization: the builder-given replier if there is one, otherwise a
	 * new FlexibleReplier bound to the communication system just created.
	 */
	protected FlexibleReplier replier;
	protected final FlexibleReplier givenReplier;
	/**
	 * Replaced by a new instance on every call to initializeCommunicationAndTotalOrderMulticast,
	 * which happens at construction and at each restart.
	 */
	protected FlexibleServerCommunicationSystem communication;
	/**
	 * Set to null by kill, restart and clearPreviousTotalOrderMulticast, and replaced when the
	 * replica's role changes.
	 */
	protected TotalOrderMulticast totalOrderMulticast;
	/**
	 * Created only when the configured number of repliers is above zero; sendReplies checks the
	 * same setting to decide between it and the replier.
	 */
	protected FlexibleReplyManager replyManager;
	protected final FlexExecutable executor;
	protected final FlexRecoverable<R, S> recoverer;
	/**
	 * The shutdown thread of an active or transitioning multicast, registered with the runtime
	 * only when shutdown hooks are enabled in the static configuration.
	 */
	protected Thread shutdowHook;

	/**
	 * Self-typed builder base: T is the concrete subclass, so each with method returns that
	 * subclass through self() and calls can be chained before build.
	 */
	protected static abstract class Init<T extends Init<T, R, S>, R extends OptimizedReplicaState, S extends ServiceState> {
		protected final NodeIdentifier self;
		protected FlexExecutable executor;
		protected FlexRecoverable<R, S> recoverer;
		protected String configurationDirectory;
		protected boolean bootstrapFromViewManager;
		protected FlexibleReplier replier;
		protected RequestVerifier requestVerifier;

		protected abstract T self();

		/**
		 * The executor and recoverer go through ObjectArguments.objectNotNull, while the
		 * directory, replier and verifier are taken as given.
		 */
		public Init(int id, String configurationDirectory, FlexExecutable executor,
				FlexRecoverable<R, S> recoverer) {
			this.self = NodeIdentifier.node(id);
			this.executor = ObjectArguments.objectNotNull(executor);
			this.recoverer = ObjectArguments.objectNotNull(recoverer);
			this.configurationDirectory = configurationDirectory;
			this.bootstrapFromViewManager = false;
			this.replier = null;
		}

		/**
		 * Uses the directory "config", which Paths.get later resolves relative to the process
		 * working directory.
		 */
		public Init(int id, FlexExecutable executor, FlexRecoverable<R, S> recoverer) {
			this(id, "config", executor, recoverer);
		}

		public T withExecutor(FlexExecutable executor) {
			this.executor = ObjectArguments.objectNotNull(executor);
			return self();
		}

		public T withRecoverer(FlexRecoverable<R, S> recoverer) {
			this.recoverer = ObjectArguments.objectNotNull(recoverer);
			return self();
		}

		public T withConfigurationDirectory(String configurationDirectory) {
			this.configurationDirectory = configurationDirectory;
			return self();
		}

		public T withBootstrapFromViewManager(boolean bootstrapFromViewManager) {
			this.bootstrapFromViewManager = bootstrapFromViewManager;
			return self();
		}

		/**
		 * Leaving the replier null makes the replica build its own FlexibleReplier on its
		 * communication system at every initialization.
		 */
		public T withReplier(FlexibleReplier replier) {
			this.replier = replier;
			return self();
		}

		/**
		 * May stay null; the value is handed unchanged to each active or transitioning multicast.
		 */
		public T withRequestVerifier(RequestVerifier requestVerifier) {
			this.requestVerifier = requestVerifier;
			return self();
		}

		public abstract GenericFlexibleServiceReplica<R, S> build();
	}

	/**
	 * Concrete builder that fixes both state types to their base types OptimizedReplicaState and
	 * ServiceState.
	 */
	public static class Builder extends Init<Builder, OptimizedReplicaState, ServiceState> {
		public Builder(int id, FlexExecutable executor,
				FlexRecoverable<OptimizedReplicaState, ServiceState> recoverer) {
			super(id, executor, recoverer);
		}

		@Override
		public Builder self() {
			return this;
		}

		@Override
		public GenericFlexibleServiceReplica<OptimizedReplicaState, ServiceState> build() {
			return new GenericFlexibleServiceReplica<>(this);
		}
	}

	/**
	 * The optimization manager comes first; communication and the total order multicast are then
	 * built and started by initializeCommunicationAndTotalOrderMulticast.
	 */
	protected GenericFlexibleServiceReplica(Init<?, R, S> init) {
		this.self = init.self;
		logger = AspectLogger.getOptimizationLogger(self, getClass());
		configuration = DefaultFlexibleConfiguration.fromConfigurationDirectory(self,
				Paths.get(init.configurationDirectory));
		this.executor = init.executor;
		this.recoverer = init.recoverer;
		this.requestVerifier = init.requestVerifier;
		this.givenReplier = init.replier;
		groupManager = new ReplicaGroupManager(configuration);
		// The group and provisioning optimizers get this replica as callback, so optimization
		// actions reach back into reconfigure and attachOptimizationActionPhase.
		if (configuration.getLocationOptimizationConfiguration().isEnabled()) {
			logger.debug("Starting LocationOptimizationManager!");
			logger.enable();
			this.optimizer = new DefaultLocationOptimizer(self, groupManager,
					new DefaultGroupOptimizer(self, groupManager, this),
					new DefaultProvisioningOptimizer(self, groupManager, this, this));
			this.optimizationManager = new LocationOptimizationManager(this.groupManager, 0, 0, this.optimizer,
					configuration.getLocationOptimizationConfiguration());
		} else {
			logger.debug("No OptimizationManager!");
			// Without location optimization the optimization logger is switched off and a
			// NotOptimizingManager fills the manager role.
			logger.disable();
			optimizationManager = new NotOptimizingManager(self);
			optimizer = null;
		}
		// Every field this call reads (optimizer, optimizationManager, requestVerifier, recoverer,
		// givenReplier) must already be assigned at this point.
		initializeCommunicationAndTotalOrderMulticast();
	}

	/**
	 * Order matters. Communication is created before the replier and reply manager that send
	 * through it. The multicast is started and registered as message handler and request receiver
	 * before communication starts, so incoming traffic already has a consumer. Throws if the
	 * replica has none of the active, passive or available roles. Runs at construction and at
	 * each restart, with a new communication system.
	 */
	protected void initializeCommunicationAndTotalOrderMulticast() {
		communication = new DefaultFlexibleServerCommunicationSystem(groupManager);
		replier = givenReplier != null ? givenReplier : new FlexibleReplier(communication);
		// For example, a configured count of 4 builds a reply manager with 4 repliers on the new
		// communication system; a count of 0 leaves replies to the replier.
		if (groupManager.getConfiguration().getCommunicationConfiguration().getNumRepliers() > 0) {
			replyManager = new FlexibleReplyManager(
					groupManager.getConfiguration().getCommunicationConfiguration().getNumRepliers(), communication);
		}
		// The optimization manager observes reply traffic only when location optimization is on
		// and a reply manager exists.
		if (optimizer != null && replyManager != null) {
			replyManager.addCommunicationListener(optimizationManager);
		}
		// Initialize the total order multicast depending on the role of this replica
		// in the current view.
		if (groupManager.getCurrentView().isActive(self)) {
			totalOrderMulticast = new FlexibleTotalOrderMulticast<>(groupManager, communication, optimizationManager,
					this, requestVerifier, recoverer);
			// Only the active role registers a shutdown hook; the passive and standby multicasts
			// get none.
			if (configuration.getStaticConfiguration().isShutdownHookEnabled()) {
				this.shutdowHook = totalOrderMulticast.getShutdownThread();
				Runtime.getRuntime().addShutdownHook(this.shutdowHook);
			}
		} else if (groupManager.getCurrentView().isPassive(self)) {
			totalOrderMulticast = new PassiveTotalOrderMulticast(groupManager, communication, optimizationManager);
		} else if (groupManager.getCurrentView().isAvailable(self)) {
			totalOrderMulticast = new StandbyTotalOrderMulticast(groupManager, communication, optimizationManager);
			// The optimization manager is told separately that this replica is standby, as the
			// standby multicast alone does not carry that.
			optimizationManager.setStandby();
		} else {
			throw new UncheckedJallaVexException("Replica is not active, passive or standby!");
		}
		totalOrderMulticast.start();
		communication.setMessageHandler(totalOrderMulticast);
		communication.setRequestReceiver(totalOrderMulticast);
		communication.start();
		// Active replicas synchronize their execution with the group once the total
		// order multicast is initialized.
		if (groupManager.getCurrentView().isActive(self)) {
			synchronizeExecution();
		}
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}

	public void initializeSingle() {
	}

	/**
	 * Starts the current communication system again; the full initialization already does this
	 * after wiring the multicast.
	 */
	protected void initializeCommunication() {
		communication.start();
	}

	/**
	 * Requires a started multicast; it asks the group for consensus instance synchronization so an
	 * active replica can catch up.
	 */
	protected void synchronizeExecution() {
		totalOrderMulticast.requestConsensusInstanceSynchronization();
	}

	/**
	 * A failed reset is logged and not rethrown, so callers carry on with the communication in
	 * whatever state it was left.
	 */
	protected void clearCommunication() {
		try {
			communication.reset();
		} catch (IOException cause) {
			logger.error("Could not clear communiation!", cause);
		}
	}

	@Override
	public void reconfigure(ReconfigurableStandbyGroupView view, int consensusInstance) {
		// consensusInstance is used only in these log lines; the view itself carries the new
		// membership.
		logger.aspectInfo("{} in {} BEFORE RECONFIG: {}", self, consensusInstance, view.digest());
		// The view must be established first, because reinitialization compares the roles in the
		// current and last views to choose its path.
		this.groupManager.establish(view);
		logger.aspectInfo("{} in {} AFTER RECONFIG: {}", self, consensusInstance, view.digest());
		logger.error("Reinitializing total order multicast on {} with view {}.", self.getName(), view);
		reinitializeTotalOrderMulticast();
		logger.error("Finished reconfiguration.");
	}

	/**
	 * Chooses the path by this replica's role in the new view, checking transitioning first. For
	 * passive, new connections are opened only when the replica was standby before: standby to
	 * passive gives initiate=true, while active to passive gives false. A role matching none of
	 * the four branches changes nothing. An IllegalStateException is thrown when there is no last
	 * view.
	 */
	protected void reinitializeTotalOrderMulticast() {
		if (groupManager.getLastView() == null) {
			throw new IllegalStateException("Cannot reinitialize if last view is null!");
		}
		logger.error("Reinitializing connections and multicast.");
		if (groupManager.getCurrentView().isTransitioning(self)) {
			updateConnections(false);
			reinitializeTransitioningTotalOrderMulticast();
		} else if (groupManager.getCurrentView().isPassive(self)) {
			updateConnections(groupManager.getLastView().isStandby(self));
			reinitializePassiveTotalOrderMulticast();
		} else if (groupManager.getCurrentView().isActive(self)) {
			updateConnections(false);
			reinitializeActiveTotalOrderMulticast();
		} else if (groupManager.getCurrentView().isAvailable(self)) {
			updateConnections(false);
			reinitializeStandbyTotalOrderMulticast();
		}
	}

	protected void updateConnections(boolean initiate) {
		// New group connections are initiated when a standby replica becomes passive;
		// otherwise outdated connections are closed.
		if (initiate) {
			logger.error("Updating server connections.");
			communication.initiateNewGroupConnections();
		} else {
			logger.error("Cloising outdated connections.");
			communication.closeOutdatedGroupConnections();
		}
		logger.error("Updating sender connections.");
		// Sender connections in the optimization manager are refreshed in both branches, after the
		// group connections changed.
		optimizationManager.updateSenderConnections();
	}

	/**
	 * If close throws, the failure is rethrown unchecked and the field keeps the old multicast,
	 * because the null assignment and the hook removal come after close.
	 */
	protected void clearPreviousTotalOrderMulticast() {
		if (totalOrderMulticast != null) {
			try {
				totalOrderMulticast.close();
				totalOrderMulticast = null;
			} catch (IOException cause) {
				throw new UncheckedJallaVexException("Could not close totat order multicast!", cause);
			}
		}
		clearShutdownHook();
	}

	/**
	 * Removes the registered hook from the runtime so a discarded multicast is not run at JVM
	 * shutdown.
	 */
	protected void clearShutdownHook() {
		if (this.shutdowHook != null) {
			Runtime.getRuntime().removeShutdownHook(this.shutdowHook);
		}
	}

	/**
	 * Staying active changes nothing; a coordinator is only noted in the log. Otherwise only a
	 * replica that was transitioning may become active, and it keeps its existing multicast and
	 * calls reinitialize on it, because the transitioning role already runs a
	 * FlexibleTotalOrderMulticast.
	 */
	protected void reinitializeActiveTotalOrderMulticast() {
		if (groupManager.getLastView().isActive(self)) {
			logger.warn("{} was already active. Skipping activation!", self);
			if (groupManager.getCurrentView().getCoordinator().equals(self)) {
				logger.info("{} is the coordinator. Reinitialize the total order multicast!", self);
			}
			return;
		}
		logger.error("{} becomes active.", self.getName());
		if (!groupManager.getLastView().isTransitioning(self)) {
			throw new IllegalStateException("Only transitioning replicas can become active!");
		}
		totalOrderMulticast.reinitialize();
		logger.info("{} transitions to become active.", self.getName());
	}

	/**
	 * Only passive to transitioning is allowed; staying transitioning is skipped. Communication is
	 * paused while the old multicast is closed and a flexible one is built, then it is reset to
	 * deliver to the new multicast. The transition request is queued before start, so the
	 * multicast begins with it. This path reads the optimizer, so location optimization must be
	 * enabled.
	 */
	protected void reinitializeTransitioningTotalOrderMulticast() {
		if (groupManager.getLastView().isTransitioning(self)) {
			logger.warn("{} was already transitioning. Skipping transitioning!", self);
			return;
		}
		if (!groupManager.getLastView().isPassive(self)) {
			throw new IllegalStateException("Only passive replicas can start a transition!");
		}
		logger.error("{} becomes transitioning.", self.getName());
		// Pausing before the old multicast is closed keeps incoming traffic from reaching a
		// handler that is being torn down.
		communication.pause();
		if (totalOrderMulticast != null) {
			logger.info("{} clears previously active total order multicast.", self);
			clearPreviousTotalOrderMulticast();
		}
		totalOrderMulticast = new FlexibleTotalOrderMulticast<>(groupManager, communication, optimizationManager, this,
				requestVerifier, recoverer);
		if (configuration.getStaticConfiguration().isShutdownHookEnabled()) {
			this.shutdowHook = totalOrderMulticast.getShutdownThread();
			Runtime.getRuntime().addShutdownHook(this.shutdowHook);
		}
		try {
			communication.reset(totalOrderMulticast, totalOrderMulticast);
		} catch (IOException cause) {
			// A failed reset is only logged; the new multicast is still given the transition
			// request and started.
			logger.error("Could not reset communiation!", cause);
		}
		// The optimizer holds the pending transition, whose iteration, consensus instance and
		// callback are passed on unchanged.
		ReplicaTransition replicaTransition = this.optimizer.retrieveTransition();
		totalOrderMulticast.requestReplicaTransition(replicaTransition.getOptimizationIteration(),
				replicaTransition.getConsensusInstance(), replicaTransition.getCallback());
		totalOrderMulticast.start();
	}

	/**
	 * Any role other than passive in the last view, such as active or standby, leads here to a
	 * fresh passive multicast; staying passive is skipped.
	 */
	protected void reinitializePassiveTotalOrderMulticast() {
		if (groupManager.getLastView().isPassive(self)) {
			logger.warn("{} was already passive. Skipping passivation!", self);
			return;
		}
		logger.error("{} becomes passive.", self.getName());
		communication.pause();
		if (totalOrderMulticast != null) {
			logger.info("{} clears previously active total order multicast.", self);
			clearPreviousTotalOrderMulticast();
		}
		totalOrderMulticast = new PassiveTotalOrderMulticast(groupManager, communication, optimizationManager);
		try {
			communication.reset(totalOrderMulticast, totalOrderMulticast);
		} catch (IOException cause) {
			logger.error("Could not reset communiation!", cause);
		}
		totalOrderMulticast.start();
	}

	protected void reinitializeStandbyTotalOrderMulticast() {
		// Switches when the replica was a group member in the last view or was not available
		// there. For example, active in the last view gives isAnyMember true, so it switches;
		// available but not a member means it was already standby, so nothing is done.
		if (groupManager.getLastView().isAnyMember(self) || !groupManager.getLastView().isAvailable(self)) {
			logger.error("{} goes into standby.", self);
			communication.pause();
			if (totalOrderMulticast != null) {
				logger.info("{} clears previously active total order multicast.", self);
				clearPreviousTotalOrderMulticast();
			}
			totalOrderMulticast = new StandbyTotalOrderMulticast(groupManager, communication, optimizationManager);
			optimizationManager.setStandby();
			try {
				communication.reset(totalOrderMulticast, totalOrderMulticast);
			} catch (IOException cause) {
				logger.error("Could not reset communiation!", cause);
			}
			totalOrderMulticast.start();
			return;
		}
		logger.warn("{} was already in standby. Skipping shut down!", self);
	}

	@Override
	@Deprecated
	public void joinMsgReceived(VMMessage msg) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	/**
	 * Read-only requests skip consensus: they run unordered and are answered at once.
	 */
	@Override
	public final void receiveReadonlyMessage(TOMMessage message, MessageContext messageContext) {
		sendReplies(executeUnorderedRequest(message.getContent(), messageContext));
	}

	/**
	 * Each close failure is logged rather than thrown, so the multicast is still closed when
	 * closing communication fails. The communication reference is kept, and a later restart
	 * replaces it.
	 */
	@Override
	public void kill() {
		try {
			communication.close();
		} catch (Exception cause) {
			logger.error("Could not close replica communication!", cause);
		}
		if (totalOrderMulticast != null) {
			try {
				totalOrderMulticast.close();
			} catch (IOException cause) {
				logger.error("Could not close total order multicast!", cause);
			}
			totalOrderMulticast = null;
		}
		logger.info("Replica {} closed!", self);
	}

	/**
	 * With asynchronously set, the kill runs on a new thread named KillReplicaTask and this call
	 * returns at once.
	 */
	public void kill(boolean asynchronously) {
		if (asynchronously) {
			new Thread(new KillReplicaTask(this), "KillReplicaTask").start();
		} else {
			this.kill();
		}
	}

	@Override
	public void restart() {
		// Restarts with no down time.
		restart(0L);
	}

	public void restart(boolean asynchronously) {
		if (asynchronously) {
			new Thread(new RestartReplicaTask(this), "RestartReplicaTask").start();
		} else {
			this.restart();
		}
	}

	/**
	 * With asynchronously set, the restart and its down time run on a new RestartReplicaTask
	 * thread.
	 */
	public void restart(long downTimeMs, boolean asynchronously) {
		if (asynchronously) {
			new Thread(new RestartReplicaTask(this, downTimeMs), "RestartReplicaTask").start();
		} else {
			this.restart(downTimeMs);
		}
	}

	/**
	 * A replica that still runs is killed first. A downTimeMs of 0 skips the wait; a negative
	 * value makes Thread.sleep throw before reinitialization. An interrupt only ends the wait early
	 * and is logged; the restart still proceeds. The replica then gets a new communication system
	 * and the multicast for its role in the current view, as at construction; an active replica
	 * catches up by state transfer.
	 */
	@Override
	public void restart(long downTimeMs) {
		// Both references must be non-null for a kill, so a replica already killed (its multicast
		// is null) is not closed a second time.
		if (totalOrderMulticast != null && communication != null) {
			logger.info("Shutting down replica at {}!", self);
			kill();
		}
		logger.info("Waiting {} ms before restarting replica!", downTimeMs);
		try {
			Thread.sleep(downTimeMs);
		} catch (InterruptedException ignore) {
			logger.error("Interruption while joining threads", ignore);
		}
		logger.info("Restarting replica!");
		// Cleared so the rebuild starts from no multicast, even when kill was skipped.
		totalOrderMulticast = null;
		initializeCommunicationAndTotalOrderMulticast();
	}

	/**
	 * The executor answers directly from the request bytes. For UNORDERED_HASHED_REQUEST the
	 * reply's sender is the request's reply server, otherwise this replica's identifier. The reply
	 * carries the group manager's index, goes to the original sender, and keeps the original
	 * request and its consensus id.
	 */
	protected SendData executeUnorderedRequest(byte[] serviceRequest, MessageContext messageContext) {
		byte[] serviceResponse = executor.executeUnordered(serviceRequest, messageContext);
		TOMMessage originalRequest = messageContext.recreateTOMMessage(serviceRequest);
		return new SendData(
				new TOMMessage(
						originalRequest.getReqType() == TOMMessageType.UNORDERED_HASHED_REQUEST
								? originalRequest.getReplyServer()
								: self.getIdentifier(),
						originalRequest.getSession(), originalRequest.getSequence(), originalRequest.getOperationId(),
						serviceResponse, groupManager.getIndex(), originalRequest.getReqType()),
				NodeIdentifier.node(originalRequest.getSender()), originalRequest, messageContext.getConsensusId());
	}

	@Override
	@Deprecated
	public final ReplicaContext getReplicaContext() {
		throw new UnsupportedOperationException(
				"Be more specific in what you want! Maybe you just want to retrieve the configuration.");
	}

	@Override
	@Deprecated
	public ServerCommunicationSystem getServerCommunicationSystem() {
		throw new UnsupportedOperationException("Get the communication system by yourself!");
	}

	@Override
	public int getId() {
		return this.self.getIdentifier();
	}

	/**
	 * Delivers a decided batch in two stages. The recoverer gets every request of the decision
	 * with its context, and then only the proposal's service messages go to the executor. For
	 * example, a decision with 3 requests, 2 of them service messages, gives the recoverer 3
	 * commands and the executor 2.
	 */
	@Override
	public void receiveDecision(int consensusInstance, int regency, int leader, FlexibleDecision decision) {
		logger.debug("InfoEnabled {}", logger.isInfoEnabled());
		if (logger.isInfoEnabled())
			logger.debug("Sending decision {} to service for consensus {}.", decision.print(false), consensusInstance);
		else
			logger.info("Sending decision {} to service for consensus {}.", decision, consensusInstance);
		// Maps each request object to its position, so the service-message loop below can reuse
		// the context already built for it.
		Map<TOMMessage, Integer> requestIdMapping = new HashMap<>();
		TOMMessage firstRequest = decision.getFirstMessageProposed();
		byte[][] commands = new byte[decision.getDeserializedValue().length][];
		MessageContext[] contexts = new MessageContext[decision.getDeserializedValue().length];
		for (int i = 0; i < commands.length; i++) {
			TOMMessage request = decision.getDeserializedValue()[i];
			commands[i] = request.getContent();
			// Every context carries the first proposed request's timestamp and the decision's
			// proof, so all requests of the batch see the same time and consensus data.
			contexts[i] = new MessageContext(request.getSender(), request.getViewID(), request.getReqType(),
					request.getSession(), request.getSequence(), request.getOperationId(), request.getReplyServer(),
					request.serializedMessageSignature, firstRequest.timestamp, request.numOfNonces, request.seed,
					regency, leader, consensusInstance, decision.getProof(), firstRequest, false);
			request.deliveryTimeNs = System.nanoTime();
			requestIdMapping.put(request, i);
		}
		recoverer.onBatchDelivered(consensusInstance, commands, contexts);
		List<TOMMessage> messagesForBatch = new ArrayList<>();
		List<MessageContext> consensusContexts = new ArrayList<>();
		for (TOMMessage request : decision.getProposal().getServiceMessages()) {
			logger.debug(
					"Processing message {} from client {} with sequence number {} for session {} decided in consensus {}.",
					request, request.getSender(), request.getSequence(), request.getSession(), consensusInstance);
			// A view mismatch is only logged here; the reply is corrected with the current view
			// during batch execution.
			if (!request.getViewID().isClientServerEqual(decision.getProposal().getViewIndex())) {
				logger.warn("The view {} of client {} does not match the proposal view {}.", request.getViewID(),
						request.getSender(), groupManager.getCurrentView().getIndex());
			}
			logger.debug("Batching request from {}", request.getSender());
			// Each service message must be one of the decision's deserialized requests; otherwise
			// the lookup yields null and unboxing it throws.
			consensusContexts.add(contexts[requestIdMapping.get(request)]);
			messagesForBatch.add(request);
		}
		if (messagesForBatch.size() > 0) {
			byte[][] serviceCommands = new byte[messagesForBatch.size()][];
			MessageContext[] serviceContexts = new MessageContext[messagesForBatch.size()];
			for (int i = 0; i < messagesForBatch.size(); i++) {
				serviceCommands[i] = messagesForBatch.get(i).getContent();
				serviceContexts[i] = consensusContexts.get(i);
			}
			logger.debug("Sending {} request to the service for execution.", serviceCommands.length);
			SendData[] replies = executeRequestBatch(messagesForBatch.toArray(new TOMMessage[messagesForBatch.size()]),
					serviceCommands, serviceContexts, decision.getInfo());

			// A null result sends nothing.
			if (replies != null) {
				sendReplies(replies);
			}
		}
	}

	/**
	 * Builds one reply per executor response in request order, each with this replica's identifier
	 * and the decision's view index. When the client's view differs from the current view, the
	 * current view is attached to the reply so the client can learn it. Only the first request is
	 * checked for a missing decision time.
	 */
	protected SendData[] executeRequestBatch(TOMMessage[] messages, byte[][] serviceRequests,
			MessageContext[] consensusContexts, DecisionInfo info) {
		SendData[] replies = new SendData[serviceRequests.length];
		byte[][] serviceResponses = executor.executeBatch(serviceRequests, consensusContexts);
		for (int i = 0; i < serviceResponses.length; i++) {
			TOMMessage originalRequest = messages[i];
			if (i == 0 && originalRequest.decisionTimeNs == 0) {
				logger.warn("Decision time on request {} not set!", originalRequest);
			}
			replies[i] = new SendData(
					new TOMMessage(self.getIdentifier(), originalRequest.getSession(), originalRequest.getSequence(),
							originalRequest.getOperationId(), serviceResponses[i], info.getViewIndex(),
							originalRequest.getReqType()),
					NodeIdentifier.node(originalRequest.getSender()), originalRequest,
					consensusContexts[i].getConsensusId());
			if (!originalRequest.getViewID().isClientServerEqual(groupManager.getCurrentView().getIndex())) {
				logger.warn("The view {} of client {} does not match current decision view {}.",
						originalRequest.getViewID(), originalRequest.getSender(),
						groupManager.getCurrentView().getIndex());
				replies[i].getReply().setView(groupManager.getCurrentView());
			}
		}
		return replies;
	}

	/**
	 * Checks the replier count for each reply, the same test that decided at initialization
	 * whether a reply manager exists.
	 */
	protected void sendReplies(SendData... sends) {
		for (SendData send : sends) {
			if (groupManager.getConfiguration().getCommunicationConfiguration().getNumRepliers() > 0) {
				logger.debug("Sending reply {} to {} with sequence {} and operation id {} using the reply manager.",
						send, send.getTarget(), send.getReply().getSequence(), send.getReply().getOperationId());
				replyManager.send(send);
			} else {
				logger.debug("Sending reply {} to {} with sequence {} and operation id {} using the replier.", send,
						send.getTarget(), send.getReply().getSequence(), send.getReply().getOperationId());
				replier.manageReply(send);
			}
		}

	}

	/**
	 * Proposals only trigger debug logging; execution waits for the decision.
	 */
	@Override
	public void receivePropose(int consensusInstance, Proposal proposal) {
		if (logger.isDebugEnabled())
			logger.debug("Sending proposal {} to service for consensus {}.", proposal.print(false), consensusInstance);
	}

	/**
	 * Messages are passed on in list order, all with the same consensus instance.
	 */
	@Override
	public void handleOptimizationMessages(int consensusInstance, List<OptimizationMessage> optimizationMessages) {
		for (OptimizationMessage message : optimizationMessages) {
			optimizationManager.handleMessage(consensusInstance, message);
		}
	}

	@Override
	public NodeIdentifier getIdentifier() {
		return self;
	}

	@Override
	@Deprecated
	public void receiveMessages(int[] consId, int[] regencies, int[] leaders, CertifiedDecision[] cDecs,
			TOMMessage[][] requests) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	/**
	 * Passes the action phase straight to the optimization manager, which keeps the optimization
	 * state.
	 */
	@Override
	public void attachOptimizationActionPhase(int optimizationIteration, int consensusInstance,
			OptimizationPlan optimizationPlan, int actionIndex) {
		this.optimizationManager.attachOptimizationActionPhase(optimizationIteration, consensusInstance,
				optimizationPlan, actionIndex);
	}
}
