/*
 * Result of a group action: the ReconfigurableStandbyGroupView the action produced, with the
 * action and its index, all passed on to the base constructor.
 */
package jallavex.optimization.action.group;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.optimization.action.AbstractAspectOptimizationResult;
import jallavex.optimization.action.OptimizationAction;

public class GroupOptimizationResult extends
        AbstractAspectOptimizationResult<ReconfigurableStandbyGroupView> {

    private static final long serialVersionUID = 2779974720015272251L;

    public GroupOptimizationResult(final OptimizationAction modification,
                                   final int actionIndex,
                                   final ReconfigurableStandbyGroupView result) {
        super(modification, actionIndex, result);
    }

    @Override
    public boolean equals(final Object o) {
        // Optimization.
        if (o == this) {
            return true;
        }
        // Compatibility.
        else if (!(o instanceof GroupOptimizationResult)) {
            return false;
        }
        final GroupOptimizationResult other = (GroupOptimizationResult)o;
        // Two results are equal only when action, index and view all match. wasSuccessful is not
        // compared, so results that differ only in that flag are equal. A null modification or
        // result makes this throw NullPointerException.
        return modification.equals(other.modification) &&
               actionIndex == other.actionIndex &&
               result.equals(other.result);
    }

    @Override
    public String toString() {
        // Prints the view's getIndex() value instead of the whole view, so two different views
        // with the same index print alike. A null result throws here.
        return String.format(
                "%s: Modification=(%s), Index=(%d), Successful=(%s), Result=(%s)",
                this.getClass().getSimpleName(),
                modification.toString(), actionIndex, String.valueOf(wasSuccessful),
                result.getIndex().toString());
    }

}
