/*
 * Client node identifier bound to a required client address; its deep hash, deep equality and
 * description all include that address.
 */
package jallavex.identity;

import de.evrevo.util.arguments.ObjectArguments;

public class RemoteClientIdentifier extends AbstractNodeIdentifier {

	private static final long serialVersionUID = 611077370534501163L;

	protected final ClientAddress address;

	public RemoteClientIdentifier(int identifier, ClientAddress address) {
		super(identifier, CLIENT_PREFIX);
		this.address = ObjectArguments.objectNotNull(address, "Node address must not be null!");
	}

	public ClientAddress getAddress() {
		return address;
	}

	@Override
	public String identify() {
		return String.format("%s (%d, %s)", name, identifier, address);
	}

	@Override
	public int deepHashCode() {
		int result = super.deepHashCode();
		// Mixes the address hash into the inherited deep hash with a multiplier of 37.
		result = 37 * result + address.hashCode();
		return result;
	}

	@Override
	public boolean deepEquals(Object object) {
		if (object == this) return true;
		if (!(object instanceof RemoteClientIdentifier)) return false;
		RemoteClientIdentifier other = (RemoteClientIdentifier) object;
		// Only the number and the address are compared, so two instances with equal numbers but
		// different addresses are deeply unequal.
		return identifier == other.identifier && address.equals(other.address);
	}

	@Override
	public String describe() {
		return identify();
	}

}
