/*
 * Gathers latency samples reported by many source nodes, keyed by source, each source holding
 * per-target lists of samples. The two store overloads merge either a whole sample set or one
 * sample per target into the source's entry, creating the entry on first sight. The reductions
 * collapse each source's lists by median or mean into OneToManyNodeLatencies. They wrap these,
 * together with the largest maximum latency among them, in a ManyToManyNodeLatencies, and
 * getResult uses the mean.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;
import jallavex.location.latencies.OneToManyNodeLatencies;
import jallavex.optimization.latencies.ManyToManyNodeLatencies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManyToManyNodesLatencyMeasurements extends NodeLatencyMeasurement {
  private static final long serialVersionUID = -8456265825479862539L;

  protected final Map<NodeIdentifier, OneToManyNodesLatencyMeasurements> nodeToNodesMeasurements = new HashMap<>();
  
  public ManyToManyNodesLatencyMeasurements(NodeIdentifier self, int optimizationInterval) {
    super(self, optimizationInterval);
  }

  public void store(OneToManyNodesLatencyMeasurements measurements) {
    // The first set for a source is stored by reference, not copied, so later merges for that
    // source append to lists inside the caller's object.
    if (!this.nodeToNodesMeasurements.containsKey(measurements.getSource())) {
      this.nodeToNodesMeasurements.put(measurements.getSource(), measurements);
    } else {
      OneToManyNodesLatencyMeasurements ownMeasurements = this.nodeToNodesMeasurements.get(measurements.getSource());
      // Lists for targets new to this source are created first, then all incoming samples are
      // appended; duplicate samples are kept.
      for (NodeIdentifier target : measurements.getNodeToNodeMeasurements().keySet()) {
        if (!ownMeasurements.getNodeToNodeMeasurements().containsKey(target)) {
          ownMeasurements.getNodeToNodeMeasurements().put(target, new ArrayList<>());
        }
        
        ownMeasurements.getNodeToNodeMeasurements().get(target).addAll(measurements.getNodeToNodeMeasurements().get(target));
      }
    }
  }
  
  public void store(OneToManyNodesLatencyMeasurement measurements) {
    if (!this.nodeToNodesMeasurements.containsKey(measurements.getSource())) {
      this.nodeToNodesMeasurements.put(measurements.getSource(), new OneToManyNodesLatencyMeasurements(measurements.getSource(), this.optimizationIteration));
    }
    
    OneToManyNodesLatencyMeasurements ownMeasurements = this.nodeToNodesMeasurements.get(measurements.getSource());
    // Each target contributes exactly one sample, appended to that target's list for the source.
    for (NodeIdentifier target : measurements.getLatencyMeasurements().keySet()) {
      if (!ownMeasurements.getNodeToNodeMeasurements().containsKey(target)) {
        ownMeasurements.getNodeToNodeMeasurements().put(target, new ArrayList<>());
      }
      
      ownMeasurements.getNodeToNodeMeasurements().get(target).add(measurements.getLatencyMeasurements().get(target));
    }
  }
  
  public ManyToManyNodeLatencies getMedianReduction() {
    return this.getMedianReduction(new ArrayList<>(this.nodeToNodesMeasurements.keySet()));
  }
  
  /**
   * The list selects source nodes, which are this map's keys, and nodes not present are skipped.
   * max starts at -1 and stays there when no listed node is present; e.g. sources with maxima 30
   * and 45 give 45.
   */
  public ManyToManyNodeLatencies getMedianReduction(List<? extends NodeIdentifier> targets) {
    Map<NodeIdentifier, OneToManyNodeLatencies> latencies = new HashMap<>();
    int max = -1;
    
    for (NodeIdentifier target : targets) {
      if (this.nodeToNodesMeasurements.containsKey(target)) {
        OneToManyNodeLatencies targetLatencies = this.nodeToNodesMeasurements.get(target).getMedianReduction();
        latencies.put(target, targetLatencies);
        
        if (targetLatencies.getMaxLatency() > max) {
          max = targetLatencies.getMaxLatency();
        }
      }
    }
    
    return new ManyToManyNodeLatencies(this.source, this.optimizationIteration, latencies, max);
  }
  
  public ManyToManyNodeLatencies getMeanReduction() {
    return this.getMeanReduction(new ArrayList<>(this.nodeToNodesMeasurements.keySet()));
  }
  
  /**
   * Same selection and maximum rule as the median variant, but each source is reduced by mean.
   */
  public ManyToManyNodeLatencies getMeanReduction(List<? extends NodeIdentifier> targets) {
    Map<NodeIdentifier, OneToManyNodeLatencies> latencies = new HashMap<>();
    int max = -1;
    
    for (NodeIdentifier target : targets) {
      if (this.nodeToNodesMeasurements.containsKey(target)) {
        OneToManyNodeLatencies targetLatencies = this.nodeToNodesMeasurements.get(target).getMeanReduction();
        latencies.put(target, targetLatencies);
        
        if (targetLatencies.getMaxLatency() > max) {
          max = targetLatencies.getMaxLatency();
        }
      }
    }
    
    return new ManyToManyNodeLatencies(this.source, this.optimizationIteration, latencies, max);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(String.format("%s (%s, %d)", this.getClass().getSimpleName(), this.source.getName(), this.optimizationIteration));
    
    sb.append(" [ ");
    // Each source's measurements go on a new line, and entries after the first start with ", ".
    if (this.nodeToNodesMeasurements.size() > 0) {
      String separator = "";
      for (OneToManyNodesLatencyMeasurements measurements : this.nodeToNodesMeasurements.values()) {
        sb.append(String.format("%n%s%s", separator, measurements.toString()));
        separator = ", ";
      }
    } else {
      sb.append("NO MEASUREMENTS");
    }
    sb.append(" ]");
    
    return sb.toString();
  }

  @Override
  public ManyToManyNodeLatencies getResult() {
    //result is always aggregated by the mean
    return this.getMeanReduction();
  }
}
