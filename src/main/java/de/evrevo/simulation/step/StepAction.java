package de.evrevo.simulation.step;

/**
 * XmrStepAction extends this, and XmrSimulationExecutionFactory bounds its action type by it.
 */
public interface StepAction {
    /*
    marker interface for the actions given as parameters to simulation steps.
     */
}
