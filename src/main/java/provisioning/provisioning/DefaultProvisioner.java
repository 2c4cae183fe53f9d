/*
 * Runs quorum agreement among group nodes that ask this node to wake up and then attach to the
 * group, one round per optimization iteration. A client first calls wakeNode with an optimization
 * plan. Once enough matching plans arrive, every pending wake future for that iteration completes
 * with the agreed plan, and the plan is recorded for the iteration. attachNode only accepts state
 * for an iteration that already has such a recorded plan. When enough matching states arrive, the
 * node reconfigures itself to the agreed view once, attaches the optimization action phase, and
 * completes all pending attach futures.
 */
package provisioning.provisioning;

import jallavex.common.EqualValueSynchronization;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.OptimizationActionAttacher;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.common.ProvisioningFuture;
import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeResult;
import provisioning.tasks.AttachNodeState;
import provisioning.tasks.ProvisioningException;
import provisioning.tasks.WakeNodeFuture;
import provisioning.tasks.WakeNodeResult;

public class DefaultProvisioner implements Provisioner {

    protected final Logger logger;

    protected final NodeIdentifier self;
    protected final OptimizationActionAttacher attacher;
    protected final ReplicaGroupManager groupManager;
    protected final GroupReconfigurator groupReconfigurator;

    /**
     * One agreement per iteration on the wake plan, sized when the iteration is first seen;
     * guarded by wakeLock together with wakingFutures.
     */
    protected final Map<Integer, EqualValueSynchronization<LocationOptimizationPlan>> optimizationPlanQuorums;
    /**
     * Written under wakeLock but read under attachLock, so a synchronized map is used instead of
     * relying on either lock alone.
     */
    protected final Map<Integer, LocationOptimizationPlan> resultingOptimizationPlans;
    /**
     * One agreement per iteration on the attach state; guarded by attachLock together with
     * attachingFutures and attachingTriggers.
     */
    protected final Map<Integer, EqualValueSynchronization<AttachNodeState>> stateQuorums;

    /**
     * Every future handed out for an iteration, so that reaching the quorum can settle the futures
     * of callers that arrived earlier.
     */
    protected final Map<Integer, List<WakeNodeFuture>> wakingFutures;
    protected final ReentrantLock wakeLock;

    protected final Map<Integer, List<AttachNodeFuture>> attachingFutures;
    protected final ReentrantLock attachLock;
    /**
     * Iterations for which reconfiguration and phase attachment have already run, so a later
     * caller after the quorum does not repeat them.
     */
    protected final Set<Integer> attachingTriggers;

    public DefaultProvisioner(final OptimizationActionAttacher attacher, final ReplicaGroupManager groupManager, final GroupReconfigurator groupReconfigurator) {
        this.wakeLock = new ReentrantLock();
        this.attachLock = new ReentrantLock();
        this.attacher = attacher;
        this.groupManager = groupManager;
        this.self = groupManager.getNodeIdentifier();
        // Appending the node identifier gives each node its own logger name.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
        this.groupReconfigurator = groupReconfigurator;
        this.optimizationPlanQuorums = new HashMap<>();
        this.resultingOptimizationPlans = Collections.synchronizedMap(new HashMap<>());
        this.wakingFutures = new HashMap<>();
        this.stateQuorums = new HashMap<>();
        this.attachingFutures = new HashMap<>();
        this.attachingTriggers = new HashSet<>();
    }

    @Override
    public WakeNodeFuture wakeNode(final NodeIdentifier client, final int optimizationIteration, final LocationOptimizationPlan optimizationPlan) {
        final WakeNodeFuture result = new WakeNodeFuture(client, optimizationPlan);
        this.wakeLock.lock();
        try {
            if (!this.optimizationPlanQuorums.containsKey(optimizationIteration)) {
                // The required quorum comes from the fault tolerance of the current view in the
                // first plan to arrive for this iteration.
                this.optimizationPlanQuorums.put(optimizationIteration, new EqualValueSynchronization<>(self, optimizationPlan.getCurrentView().getFaultTolerance().getMajorityQuorum()));
                this.wakingFutures.put(optimizationIteration, new ArrayList<>());
            }
            EqualValueSynchronization<LocationOptimizationPlan> optimizationPlanQuorum = this.optimizationPlanQuorums.get(optimizationIteration);
            List<WakeNodeFuture> futures = this.wakingFutures.get(optimizationIteration);
            // The future is registered before validation, so a rejected one also sits in the list;
            // the completion loops below skip it because it is already done.
            futures.add(result);
            if (!optimizationPlan.getCurrentView().isActive(client))
                return failFuture(result, String.format("Cannot accept optimizations plan from node %s, who is not active in current view %s!", client.getName(), Arrays.toString(this.groupManager.getCurrentView().getActiveNodes().toArray())));
            else if (optimizationPlanQuorum.isQuorumReached() || optimizationPlanQuorum.addValue(client, optimizationPlan)) {
                // Reached either because an earlier call already completed the quorum, in which
                // case this plan is not added, or because adding this client's plan made addValue
                // return true.
                LocationOptimizationPlan resultingPlan = optimizationPlanQuorum.getResult();
                // Only the first agreed plan per iteration is recorded; it is recorded even when
                // the size check below fails, so attachNode can still proceed for this iteration.
                if (!this.resultingOptimizationPlans.containsKey(optimizationIteration))
                    this.resultingOptimizationPlans.put(optimizationIteration, resultingPlan);
                // If the quorum was built smaller than the agreed plan's view requires, the result
                // is rejected: for example, built for 2 responses but the agreed view needs 3, so
                // 2 < 3 and every pending future fails.
                if (optimizationPlanQuorum.getRequiredQuorumSize() < resultingPlan.getCurrentView().getFaultTolerance().getMajorityQuorum()) {
                    logger.warn("Resulting view {} does not match construction view quorum {}!", optimizationPlanQuorum.getResult().getCurrentView(), optimizationPlanQuorum.getRequiredQuorumSize());
                    for (WakeNodeFuture future: new ArrayList<>(futures))
                        if (!future.isDone())
                            future.fail(new ProvisioningException(String.format("Resulting view %s does not macht construction view quorum %d.", optimizationPlanQuorum.getResult().getCurrentView(), optimizationPlanQuorum.getRequiredQuorumSize())));
                } else {
                    logger.info("Reachend quorum of {} responses for {}! Waking node {}.", optimizationPlanQuorum.getRequiredQuorumSize(), optimizationPlanQuorum.getResult(), this.self);
                    // Loops over a copy, so the iteration is unaffected if the list changes while
                    // futures are being completed.
                    for (WakeNodeFuture future: new ArrayList<>(futures))
                        if (!future.isDone())
                            future.complete(new WakeNodeResult(resultingPlan));
                }
            }
        } finally {
            // Unlocking in finally also covers the early return of a failed future.
            this.wakeLock.unlock();
        }
        return result;
    }

    /**
     * Logs the reason and fails the given future with it, returning the same future so callers can
     * return it directly.
     */
    protected <T extends ProvisioningFuture<?>> T failFuture(final T future, final String reason) {
        logger.error(reason);
        future.fail(new ProvisioningException(reason));
        return future;
    }

    @Override
    public AttachNodeFuture attachNode(final NodeIdentifier client, final int optimizationIteration, final AttachNodeState state) {
        // Mirrors wakeNode, but under attachLock and against the plan recorded by a completed wake
        // quorum.
        final AttachNodeFuture result = new AttachNodeFuture(client, state);
        EqualValueSynchronization<AttachNodeState> stateQuorum;
        List<AttachNodeFuture> futures;
        LocationOptimizationPlan optimizationPlan;
        boolean reconfigure = false;
        this.attachLock.lock();
        try {
            if (!this.stateQuorums.containsKey(optimizationIteration)) {
                // Order of calls: without a recorded plan from a reached wake quorum, the first
                // state for the iteration is rejected and no quorum is created.
                if (!this.resultingOptimizationPlans.containsKey(optimizationIteration))
                    return failFuture(result, String.format("Received state %s for optimization iteration %d, but there was no node waked before!", state, optimizationIteration));
                // Sized from the agreed wake plan's view, not from the incoming state.
                this.stateQuorums.put(optimizationIteration, new EqualValueSynchronization<>(self, this.resultingOptimizationPlans.get(optimizationIteration).getCurrentView().getFaultTolerance().getMajorityQuorum()));
                this.attachingFutures.put(optimizationIteration, new ArrayList<>());
            }
            stateQuorum = this.stateQuorums.get(optimizationIteration);
            futures = this.attachingFutures.get(optimizationIteration);
            optimizationPlan = this.resultingOptimizationPlans.get(optimizationIteration);
            futures.add(result);
            // Membership is checked against the recorded plan's current view, not the view carried
            // by the state.
            if (!optimizationPlan.getCurrentView().isActive(client))
                return failFuture(result, String.format("Cannot accept optimizations plan from node %s, who is not active in current view %s!", client.getName(), Arrays.toString(this.groupManager.getCurrentView().getActiveNodes().toArray())));
            else if (stateQuorum.isQuorumReached() || stateQuorum.addValue(client, state)) {
                // Reconfigure only once per optimization iteration
                if (!this.attachingTriggers.contains(optimizationIteration)) {
                    // The first caller to see the quorum reached triggers the reconfiguration; the
                    // iteration is marked so that later callers only complete futures.
                    reconfigure = true;
                    this.attachingTriggers.add(optimizationIteration);
                    logger.warn("Reached quorum of {} responses for {}! Attaching node {} by reconfiguring it to received view.", stateQuorum.getRequiredQuorumSize(), stateQuorum.getResult(), this.self);
                    // Reconfigures this node to the view agreed by the state quorum, while still
                    // holding attachLock.
                    this.groupReconfigurator.reconfigure(stateQuorum.getResult().getView(), -1);
                    // The phase is attached with this call's own action index and the recorded
                    // wake plan.
                    attacher.attachOptimizationActionPhase(optimizationIteration, -1, optimizationPlan, state.getActionIndex());
                }
                // Every still-pending attach future for the iteration gets the agreed view,
                // including those of callers that arrived before the quorum.
                for (AttachNodeFuture future: new ArrayList<>(futures))
                    if (!future.isDone())
                        future.complete(new AttachNodeResult(stateQuorum.getResult().getView()));
            }
        } finally {
            this.attachLock.unlock();
        }
        return result;
    }

    @Override
    public LocatedNodeIdentifier deploy(final NodeIdentifier node) throws ProvisioningException {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public void undeploy(final NodeIdentifier node) throws ProvisioningException {
        throw new UnsupportedOperationException("Not implemented!");
    }

}
