/*
 * Contract for checking a state proof and returning whether it holds.
 */
package jallavex.state;

public interface StateProofVerifier {

	public boolean verify(StateProof proof);
}
