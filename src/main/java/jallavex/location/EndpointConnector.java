package jallavex.location;

/**
 * Connector that reaches a location's backend at a host address and port.
 */
public class EndpointConnector implements LocationConnector {

	private static final long serialVersionUID = 2419675096302914436L;

	protected final String address;
	protected final int port;

	public EndpointConnector(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return String.format("%s:%d", address, port);
	}

}
