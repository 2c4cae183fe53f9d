/*
 * Node address for replicas: it takes a host string plus service and group ports and adds nothing
 * to the shared base.
 */
package jallavex.identity;

public class ReplicaAddress extends AbstractNodeAddress {

	private static final long serialVersionUID = -5521020022787072151L;

	public ReplicaAddress(String address, int serviceCommunicationPort, int groupCommunicationPort) {
		super(address, serviceCommunicationPort, groupCommunicationPort);
	}

}
