/*
 * Marker interface for serializable connectors to a location; it declares no methods.
 */
package jallavex.location;

import java.io.Serializable;

public interface LocationConnector extends Serializable {

}
