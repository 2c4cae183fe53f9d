/*
 * Host and two ports of a node, one for client service traffic and one for replica-to-replica
 * traffic. Socket addresses are built on demand from the host and the matching port. Equality and
 * hashing use the host and both ports, and any subclass such as ClientAddress compares equal when
 * these match.
 */
package jallavex.identity;

import com.google.common.base.Objects;

import de.evrevo.util.arguments.IntArguments;
import de.evrevo.util.arguments.ObjectArguments;

import java.net.InetSocketAddress;

public class AbstractNodeAddress implements NodeAddress {

    private static final long serialVersionUID = 8582954011087347471L;
    
    /**
     * The address of the node.
     */
    protected final String address;
    
    /**
     * Port for service access from client applications.
     */
    protected final int clientPort;

    /**
     * Port for replica communication.
     */
    protected final int replicaPort;

    /**
     * The host goes through ObjectArguments.objectNotNull and each port through
     * IntArguments.intInsideRange with bounds 1 and 65535 before they are stored.
     */
    public AbstractNodeAddress(final String address, final int clientPort, final int replicaPort) {
    	this.address = ObjectArguments.objectNotNull(address);
    	this.clientPort = IntArguments.intInsideRange(clientPort, 1, 65535);
    	this.replicaPort = IntArguments.intInsideRange(replicaPort, 1, 65535);
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Builds a new InetSocketAddress on each call. This constructor tries to resolve the host
     * name, so a call can trigger a name lookup.
     */
    @Override
    public InetSocketAddress getGroupSocketAddress() {
        return new InetSocketAddress(address, replicaPort);
    }

    @Override
    public InetSocketAddress getServiceSocketAddress() {
        return new InetSocketAddress(address, clientPort);
    }

    @Override
    public int getServiceCommunicationPort() {
        return clientPort;
    }

    @Override
    public int getGroupCommunicationPort() {
        return replicaPort;
    }
    
    /**
     * Combines the three fields as 17, then ×37 plus each field, matching the fields used in
     * equals.
     */
    @Override
    public int hashCode() {
    	int result = 17;
    	result = 37 * result + address.hashCode();
    	result = 37 * result + clientPort;
    	result = 37 * result + replicaPort;
    	return result;
    }

    @Override
    public boolean equals(Object o) {
    	if (o == this) return true;
    	if (!(o instanceof AbstractNodeAddress)) return false;
    	AbstractNodeAddress other = (AbstractNodeAddress)o;
    	return Objects.equal(address, other.address)
    	    && clientPort == other.clientPort
            && replicaPort == other.replicaPort;
    }
    
    /**
     * Shows the host twice, once with each port, for example [clientAddress=h:1, replicaAddress=
     * h:2].
     */
    @Override
    public String toString() {
        return "["
                + "clientAddress=" + String.format("%s:%d", address, clientPort) + ", "
                + "replicaAddress= " + String.format("%s:%d", address, replicaPort)
                + "]";
    }

}
