/*
 * Adds a fixed correlation identifier to a node latency measurement; ClientLatencyMeasurements
 * writes it onto marked messages and probes to tie them to one round.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;

import lombok.Getter;

public abstract class CorrelatedLatencyMeasurement extends NodeLatencyMeasurement {
  private static final long serialVersionUID = 7420698830588365041L;
  
  @Getter
  protected final int correlationIdentifier;
  
  public CorrelatedLatencyMeasurement(NodeIdentifier source, int optimizationIteration, int correlationIdentifier) {
    super(source, optimizationIteration);
    this.correlationIdentifier = correlationIdentifier;
  }

}
