/*
 * Hands out one fixed empty state, created in the constructor, and ignores installs. getState
 * returns the same instance on each call and logs it. installState only logs the offered state and
 * then discards it.
 */
package jallavex.optimization.state;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOptimizationStateProvider implements OptimizationStateProvider {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final OptimizationState state;

    public NoOptimizationStateProvider() {
        this.state = new NoOptimizationState();
    }

    @Override
    public OptimizationState getState() {
        logger.info("Providing optimization state {}.", state);
        return state;
    }

    @Override
    public void installState(OptimizationState state) {
        logger.info("Should install optimization state {}.", state);
    }
}
