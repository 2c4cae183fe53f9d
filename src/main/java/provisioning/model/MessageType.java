package provisioning.model;

/**
 * An enum specifying all possible message types implementing
 * {@link ProvisioningMessage}. The key identifies the message type
 * in the serialized form of a message.
 */
public enum MessageType {
	DeployRequest(-1, "DeployRequest"),
	DeployResponse(1, "DeployResponse"),
	UndeployRequest(-2, "UndeployRequest"),
	UndeployResponse(2, "UndeployResponse"),
	WakeNodeRequest(-3, "WakeNodeRequest"),
	WakeNodeResponse(3, "WakeNodeResponse"),
	AttachNodeRequest(-4, "AttachNodeRequest"),
	AttachNodeResponse(4, "AttachNodeResponse");

	private final int key;

	private final String name;

	public enum Direction {
		Request, Response
    }

	private MessageType(int key, String name) {
		this.key = key;
		this.name = name;
	}

	public int getKey() {
		return this.key;
	}

	public String getName() {
		return name;
	}

	public Direction getDirection() {
		// requests have negative keys, responses positive ones
		return this.key < 0 ? Direction.Request : this.key > 0 ? Direction.Response : null;
	}

	public static MessageType fromKey(int key) {
		switch(key) {
		case -1:
			return DeployRequest;
		case 1:
			return DeployResponse;
		case -2:
			return UndeployRequest;
		case 2:
			return UndeployResponse;
		case -3:
			return WakeNodeRequest;
		case 3:
			return WakeNodeResponse;
		case -4:
			return AttachNodeRequest;
		case 4:
			return AttachNodeResponse;
		default:
			throw new IllegalArgumentException(String.format(
					"Unknown message key detected! There is no message type "
							+ "with key %d.", key));
		}
	}
}
