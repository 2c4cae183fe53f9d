/*
 * Holds an optimization plan: its author, description, ordered actions, latencies, nodes to
 * provision, state and current view. The constructor puts one wake action for each node to
 * provision in front of the caller's actions. getActions therefore returns the wake actions first,
 * in nodesToProvision order, followed by the given actions. Equality and hashing use every field
 * except the author, and toString shows only the description.
 */
package jallavex.optimization.action;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.WakeNodeAction;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.state.LocationOptimizationState;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of an optimization plan.
 * The actions to wake the nodes to be provisioned are generated automatically and placed before the given actions.
 */
public class DefaultOptimizationPlan implements LocationOptimizationPlan {

	
	private static final long serialVersionUID = 2526397692590605977L;

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	protected final NodeIdentifier author;
	protected final String description;
	protected final List<OptimizationAction> actions;
	protected final SystemLatencies latencies;
	protected final List<LocatedNodeIdentifier> nodesToProvision;
	protected final LocationOptimizationState state;
	protected final ReconfigurableStandbyGroupView currentView;

	public DefaultOptimizationPlan(NodeIdentifier author, List<OptimizationAction> actions, SystemLatencies latencies,
			List<LocatedNodeIdentifier> nodesToProvision, LocationOptimizationState state,
			ReconfigurableStandbyGroupView currentView) {
		// Convenience form that supplies an empty description.
		this(author, "", actions, latencies, nodesToProvision, state, currentView);
	}
	
	public DefaultOptimizationPlan(NodeIdentifier author, String description, List<OptimizationAction> actions,
			SystemLatencies latencies, List<LocatedNodeIdentifier> nodesToProvision, LocationOptimizationState state,
			ReconfigurableStandbyGroupView currentView) {
		super();

		// The capacity covers only the wake actions, and the list grows when the given actions are
		// appended. nodesToProvision is iterated here before any argument check, so a null list
		// fails at this point with NullPointerException.
		List<OptimizationAction> allActions = new ArrayList<>(nodesToProvision.size());
		for (LocatedNodeIdentifier identifier : nodesToProvision) {
			// Each wake action receives this plan while the constructor is still running, so none
			// of the plan's fields are assigned yet when it is passed.
			allActions.add(new WakeNodeAction(identifier, this));
		}
		// Example: nodes [n1, n2] and actions [a, b] give [Wake n1, Wake n2, a, b], so each given
		// action's index in the plan is shifted by the number of nodes to provision.
		allActions.addAll(actions);
		
		// Unlike the remaining fields, the author and description go through no not-null check.
		this.author = author;
		this.description = description;
		// The stored list is the combined one built above, not the caller's list, and getActions
		// hands out this same reference.
		this.actions = ObjectArguments.objectNotNull(allActions);
		this.latencies = ObjectArguments.objectNotNull(latencies);
		this.nodesToProvision = ObjectArguments.objectNotNull(nodesToProvision);
		this.state = ObjectArguments.objectNotNull(state);
		this.currentView = ObjectArguments.objectNotNull(currentView);
	}
	

	@Override
	public NodeIdentifier getAuthor() {
		return author;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public List<OptimizationAction> getActions() {
		return actions;
	}

	@Override
	public SystemLatencies getLatencies() {
		return latencies;
	}

	@Override
	public List<LocatedNodeIdentifier> getNodesToProvision() {
		return nodesToProvision;
	}

	@Override
	public LocationOptimizationState getState() {
		return state;
	}
	
	@Override
	public ReconfigurableStandbyGroupView getCurrentView() {
		return currentView;
	}
	
	
	@Override
	public String toString() {
		return String.format("DefaultOptimizationPlan [description=%s]", 
				this.description);
	}

	@Override
	public int hashCode() {
		// The author is left out here as it is in equals, so plans that differ only by author hash
		// alike and compare equal.
		return Objects.hash(description, actions, latencies, nodesToProvision, state, currentView);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
        if (!(o instanceof DefaultOptimizationPlan)) return false;
        
        DefaultOptimizationPlan other = (DefaultOptimizationPlan)o;
        // Objects.equals tolerates a null description, which the constructor does not reject; the
        // instanceof check also lets subclasses compare equal.
        return Objects.equals(this.description, other.description)
        		&& Objects.equals(this.actions, other.actions)
        		&& Objects.equals(this.latencies, other.latencies)
        		&& Objects.equals(this.nodesToProvision, other.nodesToProvision)
        		&& Objects.equals(this.state, other.state)
        		&& Objects.equals(this.currentView, other.currentView);
	}

	
}
