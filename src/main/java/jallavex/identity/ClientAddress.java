/*
 * Node address whose client and replica ports are the same single port.
 */
package jallavex.identity;

public class ClientAddress extends AbstractNodeAddress {

	private static final long serialVersionUID = -5521020022787072151L;
	
    public ClientAddress(final String address, final int clientPort) {
    	super(address, clientPort, clientPort);
    }
    
}
