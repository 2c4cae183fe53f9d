/*
 * Plans how nodes move between an active view, a passive view and standby so that the active view
 * ends up as the target placement plus fixedActive and the passive view as fixedPassive.
 * getInstructions first derives the join and leave lists from the placements, then picks a
 * possible coordinator handover. It then loops, emitting Provision, Transition, Join, Leave and
 * Swap instructions until no node is left to join either view. After each emitted step, the book*
 * methods update the shared join and leave lists so that the next loop pass sees the new state.
 */
package jallavex.location.management.exploration.instructions;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.placements.CoordinatedPlacement;
import jallavex.location.placements.Placements;

import de.evrevo.util.StringUtils;
import de.evrevo.util.log.AspectLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the placements as inputs and the bookkeeping lists as mutable state; one instance plans
 * from one set of placements.
 */
public class MultiPlacementInstructor {

    /**
     * Created per node and class, so log lines can be traced to the node that computes the plan.
     */
    protected final AspectLogger logger;

    /**
     * The active view should end as this placement joined with fixedActive, and the planned
     * coordinator change comes from its coordinator.
     */
    protected final CoordinatedPlacement targetPlacement;
    /**
     * Only used to tell whether a joining node comes from standby: joiners not found among these
     * nodes are booked as standby joiners.
     */
    protected final CoordinatedPlacement currentPlacement;
    protected final CoordinatedPlacement activePlacement;
    protected final CoordinatedPlacement passivePlacement;

    protected final List<LocatedNode> fixedActive;
    protected final List<LocatedNode> fixedPassive;

    /**
     * These twelve lists are assigned by an initializer and then edited by the book* methods while
     * getInstructions runs; a node is added and later removed by pairs of book calls, so the lists
     * must stay consistent with one another.
     */
    protected List<LocatedNode> joinActive;
    protected List<LocatedNode> joinActiveFromStandby;
    protected List<LocatedNode> joinActiveFromPassive;
    protected List<LocatedNode> leaveActive;
    protected List<LocatedNode> leaveActiveToStandby;
    protected List<LocatedNode> leaveActiveToPassive;
    protected List<LocatedNode> joinPassive;
    protected List<LocatedNode> joinPassiveFromStandby;
    protected List<LocatedNode> joinPassiveFromActive;
    protected List<LocatedNode> leavePassive;
    protected List<LocatedNode> leavePassiveToStandby;
    protected List<LocatedNode> leavePassiveToActive;

    /**
     * The target coordinator to ensure at the end, or null when the active coordinator already
     * matches the target.
     */
    NodeIdentifier coordinator;
    /**
     * A coordinator to ensure before any move when the current coordinator is about to leave the
     * active view, else null.
     */
    NodeIdentifier intermediateCoordinator;

    /**
     * Keeps the fixed lists as passed in; the join and leave lists stay unset until
     * getInstructions initializes them.
     */
    public MultiPlacementInstructor(NodeIdentifier self, CoordinatedPlacement targetPlacement,
                                    CoordinatedPlacement currentPlacement,
                                    CoordinatedPlacement activePlacement, CoordinatedPlacement passivePlacement,
                                    List<LocatedNode> fixedActive, List<LocatedNode> fixedPassive) {
        this.logger = AspectLogger.getOptimizationLogger(self, getClass());

        this.targetPlacement = targetPlacement;
        this.currentPlacement = currentPlacement;
        this.activePlacement = activePlacement;
        this.passivePlacement = passivePlacement;

        this.fixedActive = fixedActive;
        this.fixedPassive = fixedPassive;
    }

    /**
     * Books a completed active-to-passive swap: the node leaves both active-leave lists and both
     * passive-join lists; List.remove drops only the first occurrence, and an absent node is
     * ignored.
     */
    protected void bookFromActiveToPassive(LocatedNode activeToPassive) {
        leaveActiveToPassive.remove(activeToPassive);
        leaveActive.remove(activeToPassive);

        joinPassiveFromActive.remove(activeToPassive);
        joinPassive.remove(activeToPassive);
    }

    /**
     * Books a node that has left active for standby; it was never in a passive list, so only the
     * two active-leave lists change.
     */
    protected void bookFromActiveToStandby(LocatedNode activeRemove) {
        leaveActiveToStandby.remove(activeRemove);
        leaveActive.remove(activeRemove);
    }

    /**
     * Books a completed passive-to-active swap, taking the node off both active-join lists and
     * both passive-leave lists, which shrinks joinActive toward the loop's end.
     */
    protected void bookFromPassiveToActive(LocatedNode passiveToActive) {
        joinActiveFromPassive.remove(passiveToActive);
        joinActive.remove(passiveToActive);

        leavePassiveToActive.remove(passiveToActive);
        leavePassive.remove(passiveToActive);
    }

    /**
     * Books a node that has left passive for standby.
     */
    protected void bookFromPassiveToStandby(LocatedNode passiveRemove) {
        leavePassiveToStandby.remove(passiveRemove);
        leavePassive.remove(passiveRemove);
    }

    /**
     * Books a standby node now on passive; this shrinks joinPassive, one of the two loop
     * conditions.
     */
    protected void bookFromStandbyToPassive(LocatedNode standByToPassive) {
        joinPassiveFromStandby.remove(standByToPassive);
        joinPassive.remove(standByToPassive);
    }

    /**
     * Reroutes a standby-to-active node through passive: it is dropped as a direct standby joiner
     * and recorded as a passive joiner, so the removals in bookFromStandbyToPassive find it during
     * standbyToPassive.
     */
    protected void bookFromStandbyToActiveOverPassiveBefore(LocatedNode standByToActiveOverPassive) {
        joinActiveFromStandby.remove(standByToActiveOverPassive);
        joinPassiveFromStandby.add(standByToActiveOverPassive);
        joinPassive.add(standByToActiveOverPassive);
    }

    /**
     * After the node has reached passive, records it as a passive member that must move to active,
     * so a later loop pass handles it in the joinActiveFromPassive branch and
     * bookFromPassiveToActive can remove these entries.
     */
    protected void bookFromStandbyToActiveOverPassiveAfter(LocatedNode standByToActiveOverPassive) {
        joinActiveFromPassive.add(standByToActiveOverPassive);
        leavePassive.add(standByToActiveOverPassive);
        leavePassiveToActive.add(standByToActiveOverPassive);
    }

    /**
     * Records a standby node that joined passive on its way to active; the added entries are
     * exactly those bookFromPassiveToActive removes afterwards.
     */
    protected void bookFromStandbyToPassiveFirst(LocatedNode standByToActive) {
        joinActiveFromStandby.remove(standByToActive);
        joinActiveFromPassive.add(standByToActive);
        leavePassive.add(standByToActive);
        leavePassiveToActive.add(standByToActive);
    }

    /**
     * Turns a node that was booked to leave active for standby into a passive joiner, so
     * bookFromActiveToPassive can clear it once the active swap is done.
     */
    protected void bookFromActiveToPassiveFirst(LocatedNode activeToStandby) {
        leaveActiveToStandby.remove(activeToStandby);
        joinPassiveFromActive.add(activeToStandby);
        joinPassive.add(activeToStandby);
    }

    /**
     * Adds the node to the passive-leave lists only for the span of its LeavePassive step;
     * bookFinishFromPassiveToStandbyFinally removes it again.
     */
    protected void bookPrepareFromPassiveToStandbyFinally(LocatedNode activeToStandby) {
        leavePassiveToStandby.add(activeToStandby);
        leavePassive.add(activeToStandby);
    }

    protected void bookFinishFromPassiveToStandbyFinally(LocatedNode activeToStandby) {
        leavePassiveToStandby.remove(activeToStandby);
        leavePassive.remove(activeToStandby);
    }

    /**
     * Replaces an active node with a standby node when no passive node is leaving: the standby
     * node is provisioned and joins passive, transitions, swaps onto active, and the replaced node
     * is then on passive and finally leaves it; the passive view grows by one node for the
     * duration and then returns to its size.
     */
    protected void swapActiveAndStandbyOverPassive(List<Instruction> instructions,
                                                   LocatedNode standbyToActive, LocatedNode activeToStandby) {
        // Standby join over passive
        logger.aspectDebug("Preparing provision of {}.", standbyToActive);
        instructions.add(new Provision(standbyToActive));
        logger.aspectDebug("Preparing join of {} on passive.", standbyToActive);
        instructions.add(new JoinPassive(standbyToActive));
        // Bookkeeping follows each instruction so the lists mirror the intermediate state that the
        // next steps assume.
        bookFromStandbyToPassiveFirst(standbyToActive);

        // Standby is ready to take over active position now
        logger.aspectDebug("{} and {} can now swap on active.", activeToStandby, standbyToActive);
        logger.aspectDebug("Preparing transition of {}.", standbyToActive);
        instructions.add(new Transition(standbyToActive));
        logger.aspectDebug("Preparing swap of {} and {} on active.", standbyToActive, activeToStandby);
        instructions.add(new SwapActive(standbyToActive, activeToStandby));

        // Order matters: bookFromActiveToPassiveFirst adds the replaced node to joinPassive, and
        // bookFromActiveToPassive removes it again, so that node also leaves leaveActive.
        bookFromPassiveToActive(standbyToActive);
        bookFromActiveToPassiveFirst(activeToStandby);
        bookFromActiveToPassive(activeToStandby);

        // Final leave passive on standby
        bookPrepareFromPassiveToStandbyFinally(activeToStandby);
        logger.aspectDebug("Preparing leave of {} on passive.", activeToStandby);
        instructions.add(new LeavePassive(activeToStandby));
        // Net effect: standbyToActive has left joinActive and joinActiveFromStandby,
        // activeToStandby has left leaveActive and leaveActiveToStandby, and every temporary entry
        // has been removed again.
        bookFinishFromPassiveToStandbyFinally(activeToStandby);
    }

    /**
     * Brings a standby node onto passive, which needs some passive node to leave in the same step;
     * otherwise it throws IllegalStateException.
     */
    protected void standbyToPassive(List<Instruction> instructions, LocatedNode standbyToPassive) {
        // First choice is a three-way move: a passive node moves up to active, an active node
        // leaves to standby, and the standby node takes the freed passive seat.
        if (leaveActiveToStandby.size() > 0 && leavePassiveToActive.size() > 0) {
            LocatedNode activeToStandby = leaveActiveToStandby.get(0);
            LocatedNode passiveToActive = leavePassiveToActive.get(0);

            logger.aspectDebug("{} can make room on passive by switching to active, if {} goes to standby from active.",
                    passiveToActive, activeToStandby);
            logger.aspectDebug("Preparing transition of {}.", passiveToActive);
            instructions.add(new Transition(passiveToActive));
            logger.aspectDebug("Preparing provision of {}.", standbyToPassive);
            instructions.add(new Provision(standbyToPassive));
            logger.aspectDebug("Preparing swap of {} and {} on passive, and {} and {} on active.",
                    standbyToPassive, passiveToActive, passiveToActive, activeToStandby);
            // The passive-to-active node appears twice in the argument list, once as the node
            // joining active and once as the node vacating passive, and the final flag is false.
            instructions.add(new SwapActivePassive(passiveToActive, activeToStandby, standbyToPassive, passiveToActive, false));

            bookFromStandbyToPassive(standbyToPassive);
            bookFromPassiveToActive(passiveToActive);
            bookFromActiveToStandby(activeToStandby);
        } else if (leavePassiveToStandby.size() > 0) {
            // Falls back to a passive node that leaves to standby; the first entry is taken, so
            // list order decides which node goes.
            LocatedNode passiveToStandby = leavePassiveToStandby.get(0);

            logger.aspectDebug("{} can make room on passive by going to standby.", passiveToStandby);

            // When a passive-to-active and an active-to-passive pair is also pending, it is folded
            // into the same swap, with the flag set to true, saving a separate SwapActive later.
            if (joinActiveFromPassive.size() > 0 && leaveActiveToPassive.size() > 0) {
                LocatedNode activeToPassive = leaveActiveToPassive.get(0);
                LocatedNode passiveToActive = joinActiveFromPassive.get(0);

                logger.aspectDebug("{} and {} can swap active in this optimization.", activeToPassive, passiveToActive);

                logger.aspectDebug("Preparing transition of {}.", passiveToActive);
                instructions.add(new Transition(passiveToActive));
                logger.aspectDebug("Preparing provision of {}.", standbyToPassive);
                instructions.add(new Provision(standbyToPassive));
                logger.aspectDebug("Preparing swap of {} and {} on passive, and {} and {} on active.",
                        standbyToPassive, passiveToStandby, passiveToActive, activeToPassive);
                instructions.add(new SwapActivePassive(passiveToActive, activeToPassive, standbyToPassive, passiveToStandby, true));

                bookFromStandbyToPassive(standbyToPassive);
                bookFromPassiveToStandby(passiveToStandby);

                bookFromPassiveToActive(passiveToActive);
                bookFromActiveToPassive(activeToPassive);
            } else {
                // Only passive changes here: the provisioned standby node and the departing
                // passive node swap.
                logger.aspectDebug("Preparing provision of {}.", standbyToPassive);
                instructions.add(new Provision(standbyToPassive));
                logger.aspectDebug("Preparing swap of {} and {} on passive.", standbyToPassive, passiveToStandby);
                instructions.add(new SwapPassive(standbyToPassive, passiveToStandby));

                bookFromStandbyToPassive(standbyToPassive);
                bookFromPassiveToStandby(passiveToStandby);
            }
        } else {
            throw new IllegalStateException(String.format("No candidate left to go to standby when %s joins passive!",
                    standbyToPassive));
        }
    }

    /**
     * Returns the planned steps in order; each call reinitializes the lists and coordinators from
     * the placements, so repeated calls plan again from the same inputs.
     */
    public List<Instruction> getInstructions() {
        List<Instruction> instructions = new ArrayList<>();

        // Initialization must come before calculateCoordinators, which reads leaveActive; both
        // must come before the loop.
        logger.aspectInfo(printPlacements());

        // Initialize node lists
        initializeNodeLists2();
        logger.aspectInfo(printNodeLists());

        // Calculate coordinators
        calculateCoordinators();
        logger.aspectInfo(printCoordinators());

        // The intermediate coordinator is ensured first, before any node leaves the active view.
        if (intermediateCoordinator != null) {
            logger.aspectDebug("Current coordinator {} leaves the active view. Temporary coordinator {} is required!",
                    activePlacement.getCoordinator().getName(), intermediateCoordinator.getName());
            instructions.add(new EnsureCoordinator(intermediateCoordinator));
        }

        // Each pass emits at least one step and continues, or throws; progress relies on the book
        // calls shrinking joinActive or joinPassive.
        while (joinActive.size() > 0 || joinPassive.size() > 0) {
            logger.aspectDebug("{}", printNodeLists());
            if (joinActiveFromStandby.size() > 0) {
                // The route through passive is taken only when an active node is leaving to
                // standby and no passive node is leaving at all; standbyToPassive would otherwise
                // find no passive node to make room.
                if (leaveActiveToStandby.size() > 0 && leavePassiveToActive.size() <= 0
                        && leavePassiveToStandby.size() <= 0) {
                    LocatedNode standbyToActive = joinActiveFromStandby.get(0);
                    LocatedNode activeToStandby = leaveActiveToStandby.get(0);

                    logger.aspectDebug("{} must join passive first, so that {} and {} can swap active and {} can finally go to standby.",
                            standbyToActive, activeToStandby, standbyToActive, activeToStandby);

                    swapActiveAndStandbyOverPassive(instructions, standbyToActive, activeToStandby);
                    continue;
                } else {
                    // Otherwise the node reaches passive via standbyToPassive, after which
                    // bookFromStandbyToActiveOverPassiveAfter marks it as still owing the move
                    // from passive to active.
                    LocatedNode standByToActiveOverPassive = joinActiveFromStandby.get(0);

                    logger.aspectDebug("{} must join active from standby (over passive).", standByToActiveOverPassive);
                    bookFromStandbyToActiveOverPassiveBefore(standByToActiveOverPassive);
                    standbyToPassive(instructions, standByToActiveOverPassive);

                    // Standby join active over passive
                    bookFromStandbyToActiveOverPassiveAfter(standByToActiveOverPassive);
                    continue;
                }
            }
            // Standby joins are handled before passive-to-active moves, so a pending
            // joinActiveFromPassive waits until no standby node is left to place.
            if (joinPassiveFromStandby.size() > 0) {
                LocatedNode standByToPassive = joinPassiveFromStandby.get(0);

                logger.aspectDebug("{} must join passive from standby.", standByToPassive);
                standbyToPassive(instructions, standByToPassive);
                continue;
            }
            if (joinActiveFromPassive.size() > 0) {
                LocatedNode passiveToActive = joinActiveFromPassive.get(0);

                logger.aspectDebug("{} must join active from passive.", passiveToActive);

                // A passive node can only rise to active if an active node moves down to passive
                // in the same swap.
                if (leaveActiveToPassive.size() > 0) {
                    LocatedNode activeToPassive = leaveActiveToPassive.get(0);

                    logger.aspectDebug("{} can swap active with {}.", passiveToActive, activeToPassive);
                    logger.aspectDebug("Preparing transition of {}.", passiveToActive);
                    instructions.add(new Transition(passiveToActive));
                    logger.aspectDebug("Preparing swap of {} and {} on active.", passiveToActive, activeToPassive);
                    instructions.add(new SwapActive(passiveToActive, activeToPassive));

                    bookFromPassiveToActive(passiveToActive);
                    bookFromActiveToPassive(activeToPassive);

                    continue;
                } else {
                    throw new IllegalStateException(String.format("No candidate left to join passive when %s joins active!",
                            joinActiveFromPassive.get(0)));
                }
            }
            // Reached when joins remain but none of the three join lists offers a node to move,
            // for example when only a joinPassiveFromActive node is still pending.
            throw new IllegalStateException(String.format("No candidate left to join a view!"));
        }

        // Emitted after all moves, so the target coordinator is ensured once the active view
        // matches the target.
        if (coordinator != null) {
            logger.aspectDebug("New coordinator for target placements is {}.", coordinator.getName());
            instructions.add(new EnsureCoordinator(coordinator));
        }

        logger.aspectDebug("{}", printNodeLists());

        return instructions;
    }

    /**
     * Builds the bookkeeping lists from the placements via Placements helpers: active joins and
     * leaves compare the target plus fixedActive with the active placement, passive joins and
     * leaves compare fixedPassive with the passive placement, then the lists are split by origin
     * and destination.
     */
    protected void initializeNodeLists2() {
        // Required joins
        joinActive = Placements.removeNodes(Placements.joinNodes(targetPlacement, fixedActive), activePlacement.getLocatedNodes());
        logger.warn("joinActive : {}", joinActive);
        // A joiner counts as coming from standby only if it is not among the current placement's
        // nodes.
        joinActiveFromStandby = Placements.removeNodes(joinActive, currentPlacement.getLocatedNodes());
        logger.warn("joinActiveFromStandby : {}", joinActiveFromStandby);
        joinActiveFromPassive = Placements.getIntersection(joinActive, passivePlacement.getLocatedNodes());
        logger.warn("joinActiveFromPassive : {}", joinActiveFromPassive);

        // Useless leaves
        leaveActive = Placements.removeNodes(activePlacement, Placements.joinNodes(targetPlacement, fixedActive));
        logger.warn("leaveActive : {}", leaveActive);

        // Required joins
        joinPassive = Placements.removeNodes(fixedPassive, passivePlacement.getLocatedNodes());
        logger.warn("joinPassive : {}", joinPassive);

        // Useless leaves
        leavePassive = Placements.removeNodes(passivePlacement, fixedPassive);
        logger.warn("leavePassive : {}", leavePassive);

        // Optional join
        joinPassiveFromActive = Placements.getIntersection(joinPassive, leaveActive);
        logger.warn("joinPassiveFromActive : {}", joinPassiveFromActive);

        // Optional leaves to the other view
        leaveActiveToPassive = Placements.getIntersection(leaveActive, joinPassive);
        logger.warn("leaveActiveToPassive : {}", leaveActiveToPassive);
        leavePassiveToActive = Placements.getIntersection(leavePassive, joinActive);
        logger.warn("leavePassiveToActive : {}", leavePassiveToActive);

        // Cleanup
        List<LocatedNode> mustStillLeaveActive = Placements.removeNodes(leaveActive, joinPassiveFromActive);
        logger.warn("stillLeaveActive : {}", mustStillLeaveActive);
        List<LocatedNode> mustStillLeavePassive = Placements.removeNodes(leavePassive, joinActiveFromPassive);
        logger.warn("stillLeavePassive : {}", mustStillLeavePassive);

        // Passive leavers that are not moving to active go to standby.
        leavePassiveToStandby = Placements.removeNodes(leavePassive, joinActiveFromPassive);
        logger.warn("leavePassiveToStandby : {}", leavePassiveToStandby);
        joinPassiveFromStandby = Placements.removeNodes(joinPassive, currentPlacement.getLocatedNodes());
        logger.warn("joinPassiveFromStandby : {}", joinPassiveFromStandby);

        // Passive seats that would be freed and not refilled; for example, 3 passive leavers, 1
        // joiner from active and 1 from standby give 1.
        int passiveDelta = leavePassive.size() - joinPassiveFromActive.size() - joinPassiveFromStandby.size();
        List<LocatedNode> shouldJoinPassiveFromActive = new ArrayList<>();

        // Fills that gap from the still-unmatched active leavers in list order: with a delta of 1
        // and [a, b], a becomes the joiner from active.
        if (passiveDelta > 0) {
            while (passiveDelta > 0 && mustStillLeaveActive.size() > 0) {
                shouldJoinPassiveFromActive.add(mustStillLeaveActive.remove(0));
                passiveDelta--;
            }
        }

        joinPassiveFromActive = shouldJoinPassiveFromActive;
        logger.warn("joinPassiveFromActive : {}", joinPassiveFromActive);

        // All remaining unmatched active leavers, b in that example, go to standby.
        List<LocatedNode> shouldLeaveActiveToStandby = new ArrayList<>();
        while (mustStillLeaveActive.size() > 0) {
            shouldLeaveActiveToStandby.add(mustStillLeaveActive.remove(0));
        }

        leaveActiveToStandby = shouldLeaveActiveToStandby;
        logger.warn("leaveActiveToStandby : {}", leaveActiveToStandby);
    }

    /**
     * A variant initializer: active leavers that are neither booked to passive nor in joinPassive
     * become standby leavers.
     */
    protected void initializeNodeListsWithoutStandby() {
        // Required joins
        joinActive = Placements.removeNodes(Placements.joinNodes(targetPlacement, fixedActive), activePlacement.getLocatedNodes());
        // Useless leaves
        leaveActive = Placements.removeNodes(activePlacement, Placements.joinNodes(targetPlacement, fixedActive));

        // Required joins
        joinPassive = Placements.removeNodes(fixedPassive, passivePlacement.getLocatedNodes());
        // Useless leaves
        leavePassive = Placements.removeNodes(passivePlacement, fixedPassive);

        // Required joins
        joinActiveFromStandby = Placements.removeNodes(joinActive, currentPlacement.getLocatedNodes());
        joinActiveFromPassive = Placements.getIntersection(joinActive, passivePlacement.getLocatedNodes());

        // Optional leaves to passive
        leaveActiveToPassive = Placements.getIntersection(leaveActive, joinPassive);

        leaveActiveToStandby = Placements.removeNodes(
                Placements.removeNodes(leaveActive, leaveActiveToPassive),
                joinPassive);
    }

    /**
     * A variant initializer that balances the active view: it counts active seats that would be
     * freed and not refilled, and fills them with passive leavers.
     */
    protected void initializeNodeLists() {
        // Required joins
        joinActive = Placements.removeNodes(Placements.joinNodes(targetPlacement, fixedActive), activePlacement.getLocatedNodes());
        // Useless leaves
        leaveActive = Placements.removeNodes(activePlacement, Placements.joinNodes(targetPlacement, fixedActive));
        List<LocatedNode> canLeaveActive = new ArrayList<>(leaveActive);

        // Required joins
        joinPassive = Placements.removeNodes(fixedPassive, passivePlacement.getLocatedNodes());
        // Useless leaves
        leavePassive = Placements.removeNodes(passivePlacement, fixedPassive);
        List<LocatedNode> canLeavePassive = new ArrayList<>(leavePassive);

        // Required joins
        joinActiveFromStandby = Placements.removeNodes(joinActive, currentPlacement.getLocatedNodes());
        joinActiveFromPassive = Placements.getIntersection(joinActive, passivePlacement.getLocatedNodes());
        canLeavePassive.removeAll(joinActiveFromPassive);

        // Optional joins from active
        joinPassiveFromActive = Placements.getIntersection(joinPassive, leaveActive);

        // Optional leaves to passive
        leaveActiveToPassive = Placements.getIntersection(leaveActive, joinPassive);

        canLeaveActive.removeAll(joinPassiveFromActive);

        // For example, 3 active leavers, 1 joiner from standby and 1 from passive give 1 extra
        // passive node to move up.
        int activeDelta = leaveActive.size() - joinActiveFromStandby.size() - joinActiveFromPassive.size();

        if (canLeavePassive.size() > 0 && activeDelta > 0) {
            while (canLeavePassive.size() > 0 && activeDelta > 0) {
                joinActiveFromPassive.add(canLeavePassive.remove(0));
                activeDelta--;
            }
        }

        // Copies joinPassiveFromActive; the same nodes then appear on both sides of the exchange.
        leavePassiveToActive = new ArrayList<>(joinPassiveFromActive);
        leaveActiveToStandby = Placements.removeNodes(canLeavePassive,
                joinPassive);
        joinPassiveFromStandby = Placements.removeNodes(joinPassive,
                currentPlacement.getLocatedNodes());
        leavePassiveToStandby = Placements.removeNodes(leavePassive, joinActive);
    }

    /**
     * Uses leaveActive, so the lists must be initialized first.
     */
    protected void calculateCoordinators() {
        coordinator = calculateCoordinator(targetPlacement, activePlacement);
        intermediateCoordinator = calculateIntermediateCoordinator(targetPlacement, activePlacement, leaveActive);
    }

    /**
     * When no change is planned it prints the current active coordinator, and the intermediate
     * part is empty when none is needed.
     */
    protected String printCoordinators() {
        return String.format("Coordinators%nCoordinator: %s %s",
                coordinator != null ? coordinator.getName() : activePlacement.getCoordinator().getName(),
                intermediateCoordinator != null ? intermediateCoordinator.getName() : "");
    }

    /**
     * Null means no EnsureCoordinator is needed at the end, because the active and target
     * coordinators are equal.
     */
    protected NodeIdentifier calculateCoordinator(CoordinatedPlacement bestPlacement, CoordinatedPlacement activePlacement) {
        if (activePlacement.getCoordinator().equals(bestPlacement.getCoordinator())) {
            return null;
        } else {
            return bestPlacement.getCoordinator();
        }
    }

    /**
     * Only needed when the active view's current coordinator is among the nodes that leave it.
     */
    protected NodeIdentifier calculateIntermediateCoordinator(CoordinatedPlacement targetPlacement, CoordinatedPlacement activePlacement, List<LocatedNode> nodesToLeaveActive) {
        if (nodesToLeaveActive.contains(activePlacement.getNode(activePlacement.getCoordinator()))) {
            // Candidates are the active nodes that stay.
            List<LocatedNode> nodesToRemainOnActive = Placements.removeNodes(activePlacement, nodesToLeaveActive);

            // Prefers the target coordinator if it stays on active, so the handover becomes final
            // at once.
            if (nodesToRemainOnActive.contains(targetPlacement.getNode(targetPlacement.getCoordinator()))) {
                return targetPlacement.getCoordinator();
            } else {
                // Otherwise it takes the first remaining node; if no active node remains, get(0)
                // throws IndexOutOfBoundsException.
                return nodesToRemainOnActive.get(0).getNode();
            }
        }

        return null;
    }

    /**
     * Multi-line summary of the input placements and fixed lists, logged at the start of
     * getInstructions.
     */
    protected String printPlacements() {
        StringBuilder sb = new StringBuilder("Placements ");
        sb.append(String.format("%nTarget: %s", targetPlacement.toString()));
        sb.append(String.format("%nActive: %s", activePlacement.toString()));
        sb.append(String.format("%nPassive: %s", passivePlacement.toString()));
        sb.append(String.format("%nCurrent: %s", currentPlacement.toString()));
        sb.append(String.format("%nFixedActive: %s", StringUtils.shortLocatedNodeList(fixedActive)));
        sb.append(String.format("%nFixePassive: %s", StringUtils.shortLocatedNodeList(fixedPassive)));
        return sb.toString();
    }

    /**
     * Prints each view's join and leave lists with their origin or destination split, logged
     * before and after planning and on every loop pass.
     */
    protected String printNodeLists() {
        StringBuilder sb = new StringBuilder("Node Instructions ");
        sb.append(String.format("%nActive Join: %s :: fromPassive: %s :: fromStandby: %s",
                StringUtils.shortLocatedNodeList(joinActive), StringUtils.shortLocatedNodeList(joinActiveFromPassive),
                StringUtils.shortLocatedNodeList(joinActiveFromStandby)));
        sb.append(String.format("%nActive Leave: %s :: toPassive: %s :: toStandby: %s",
                StringUtils.shortLocatedNodeList(leaveActive), StringUtils.shortLocatedNodeList(leaveActiveToPassive),
                StringUtils.shortLocatedNodeList(leaveActiveToStandby)));
        sb.append(String.format("%nPassive Join: %s :: fromActive: %s :: fromStandby: %s",
                StringUtils.shortLocatedNodeList(joinPassive), StringUtils.shortLocatedNodeList(joinPassiveFromActive),
                StringUtils.shortLocatedNodeList(joinPassiveFromStandby)));
        sb.append(String.format("%nPassive Leasve: %s :: toActive: %s :: toStandby: %s",
                StringUtils.shortLocatedNodeList(leavePassive), StringUtils.shortLocatedNodeList(leavePassiveToActive),
                StringUtils.shortLocatedNodeList(leavePassiveToStandby)));
        return sb.toString();
    }
}
