/*
 * Serializable outcome of an action: a success flag plus an untyped payload that subtypes can
 * narrow.
 */
package jallavex.optimization.action;

import java.io.Serializable;

public interface OptimizationResult extends Serializable {

	boolean wasSuccessful();
	
	Object getResult();
	
}
