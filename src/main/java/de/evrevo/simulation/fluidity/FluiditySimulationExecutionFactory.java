/*
 * Creates fluidity simulation executions, each with a newly made context. Because create calls
 * initializeContext every time, no context is shared between executions.
 */
package de.evrevo.simulation.fluidity;

import de.evrevo.simulation.fluidity.configuration.FluiditySimulationConfiguration;
import de.evrevo.simulation.fluidity.step.FluidityStepAction;
import de.evrevo.simulation.fluidity.step.FluidityStepResult;
import de.evrevo.simulation.xmr.XmrSimulationExecutionFactory;
import de.evrevo.util.log.XmrLogger;

public class FluiditySimulationExecutionFactory implements XmrSimulationExecutionFactory<FluiditySimulationConfiguration, FluidityStepAction, FluidityStepResult> {

    protected final XmrLogger logger = XmrLogger.getLogger(getClass());

    @Override
    public FluiditySimulationContext initializeContext() {
        logger.info("Initializing XMR simulation context.");
        return new FluiditySimulationContext();
    }

    @Override
    public FluiditySimulationExecution create(FluiditySimulationConfiguration configuration) {
        // The configuration goes straight to the execution, which builds its simulation, workload
        // and step limit from it.
        return new FluiditySimulationExecution(initializeContext(), configuration);
    }
}
