/*
 * Base holding a source node and optimization iteration, with a logger named per class, source and
 * iteration.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractLatencyMeasurements {

  protected final Logger logger;
  
  @Getter protected final NodeIdentifier source;
  @Getter protected final int optimizationIteration;
  
  public AbstractLatencyMeasurements(NodeIdentifier source, int optimizationIteration) {
    this.source = source;
    this.optimizationIteration = optimizationIteration;
    // The logger name is the runtime class's canonical name directly followed by the source
    // identifier, a '#' and the iteration.
    this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + source.getIdentifier() + "#" + optimizationIteration);
  }
}
