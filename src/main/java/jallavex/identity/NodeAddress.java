/*
 * Describes a node's network endpoint: one host string with two ports, given both as plain numbers
 * and as socket addresses.
 */
package jallavex.identity;

import java.io.Serializable;
import java.net.InetSocketAddress;

public interface NodeAddress extends Serializable {

	public InetSocketAddress getGroupSocketAddress();

	public InetSocketAddress getServiceSocketAddress();

	public String getAddress();

	public int getServiceCommunicationPort();

	public int getGroupCommunicationPort();

}
