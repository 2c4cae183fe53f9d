/*
 * Serializable contract for one strategy iteration, exposing an int iteration value and its
 * located nodes.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;

import java.io.Serializable;
import java.util.List;

public interface StrategyIteration extends Serializable
{
    public int getIteration();

    public List<LocatedNode> getNodes();
}
