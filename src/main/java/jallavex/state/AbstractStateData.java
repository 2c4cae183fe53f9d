/*
 * Base for state data tied to one node that builds its proof lazily. The subclass supplies
 * generateProof, and getProof calls it on first use and caches the result in the proof field.
 */
package jallavex.state;

import jallavex.identity.NodeIdentifier;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStateData<S extends StateDataProof> implements StateData {

	private static final long serialVersionUID = 3986784318377846766L;

	protected final Logger logger;

	protected final NodeIdentifier node;

	protected S proof;

	public AbstractStateData(NodeIdentifier node) {
		Objects.requireNonNull(node);
		this.node = node;

		logger = LoggerFactory.getLogger(getClass().getCanonicalName() + node.getIdentifier());

		proof = null;
	}

	@Override
	public NodeIdentifier getNode() {
		return node;
	}

	/**
	 * Only a non-null proof is cached, so if generateProof returns null it runs again on the next
	 * call.
	 */
	@Override
	public S getProof() {
		// TODO: make thread safe
		if (proof == null)
			proof = generateProof();

		return proof;
	}

	public abstract S generateProof();

}
