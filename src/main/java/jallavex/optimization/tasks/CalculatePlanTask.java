/*
 * Computes a location optimization plan for one iteration and sends it out. The constructor only
 * stores its inputs and names the thread and logger after the node identifier. In start, the
 * location manager builds a plan from the group manager, the latencies and the iteration number.
 * The plan is then wrapped, together with this node and the iteration, in a planning message for
 * the sender.
 */
package jallavex.optimization.tasks;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.location.management.DefaultLocationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.message.LocationPlanningMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatePlanTask extends Thread {

    protected final Logger logger;

    protected final NodeIdentifier self;
    protected final ReplicaGroupManager groupManager;
    protected final int optimizationIteration;
    protected final OptimizationSender sender;
    protected final DefaultLocationManager locationManager;
    protected final List<ReplicaLatencies> replicaLatencies;

    public CalculatePlanTask(NodeIdentifier self,
                             ReplicaGroupManager groupManager,
                             int optimizationIteration,
                             OptimizationSender sender,
                             DefaultLocationManager locationManager,
                             List<ReplicaLatencies> replicaLatencies) {
        // Appending the node identifier lets threads for different nodes be told apart; self must
        // be non-null because it is dereferenced here.
        super(CalculatePlanTask.class.getSimpleName() + self.getIdentifier());

        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());

        this.self = self;
        this.groupManager = groupManager;
        this.optimizationIteration = optimizationIteration;
        this.sender = sender;
        this.locationManager = locationManager;
        this.replicaLatencies = replicaLatencies;
    }

    @Override
    public synchronized void start() {
        LocationOptimizationPlan optimizationPlan = locationManager.calculateOptimizationPlan(groupManager,
                replicaLatencies, optimizationIteration);

        logger.info("Sending latencies to replica group.");
        sender.send(new LocationPlanningMessage(self, optimizationIteration, optimizationPlan));
    }
}
