/*
 * Contract for serializable proofs that report consistency and verify through a verifier.
 */
package jallavex.state;

import java.io.Serializable;

public interface StateProof extends Serializable {

	public boolean isConsistent();

	public boolean verify(StateProofVerifier verifier);

}
