/*
 * Base for latency reports, holding the reporting node, the iteration and a logger whose name
 * joins the concrete class name, the node's identifier, "#" and the iteration.
 */
package jallavex.optimization.latencies;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLatencies implements Serializable {

    private static final long serialVersionUID = -1167339714709502835L;

    protected final Logger logger;
    protected final NodeIdentifier source;
    protected final int optimizationIteration;

    public NodeLatencies(NodeIdentifier source, int optimizationIteration) {
        this.source = source;
        this.optimizationIteration = optimizationIteration;
        // getSource is called here, so source must be assigned before the logger is built.
        logger = LoggerFactory.getLogger(getClass().getCanonicalName() + getSource().getIdentifier() + "#" + optimizationIteration);
    }



    public NodeIdentifier getSource() {
        return source;
    }

    public int getOptimizationIteration() {
        return optimizationIteration;
    }
}
