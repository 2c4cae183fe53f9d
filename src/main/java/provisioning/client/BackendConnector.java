/*
 * Names a client and its target backend, and opens the connection, returning the
 * ProvisioningBackend handle used for requests.
 */
package provisioning.client;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import provisioning.backend.ProvisioningBackend;
import provisioning.model.BackendConnectionException;

public interface BackendConnector {

    NodeIdentifier getIdentifier();
    LocationIdentifier getBackend();

    ProvisioningBackend connect() throws BackendConnectionException;

}
