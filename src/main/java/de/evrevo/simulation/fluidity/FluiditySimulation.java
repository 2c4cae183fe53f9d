/*
 * Drives one simulated replica through numbered steps. Each step takes that step's actor workloads
 * from the configured workload and advances the client state with them. It then derives replica
 * and system latencies from the new client state, the active nodes of the current group view, the
 * configured latencies and the randomizer, and packages them into a step result. The replica group
 * manager is shared by the optimizer wiring and by reconfigure, so a view established there is the
 * one whose active nodes the next step measures. Steps must arrive as 0, 1, 2 and so on, with no
 * gaps or repeats.
 */
package de.evrevo.simulation.fluidity;

import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.location.management.exploration.OptimizationInstructions;
import jallavex.location.provider.AwsLocationProvider;
import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.OptimizationActionAttacher;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.action.group.DefaultGroupOptimizer;
import jallavex.optimization.action.location.DefaultLocationOptimizer;
import jallavex.optimization.action.location.LocationOptimizer;
import jallavex.optimization.action.provisioning.SimulatedProvisioningOptimizer;

import de.evrevo.simulation.SimulationResult;
import de.evrevo.simulation.fluidity.configuration.FluiditySimulationConfiguration;
import de.evrevo.simulation.fluidity.step.FluidityStepAction;
import de.evrevo.simulation.fluidity.step.FluidityStepResult;
import de.evrevo.simulation.fluidity.workload.FluidityActorStepWorkload;
import de.evrevo.simulation.fluidity.workload.FluidityWorkload;
import de.evrevo.simulation.fluidity.workload.Randomizer;
import de.evrevo.simulation.fluidity.workload.RelativeRandomizer;
import de.evrevo.simulation.xmr.XmrSimulation;
import de.evrevo.util.log.AspectLogger;
import de.evrevo.util.log.XmrLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FluiditySimulation implements XmrSimulation, GroupReconfigurator, OptimizationActionAttacher {

    protected final XmrLogger logger;

    protected final NodeIdentifier self;

    protected final Path configurationDirectory;

    protected final FlexibleConfiguration configuration;

    protected final ReplicaGroupManager groupManager;

    protected final OptimizationManager optimizationManager;

    protected final LocationOptimizer optimizer;

    protected final AwsLocationProvider locationProvider = new AwsLocationProvider();

    protected final FluiditySimulationConfiguration simulationConfiguration;

    protected final FluidityWorkload workload;

    /**
     * Relative randomizer built with factor 0.1 and passed into every latency simulation step.
     */
    protected final Randomizer randomizer;

    /**
     * Index of the last completed step. The value -1 means no step has run yet, so the first step
     * accepted is 0.
     */
    protected int step;

    /**
     * Replaced each step by the object that simulateStep returns, so every step builds on the
     * previous step's client state.
     */
    protected FluidityClientStepState clientState;

    /**
     * Also replaced each step, after the client state, from which it takes its request data.
     */
    protected FluidityLatencyState latencyState;

    protected FluidityStepState state;

    protected SimulationResult result;

    public FluiditySimulation(NodeIdentifier self, Path configurationDirectory, FluiditySimulationConfiguration simulationConfiguration) {
        this.self = self;
        this.logger = AspectLogger.getOptimizationLogger(self, getClass());
        this.logger.info("{} initializes simulator with configuration directory {}.", self.getName(), configurationDirectory);
        this.configurationDirectory = configurationDirectory;
        this.configuration = DefaultFlexibleConfiguration.fromConfigurationDirectory(self, this.configurationDirectory);
        this.groupManager = new ReplicaGroupManager(configuration);
        // This simulation is passed to the group optimizer as its GroupReconfigurator, the type
        // under which reconfigure is implemented below.
        this.optimizer = new DefaultLocationOptimizer(self, groupManager, new DefaultGroupOptimizer(self, groupManager, this), new SimulatedProvisioningOptimizer(self, groupManager));
        this.optimizationManager = new LocationOptimizationManager(groupManager, 0, 0, optimizer, configuration.getLocationOptimizationConfiguration());
        this.simulationConfiguration = simulationConfiguration;
        this.workload = simulationConfiguration.getWorkload();
        this.randomizer = new RelativeRandomizer(0.1);
        this.step = -1;
        this.clientState = new FluidityClientStepState();
        this.latencyState = new FluidityLatencyState(self);
        this.state = new FluidityStepState(groupManager.getCurrentView());
    }

    /**
     * Runs the step after the last completed one, so callers do not need to track the index.
     */
    public FluidityStepResult executeStep(FluidityStepAction action) {
        return executeStep(step + 1, action.getInstructions());
    }

    protected FluidityStepResult executeStep(int step, OptimizationInstructions instructions) {
        // steps must be executed strictly in sequence
        if (step != this.step + 1) throw new IllegalArgumentException("Currently in step " + this.step + "! Can only execute next step " + (this.step + 1) + ", and not step " + step + ".");
        // The counter moves only after the sequence check passes, so a rejected call leaves the
        // step, client and latency state untouched. For example, with this.step at 2 only step 3
        // passes, and 2 or 4 throw.
        this.step++;
        logger.info("{} executes step {}.", self.getName(), step);
        List<FluidityActorStepWorkload> actorWorkloads = workload.getActorWorkloadsForStep(step);
        // Client state must advance first because the latency simulation below reads the new
        // client state.
        clientState = clientState.simulateStep(step, actorWorkloads);
        logger.info(clientState.toString());
        logger.info(clientState.getNodeRequestCounts().toString());
        // Active nodes are copied into a fresh list from the view as it is at this moment, so a
        // reconfiguration between steps changes which replicas the next step measures.
        latencyState = latencyState.simulateStep(step, clientState, new ArrayList<>(groupManager.getCurrentView().getActiveNodes()), simulationConfiguration.getLatencies(), randomizer);
        logger.info(latencyState.getSystemLatencies().toString(false));
        // The result also carries the view current at the end of the step, alongside this step's
        // replica and system latencies.
        FluidityStepResult result = new FluidityStepResult(step, self, latencyState.getReplicaLatencies(), latencyState.getSystemLatencies(), groupManager.getCurrentView());
        return result;
    }

    @Override
    public void attachOptimizationActionPhase(int optimizationIteration, int consensusInstance, OptimizationPlan optimizationPlan, int actionIndex) {
        logger.info("{} attaches optimization phase in optimization iteration {} and consensus instance {} for .", self.getName(), optimizationIteration, consensusInstance);
    }

    @Override
    public void reconfigure(ReconfigurableStandbyGroupView view, int consensusInstance) {
        // Installs the given view in the shared group manager, where the next executeStep reads
        // its active nodes.
        groupManager.establish(view);
    }
}
