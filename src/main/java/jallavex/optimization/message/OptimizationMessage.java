/*
 * Marks a JallaVexMessage that belongs to a numbered optimization iteration.
 */
package jallavex.optimization.message;

import jallavex.communication.message.JallaVexMessage;

public interface OptimizationMessage extends JallaVexMessage {
    int getOptimizationIteration();
}
