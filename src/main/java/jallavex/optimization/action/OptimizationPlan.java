package jallavex.optimization.action;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * Interface of an optimization plan, which represents a set of actions to be executed by a group of replicas.
 */
public interface OptimizationPlan extends Serializable {

	NodeIdentifier getAuthor();
	
	/**
	 * Order matters: DefaultOptimizationPlan returns its wake actions first.
	 */
	List<OptimizationAction> getActions();
	
	String getDescription();
	
}
