/*
 * Contract for a place where nodes can run. It names itself, offers a connector to reach it, and
 * places or removes nodes by identifier, returning a located identifier on placement.
 */
package jallavex.location;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;

public interface Location extends Serializable {

	public LocationIdentifier getIdentifier();

	public EndpointConnector getConnector();

	public LocatedNodeIdentifier deploy(NodeIdentifier identifier);

	public void undeploy(NodeIdentifier identifier);

}
