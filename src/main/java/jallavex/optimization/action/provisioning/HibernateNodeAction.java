/*
 * Marker type for a hibernate action; it declares nothing beyond OptimizationAction.
 */
package jallavex.optimization.action.provisioning;

import jallavex.optimization.action.OptimizationAction;

public interface HibernateNodeAction extends OptimizationAction
{

}
