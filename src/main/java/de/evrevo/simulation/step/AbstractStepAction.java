/*
 * Concrete class with no fields or methods; it adds no behavior to anything that extends it.
 */
package de.evrevo.simulation.step;

public class AbstractStepAction {
}
