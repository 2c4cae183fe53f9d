/*
 * Declares what a replica connection offers: its secret key, shutdown, an interruptible send of
 * raw bytes, replacing or forcibly replacing its TLS socket, creating a TLS connection, and the
 * remote id, plus two millisecond timing constants.
 */
package jallavex.communication.server;

import java.io.IOException;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLSocket;

public interface ServerConnection {
    
    public long SENDER_POLL_TIME_MS = 500;
    public long RECONNECT_WAIT_TIME_MS = 2000;
    
    public SecretKey getSecretKey();
    
    public void shutdown();
    
    public void send(byte[] data) throws InterruptedException;
    
    public void reconnect(SSLSocket newSocket);
    
    public void forceReconnect(SSLSocket newSocket);
    
    public void ssltlsCreateConnection() throws IOException;
    
    public int getRemoteId();
}
