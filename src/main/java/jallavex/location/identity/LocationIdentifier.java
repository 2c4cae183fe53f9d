package jallavex.location.identity;

import jallavex.identity.Identifier;

/**
 * {@link LocationIdentifier}s identify locations. Subclasses are expected to
 * implement {@link #hashCode()}, {@link #equals(Object)}, {@link #toString()}
 * compatible with any other locations.
 *
 */
public interface LocationIdentifier extends Identifier {


}
