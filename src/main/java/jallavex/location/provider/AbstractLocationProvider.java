/*
 * Base class for location providers that gives each subclass a logger named after its runtime
 * class.
 */
package jallavex.location.provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLocationProvider implements LocationProvider {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

}
