/*
 * A marker type for optimization states; extending Serializable lets implementations be
 * serialized.
 */
package jallavex.optimization.state;

import java.io.Serializable;

public interface OptimizationState extends Serializable {
}
