/*
 * Contract for serializable state data owned by a node, with a proof.
 */
package jallavex.state;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

public interface StateData extends Serializable {

	public NodeIdentifier getNode();

	public boolean hasData();

	public StateDataProof getProof();

}
