/*
 * A proof that always reports itself consistent and verified, shared through the NO_PROOF
 * instance.
 */
package jallavex.state;

public class NoProof implements StateProof {

	private static final long serialVersionUID = 3945498000581859929L;

	public static NoProof NO_PROOF = new NoProof();

	@Override
	public boolean isConsistent() {
		return true;
	}

	@Override
	public boolean verify(StateProofVerifier verifier) {
		return true;
	}

}
