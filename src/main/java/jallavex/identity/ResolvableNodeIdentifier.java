package jallavex.identity;

/**
 * Node identifier that can also be named by an external string.
 */
public interface ResolvableNodeIdentifier extends NodeIdentifier {

	public String getExternalIdentifier();

}
