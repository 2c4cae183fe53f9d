/*
 * Plans, as an ordered list of Instruction objects, how nodes move between the active view, the
 * passive view and standby so that active comes to match the target placement plus fixedActive,
 * and passive comes to match fixedPassive. getInstructions first fills the join and leave lists in
 * initializeNodeLists. It then repeatedly takes a pending join, emits Transition, Provision and
 * swap instructions for it, and strikes every node it settles from those lists through the book
 * methods. The lists are shared mutable state and stay null until initializeNodeLists runs, so the
 * helpers rely on getInstructions calling it first. Coordinator instructions bracket the loop: a
 * temporary coordinator comes first if the current one leaves active, and the target coordinator
 * comes last if it differs.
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

public class PlacementInstructor {
	
	protected final AspectLogger logger;

	/**
	 * targetPlacement and fixedActive together describe the wanted active view, and
	 * activePlacement and passivePlacement describe the views as they stand. currentPlacement
	 * separates nodes already placed from standby nodes when the lists are built.
	 */
	protected final CoordinatedPlacement targetPlacement;
	protected final CoordinatedPlacement currentPlacement;
	protected final CoordinatedPlacement activePlacement;
	protected final CoordinatedPlacement passivePlacement;
	
	protected final List<LocatedNode> fixedActive;
	protected final List<LocatedNode> fixedPassive;
	
	/**
	 * Each join and leave list is split into two sub-lists by where a node comes from or goes to.
	 * Every book method removes a node from a sub-list and from its parent together, so the loop
	 * in getInstructions sees the parent shrink.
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
	 * coordinator is null when the target coordinator equals the active one, and
	 * intermediateCoordinator is null unless the active coordinator is among the nodes leaving
	 * active.
	 */
	NodeIdentifier coordinator;
	NodeIdentifier intermediateCoordinator;
	
	public PlacementInstructor(NodeIdentifier self, CoordinatedPlacement targetPlacement, CoordinatedPlacement currentPlacement, CoordinatedPlacement activePlacement, CoordinatedPlacement passivePlacement, List<LocatedNode> fixedActive, List<LocatedNode> fixedPassive) {
		this.logger = AspectLogger.getOptimizationLogger(self, this.getClass());
		this.targetPlacement = targetPlacement;
		this.currentPlacement = currentPlacement;
		this.activePlacement = activePlacement;
		this.passivePlacement = passivePlacement;
		this.fixedActive = fixedActive;
		this.fixedPassive = fixedPassive;
	}
	
	/**
	 * Settles a node that moves from active to passive by dropping it from both leave-active lists
	 * and both join-passive lists, since one swap covers both moves.
	 */
	protected void bookFromActiveToPassive(LocatedNode activeToPassive) {
		leaveActiveToPassive.remove(activeToPassive);
		leaveActive.remove(activeToPassive);
		joinPassiveFromActive.remove(activeToPassive);
		joinPassive.remove(activeToPassive);
	}
	
	protected void bookFromActiveToStandby(LocatedNode activeRemove) {
		leaveActiveToStandby.remove(activeRemove);
		leaveActive.remove(activeRemove);
	}
	
	protected void bookFromPassiveToActive(LocatedNode passiveToActive) {
		joinActiveFromPassive.remove(passiveToActive);
		joinActive.remove(passiveToActive);
		leavePassiveToActive.remove(passiveToActive);
		leavePassive.remove(passiveToActive);
	}
	
	protected void bookFromPassiveToStandby(LocatedNode passiveRemove) {
		leavePassiveToStandby.remove(passiveRemove);
		leavePassive.remove(passiveRemove);
	}
	
	protected void bookFromStandbyToPassive(LocatedNode standByToPassive) {
		joinPassiveFromStandby.remove(standByToPassive);
		joinPassive.remove(standByToPassive);
	}

	/**
	 * Keeps the node in joinActive but routes it through the passive join lists, so
	 * standbyToPassive places it on passive first and the promotion to active happens in a later
	 * loop pass.
	 */
	protected void bookFromStandbyToActiveOverPassiveBefore(LocatedNode standByToActiveOverPassive) {
		// go over passive for possible implicit swaps such that those are detected by the following loops.
		joinActiveFromStandby.remove(standByToActiveOverPassive);
		joinPassiveFromStandby.add(standByToActiveOverPassive);
		joinPassive.add(standByToActiveOverPassive);
	}
	
	/**
	 * Registers the now-passive node as one waiting to join active, which lets the
	 * joinActiveFromPassive branch of getInstructions pick it up. joinActive still holds it, so
	 * the loop keeps running until that swap is booked.
	 */
	protected void bookFromStandbyToActiveOverPassiveAfter(LocatedNode standByToActiveOverPassive) {
		// immediately mark node as active if we see that we need places on passive.
		joinActiveFromPassive.add(standByToActiveOverPassive);
		leavePassive.add(standByToActiveOverPassive);
		leavePassiveToActive.add(standByToActiveOverPassive);
	}
	
	/**
	 * Puts one standby node on passive by freeing a slot there. The caller must already list the
	 * node in joinPassive and joinPassiveFromStandby, because the booking removes it from those
	 * lists. Throws IllegalStateException if no passive node can make room.
	 */
	protected void standbyToPassive(List<Instruction> instructions, LocatedNode standbyToPassive) {
		// The preferred case is a chain: a passive node moves up to active, an active node drops
		// to standby, and the standby node fills the freed passive slot, all in one
		// SwapActivePassive with independent false. Only the first entry of each list is used.
		if (leaveActiveToStandby.size() > 0 && leavePassiveToActive.size() > 0) {
			LocatedNode activeToStandby = leaveActiveToStandby.get(0);
			LocatedNode passiveToActive = leavePassiveToActive.get(0);
			
			logger.debug("{} can make room on passive by switching to active, if {} goes to standby from active.", passiveToActive, activeToStandby);
			
			logger.debug("Preparing transition of {}.", passiveToActive);
			instructions.add(new Transition(passiveToActive));
			
			logger.debug("Preparing provision of {}.", standbyToPassive);		
			instructions.add(new Provision(standbyToPassive));
						
			logger.debug("Preparing swap of {} and {} on passive, and {} and {} on active.", standbyToPassive, passiveToActive, passiveToActive, activeToStandby);
			// The argument order is active add, active remove, passive add, passive remove, so
			// passiveToActive appears twice: it both joins active and leaves passive.
			instructions.add(new SwapActivePassive(passiveToActive, activeToStandby, standbyToPassive, passiveToActive, false));

			
			bookFromStandbyToPassive(standbyToPassive);
			bookFromPassiveToActive(passiveToActive);
			bookFromActiveToStandby(activeToStandby);
		}
		else if (leavePassiveToStandby.size() > 0) {
			LocatedNode passiveToStandby = leavePassiveToStandby.get(0);
			logger.debug("{} can make room on passive by going to standby.", passiveToStandby);
			
			// If an active/passive exchange is also pending, it is folded into the same swap with
			// independent true, so the node leaving active also joins passive and is booked that
			// way.
			if (joinActiveFromPassive.size() > 0 && leaveActiveToPassive.size() > 0) {
				LocatedNode activeToPassive = leaveActiveToPassive.get(0);
				LocatedNode passiveToActive = joinActiveFromPassive.get(0);
				logger.debug("{} and {} can swap active in this optimization.", activeToPassive, passiveToActive);
				
				logger.debug("Preparing transition of {}.", passiveToActive);
				instructions.add(new Transition(passiveToActive));
				
				logger.debug("Preparing provision of {}.", standbyToPassive);	
				instructions.add(new Provision(standbyToPassive));
							
				logger.debug("Preparing swap of {} and {} on passive, and {} and {} on active.", standbyToPassive, passiveToStandby, passiveToActive, activeToPassive);
				instructions.add(new SwapActivePassive(passiveToActive, activeToPassive, standbyToPassive, passiveToStandby, true));

				bookFromStandbyToPassive(standbyToPassive);
				bookFromPassiveToStandby(passiveToStandby);
				bookFromPassiveToActive(passiveToActive);
				bookFromActiveToPassive(activeToPassive);
			}
			else {
				// With no exchange pending, only a plain passive swap is emitted, without a
				// Transition.
				logger.debug("Preparing provision of {}.", standbyToPassive);
				instructions.add(new Provision(standbyToPassive));
												
				logger.debug("Preparing swap of {} and {} on passive.", standbyToPassive, passiveToStandby);
				instructions.add(new SwapPassive(standbyToPassive, passiveToStandby));
	
				bookFromStandbyToPassive(standbyToPassive);
				bookFromPassiveToStandby(passiveToStandby);
			}
		}
		else {
			throw new IllegalStateException(String.format("No candidate left to go to standby when %s joins passive!", standbyToPassive));
		}
	}
	
	public List<Instruction> getInstructions() {
		
		List<Instruction> instructions = new ArrayList<Instruction>();
		logger.aspectInfo(printPlacements());
		
		initializeNodeLists();
		logger.aspectInfo(printNodeLists());
		
		calculateCoordinators();
		logger.aspectInfo(printCoordinators());
		// EnsureCoordinator for the temporary coordinator becomes the first instruction, ahead of
		// every swap the loop emits.
		if (intermediateCoordinator != null) {
			logger.debug("Current coordinator {} leaves the active view. Temporary coordinator {} is required!", activePlacement.getCoordinator().getName(), intermediateCoordinator.getName());
			instructions.add(new EnsureCoordinator(intermediateCoordinator));
		}
		
		// The loop ends only because each pass books at least one node off joinActive or
		// joinPassive, or else throws. Branch order matters: standby joins come first, so a
		// standby node heading for active reaches passive before the passive-to-active branch
		// looks at it. Example: joinActiveFromStandby is [D], leavePassiveToStandby is [C],
		// leaveActiveToPassive is [B], joinPassive is [B], and the other sub-lists are empty. The
		// first pass emits Provision D and SwapPassive D/C and moves D into joinActiveFromPassive.
		// The second pass emits Transition D and SwapActive D/B, which empties both join lists.
		while (joinActive.size() > 0 || joinPassive.size() > 0) {
			logger.debug("{}", printNodeLists());
			
			if (joinActiveFromStandby.size() > 0) {
				
				LocatedNode standByToActiveOverPassive = joinActiveFromStandby.get(0);
				logger.debug("{} must join active from standby (over passive).", standByToActiveOverPassive);
												
				bookFromStandbyToActiveOverPassiveBefore(standByToActiveOverPassive);

				standbyToPassive(instructions, standByToActiveOverPassive);
				
				bookFromStandbyToActiveOverPassiveAfter(standByToActiveOverPassive);
				
			}
			else if (joinPassiveFromStandby.size() > 0) {
				LocatedNode standByToPassive = joinPassiveFromStandby.get(0);
				logger.debug("{} must join passive from standby.", standByToPassive);

				standbyToPassive(instructions, standByToPassive);
			}
			else if (joinActiveFromPassive.size() > 0) {
				LocatedNode passiveToActive = joinActiveFromPassive.get(0);
				logger.debug("{} must join active from passive.", passiveToActive);
				// Here a passive node joins active only if an active node drops to passive in
				// exchange.
				if (leaveActiveToPassive.size() > 0) {
					LocatedNode activeToPassive = leaveActiveToPassive.get(0);
					logger.debug("{} can swap active with {}.", passiveToActive, activeToPassive);
					
					logger.debug("Preparing transition of {}.", passiveToActive);
					instructions.add(new Transition(passiveToActive));
					
					logger.debug("Preparing swap of {} and {} on active.", passiveToActive, activeToPassive);
					instructions.add(new SwapActive(passiveToActive, activeToPassive));

					bookFromPassiveToActive(passiveToActive);
					bookFromActiveToPassive(activeToPassive);
				}
				else {					
					throw new IllegalStateException(String.format("No candidate left to join passive when %s joins active!", joinActiveFromPassive.get(0)));
				}
			}
			else {
				// Reached when joins remain but none comes from standby or passive, for instance
				// when joinPassive still holds a node coming from active that no swap has booked.
				throw new IllegalStateException(String.format("No candidate left to join a view!"));
			}
		}
		
		// Emitted after every swap, as the final instruction.
		if (coordinator != null) {
			logger.debug("New coordinator for target placements is {}.", coordinator.getName());
			instructions.add(new EnsureCoordinator(coordinator));
		}

		logger.debug("{}", printNodeLists());
		
		return instructions;
	}
	
	protected void initializeNodeLists() {
		// The lists are rebuilt on every call, so repeated getInstructions calls start over from
		// the stored placements. Each sub-list is derived from the parent lists assigned above it,
		// so the order of these assignments matters.
		joinActive = Placements.removeNodes(Placements.joinNodes(targetPlacement, fixedActive), activePlacement.getLocatedNodes());
		leaveActive = Placements.removeNodes(activePlacement, Placements.joinNodes(targetPlacement, fixedActive));
		
		joinPassive = Placements.removeNodes(fixedPassive, passivePlacement.getLocatedNodes());
		leavePassive = Placements.removeNodes(passivePlacement, fixedPassive);
		
		// Nodes absent from currentPlacement count as standby, and the rest of joinActive is split
		// off as coming from passive.
		joinActiveFromStandby = Placements.removeNodes(joinActive, currentPlacement.getLocatedNodes());
		joinActiveFromPassive = Placements.getIntersection(joinActive, passivePlacement.getLocatedNodes());
		
		// A node leaving active is booked toward passive only if it is also in joinPassive;
		// otherwise it counts as going to standby.
		leaveActiveToStandby = Placements.removeNodes(leaveActive, joinPassive);
		leaveActiveToPassive = Placements.getIntersection(leaveActive, joinPassive);
		
		joinPassiveFromStandby = Placements.removeNodes(joinPassive, currentPlacement.getLocatedNodes());
		joinPassiveFromActive = Placements.getIntersection(joinPassive, leaveActive);
		
		leavePassiveToStandby = Placements.removeNodes(leavePassive, joinActive);
		leavePassiveToActive = Placements.getIntersection(leavePassive, joinActive);
	}
	
	protected void calculateCoordinators() {
		coordinator = calculateCoordinator(targetPlacement, activePlacement);
		intermediateCoordinator = calculateIntermediateCoordinator(targetPlacement, activePlacement, leaveActive);
	}
	
	/**
	 * With no coordinator change, this prints the active coordinator, and the intermediate part is
	 * empty when none is needed.
	 */
	protected String printCoordinators() {
		return String.format("Coordinators%nCoordinator: %s %s", 
				(coordinator != null) ? coordinator.getName() : activePlacement.getCoordinator().getName(),
				(intermediateCoordinator != null) ? intermediateCoordinator.getName() : ""
			);
	}
	
	/**
	 * Returns null when the coordinator does not change, so no final EnsureCoordinator is emitted.
	 */
	protected NodeIdentifier calculateCoordinator(CoordinatedPlacement bestPlacement, CoordinatedPlacement activePlacement) {
		if (activePlacement.getCoordinator().equals(bestPlacement.getCoordinator())) {
			return null;
		}
		else {
			return bestPlacement.getCoordinator();
		}
	}
	
	/**
	 * Applies only when the active coordinator itself leaves active. It prefers the target
	 * coordinator if that node stays on active, and otherwise takes the first node that stays; if
	 * none stays, get(0) throws IndexOutOfBoundsException. Example: with active A (coordinator),
	 * B, C and A leaving, a target coordinator of C returns C, while a target coordinator of A
	 * returns B, the first remaining node in list order.
	 */
	protected NodeIdentifier calculateIntermediateCoordinator(CoordinatedPlacement targetPlacement, CoordinatedPlacement activePlacement, List<LocatedNode> nodesToLeaveActive) {
		LocatedNode activeCoordinator = activePlacement.getNode(activePlacement.getCoordinator());
		if (nodesToLeaveActive.contains(activeCoordinator)) {
			List<LocatedNode> nodesToRemainOnActive = Placements.removeNodes(activePlacement, nodesToLeaveActive);
			LocatedNode targetCoordinator = targetPlacement.getNode(targetPlacement.getCoordinator());
			if (nodesToRemainOnActive.contains(targetCoordinator)) {
				return targetPlacement.getCoordinator();
			}
			else {
				return nodesToRemainOnActive.get(0).getNode();
			}
		}
		else {
			return null;
		}
	}
	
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
	 * Dumps all twelve lists for debugging, with each join or leave line showing the parent list
	 * followed by its two sub-lists.
	 */
	protected String printNodeLists() {
		StringBuilder sb = new StringBuilder("Node Instructions ");
		sb.append(String.format("%nActive Join: %s :: fromPassive: %s :: fromStandby: %s", StringUtils.shortLocatedNodeList(joinActive), StringUtils.shortLocatedNodeList(joinActiveFromPassive), StringUtils.shortLocatedNodeList(joinActiveFromStandby)));
		sb.append(String.format("%nActive Leave: %s :: toPassive: %s :: toStandby: %s", StringUtils.shortLocatedNodeList(leaveActive), StringUtils.shortLocatedNodeList(leaveActiveToPassive), StringUtils.shortLocatedNodeList(leaveActiveToStandby)));
		sb.append(String.format("%nPassive Join: %s :: fromActive: %s :: fromStandby: %s", StringUtils.shortLocatedNodeList(joinPassive), StringUtils.shortLocatedNodeList(joinPassiveFromActive), StringUtils.shortLocatedNodeList(joinPassiveFromStandby)));
		sb.append(String.format("%nPassive Leasve: %s :: toActive: %s :: toStandby: %s", StringUtils.shortLocatedNodeList(leavePassive), StringUtils.shortLocatedNodeList(leavePassiveToActive), StringUtils.shortLocatedNodeList(leavePassiveToStandby)));
		return sb.toString();
	}
}
