/*
 * Serializable base for latency measurements: it fixes the source node and optimization iteration,
 * creates a logger per class and source, and leaves the result type to subclasses through
 * getResult.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NodeLatencyMeasurement implements Serializable {
  private static final long serialVersionUID = 7420698830588365041L;
  
  protected final Logger logger;
  
  @Getter
  protected final NodeIdentifier source;
  @Getter
  protected final int optimizationIteration;
  
  public NodeLatencyMeasurement(NodeIdentifier source, int optimizationIteration) {
    this.source = source;
    this.optimizationIteration = optimizationIteration;
    // The logger name is the runtime class's canonical name, a dot and the source identifier, e.g.
    // source 1001 gives ...ClientLatencyMeasurements.1001.
    this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + "." + source.getIdentifier());
  }
  
  public abstract Object getResult();
}
