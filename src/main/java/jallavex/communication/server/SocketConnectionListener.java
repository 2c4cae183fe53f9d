/*
 * Callbacks through which a FlexibleServerConnection reports that it has connected or
 * disconnected.
 */
package jallavex.communication.server;

public interface SocketConnectionListener {

    void onConnectionEstablished(FlexibleServerConnection connection);
    
    void onConnectionDisconnected(FlexibleServerConnection connection);
}
