/*
 * Base class for location storages that keeps the LocationConfiguration passed at construction and
 * a logger named after the runtime subclass.
 */
package jallavex.location.storage;

import jallavex.location.LocationConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLocationStorage implements LocationStorage {

    private static final long serialVersionUID = -524195580359716223L;
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final LocationConfiguration configuration;

    public AbstractLocationStorage(LocationConfiguration configuration) {
        this.configuration = configuration;
    }
}
