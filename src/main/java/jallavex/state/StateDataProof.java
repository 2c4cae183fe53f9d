/*
 * Contract for data proofs that compare against one or several others.
 */
package jallavex.state;

public interface StateDataProof {

	public boolean matches(StateDataProof dataProof);

	public boolean matches(Iterable<StateDataProof> dataProofs);

}
