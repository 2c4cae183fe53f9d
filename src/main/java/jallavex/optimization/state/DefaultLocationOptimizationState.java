/*
 * Holds an optimization state that pairs an exploration state and its latencies with the node that
 * provided them. All three fields are final and are checked for null once, in the constructor.
 * Equality, hashing and the string form use only the exploration parts. The provider is carried
 * along but plays no part in them.
 */
package jallavex.optimization.state;

import jallavex.identity.NodeIdentifier;
import jallavex.location.management.exploration.ExplorationState;
import jallavex.location.storage.ExplorationLatencies;

import de.evrevo.util.arguments.ObjectArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLocationOptimizationState implements LocationOptimizationState {

    private static final long serialVersionUID = 7026769433688815846L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final NodeIdentifier provider;
    protected final ExplorationState explorationState;
    protected final ExplorationLatencies explorationLatencies;

    public DefaultLocationOptimizationState(
        NodeIdentifier provider,
        ExplorationState explorationState,
        ExplorationLatencies explorationLatencies
    ) {
        // Null checks happen here only once; equals, hashCode and toString then dereference these
        // fields without guarding.
        this.provider = ObjectArguments.objectNotNull(provider);
        this.explorationState = ObjectArguments.objectNotNull(explorationState);
        this.explorationLatencies = ObjectArguments.objectNotNull(explorationLatencies);
    }

    public NodeIdentifier getProvider() {
        return provider;
    }

    @Override
    public ExplorationState getExplorationState() {
        return explorationState;
    }

    @Override
    public ExplorationLatencies getExplorationLatencies() {
        return explorationLatencies;
    }

    @Override
    public int hashCode() {
        // The two hashes combine as 37*(37*17+a)+b. With a=2 and b=3 that gives 23350. The
        // provider is left out so that hashCode matches equals.
        int result = 17;
        result = 37 * result + this.explorationState.hashCode();
        result = 37 * result + this.explorationLatencies.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Because this uses instanceof, a subclass instance can compare equal when its exploration
        // parts match.
        if (!(o instanceof DefaultLocationOptimizationState)) return false;
        DefaultLocationOptimizationState other = (DefaultLocationOptimizationState) o;
        return explorationState.equals(other.explorationState) &&
               explorationLatencies.equals(other.explorationLatencies);
    }

    @Override
    public String toString() {
        return String.format("%s (exploration: %s)",
                             getClass().getSimpleName(),
                             explorationState.toString());
    }
}
