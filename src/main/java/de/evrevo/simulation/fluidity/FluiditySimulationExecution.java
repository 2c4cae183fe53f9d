/*
 * Runs a fluidity simulation either step by step or to completion by wrapping one
 * FluiditySimulation. That simulation is built from the configuration's node identity and
 * configuration directory. The execution keeps its own step counter and passes it explicitly to
 * the simulation. It marks itself finished by creating a result once the counter reaches the
 * workload's number of steps.
 */
package de.evrevo.simulation.fluidity;

import jallavex.location.management.exploration.DefaultOptimizationInstructions;

import de.evrevo.simulation.SimulationResult;
import de.evrevo.simulation.fluidity.configuration.FluiditySimulationConfiguration;
import de.evrevo.simulation.fluidity.step.FluidityStepAction;
import de.evrevo.simulation.fluidity.step.FluidityStepResult;
import de.evrevo.simulation.fluidity.workload.FluidityWorkload;
import de.evrevo.simulation.fluidity.workload.Randomizer;
import de.evrevo.simulation.fluidity.workload.RelativeRandomizer;
import de.evrevo.simulation.xmr.XmrSimulationExecution;
import de.evrevo.util.log.XmrLogger;

import java.util.ArrayList;

public class FluiditySimulationExecution implements XmrSimulationExecution<FluidityStepAction, FluidityStepResult> {

    protected final XmrLogger logger = XmrLogger.getLogger(getClass());

    protected final FluiditySimulationContext context;

    protected final FluiditySimulationConfiguration configuration;

    protected final FluidityWorkload workload;

    protected final Randomizer randomizer;

    /**
     * Index of the next step to run. It starts at 0, which matches the wrapped simulation's
     * initial counter of -1.
     */
    protected int nextStep = 0;

    protected final FluiditySimulation simulation;

    protected FluiditySimulationResult result;

    public FluiditySimulationExecution(FluiditySimulationContext context, FluiditySimulationConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
        this.workload = configuration.getWorkload();
        this.randomizer = new RelativeRandomizer(0.1);
        this.simulation = new FluiditySimulation(configuration.getSelf(), configuration.getXmrConfigurationDirectory(), configuration);
    }

    @Override
    public boolean isFinished() {
        // A non-null result is the only finish marker.
        return result != null;
    }

    @Override
    public void execute() {
        while (!isFinished()) executeStep(new FluidityStepAction(new DefaultOptimizationInstructions(new ArrayList<>())));
        // Each loop pass runs a step with empty optimization instructions until executeStep sets
        // the result. This line then replaces that result with a fresh one.
        this.result = new FluiditySimulationResult();
    }

    @Override
    public FluidityStepResult executeStep(FluidityStepAction action) {
        logger.info("Executing step {} with step action {}.", nextStep, action);
        // Passing nextStep explicitly means the simulation's own sequence check rejects the call
        // if its counter was advanced elsewhere, for example through its single-argument
        // executeStep.
        FluidityStepResult result = simulation.executeStep(nextStep, action.getInstructions());
        nextStep++;
        // For a workload of 3 steps, the result appears after step 2 has run, when nextStep
        // becomes 3.
        if (nextStep == workload.getNumberOfSteps()) this.result = new FluiditySimulationResult();
        return result;
    }

    @Override
    public SimulationResult getResult() {
        return result;
    }
}
