/*
 * Declares one callback that receives a BackendProxy for a connected backend.
 */
package provisioning.client;

public interface BackendConnectedListener {

    void onBackendConnected(BackendProxy backend);

}
