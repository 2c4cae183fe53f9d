/*
 * Gathers every actor's step workloads, keyed by actor index, and requires all actors to have the
 * same number of steps, which becomes the workload's step count. Callers then fetch one step
 * across several actors or one actor's whole workload. An unknown actor or step raises
 * IllegalArgumentException instead of yielding null.
 */
package de.evrevo.simulation.fluidity.workload;

import de.evrevo.util.log.XmrLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FluidityWorkload {

  protected final XmrLogger logger = XmrLogger.getLogger(getClass());

  protected final Map<Integer, FluidityActorWorkload> workloadsByActor;
  protected final int stepCount;

  public FluidityWorkload(Map<Integer, FluidityActorWorkload> workloadsByActor) {
    this.workloadsByActor = workloadsByActor;

    if (workloadsByActor == null) {
      throw new IllegalArgumentException("Workloads by actor must not be null.");
    }

    // The first actor's step count becomes the reference, and any later actor with a different
    // count stops construction. With actors of 5, 5 and 4 steps, the third throws. An empty map
    // leaves the count at 0.
    int tempStepCount = 0;
    final Set<Integer> stepComparison = new HashSet<>();

    for (Integer actor : workloadsByActor.keySet()) {
      // A null value in the map fails here with NullPointerException.
      int steps = workloadsByActor.get(actor).getStepCount();

      if (stepComparison.isEmpty()) {
        stepComparison.add(steps);
        tempStepCount = steps;
      } else if (!stepComparison.contains(steps)) {
        throw new IllegalArgumentException("Actor " + actor + " has " + steps + " steps, which differs from " + stepComparison.iterator().next() + " steps!");
      }
    }

    this.stepCount = tempStepCount;
  }

  public List<FluidityActorStepWorkload> getActorWorkloadsForStep(int step) {
    // Covers every actor in the map's iteration order. The parser supplies a LinkedHashMap, so
    // that order follows the client configurations.
    return getActorWorkloadsForStep(new ArrayList<Integer>(workloadsByActor.keySet()), step);
  }

  /**
   * Results follow the order of the actors list. One missing actor or step aborts the whole call,
   * and no partial list is returned.
   */
  public List<FluidityActorStepWorkload> getActorWorkloadsForStep(List<Integer> actors, int step) {
    List<FluidityActorStepWorkload> result = new ArrayList<>();

    for (Integer actor : actors) {
      if (!workloadsByActor.containsKey(actor)) {
        throw new IllegalArgumentException("No workloads for actor " + actor + ".");
      }

      if (!workloadsByActor.get(actor).hasStep(step)) {
        throw new IllegalArgumentException("No workload for actor " + actor + " in step " + step + ".");
      }

      result.add(workloadsByActor.get(actor).getStepWorkload(step));
    }

    return result;
  }

  public FluidityActorWorkload getActorWorkload(int actor) {
    if (!workloadsByActor.containsKey(actor)) {
      throw new IllegalArgumentException("No workloads for actor " + actor + ".");
    }

    return workloadsByActor.get(actor);
  }

  public int getNumberOfSteps() {
    return stepCount;
  }

}
